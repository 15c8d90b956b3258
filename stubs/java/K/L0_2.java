// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// the size classes of a stream configuration; the fixed ones carry their size.
package K;

import android.util.Size;

public enum L0_2 {
    VGA(null),
    PREVIEW(null),
    RECORD(null),
    MAXIMUM(null),
    ULTRA_MAXIMUM(null),
    NOT_SUPPORT(null),
    S720P_16_9(new Size(1280, 720)),
    S1440P_4_3(new Size(1920, 1440));

    private final Size size;

    L0_2(Size size) {
        this.size = size;
    }

    public Size b() {
        return size;
    }
}
