// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// a stream configuration (type, size class, use case) and its tables.
package K;

import android.graphics.ImageFormat;

import java.util.List;
import java.util.Map;

public final class P0_2 {
    /** The default stream use case. */
    public static final J0_2 e = new J0_2();
    /** The fixed size classes of the feature-combination table. */
    public static final List<L0_2> f = List.of(L0_2.S720P_16_9, L0_2.S1440P_4_3);
    /** Image format to stream type. */
    public static final Map<Integer, N0_2> h = Map.of(
            ImageFormat.PRIVATE, N0_2.PRIV, ImageFormat.YUV_420_888, N0_2.YUV, ImageFormat.JPEG, N0_2.JPEG);

    public final N0_2 type;
    public final L0_2 size;
    public final J0_2 streamUseCase;

    public P0_2(N0_2 type, L0_2 size, J0_2 streamUseCase) {
        this.type = type;
        this.size = size;
        this.streamUseCase = streamUseCase;
    }
}
