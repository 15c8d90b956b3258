// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// a camera's surface sizes: VGA, preview and record sizes, and sizes per image format.
package K;

import android.util.Size;

import java.util.Map;

public final class p_2 {
    public final Size a;
    public final Map<Integer, Size> b;
    public final Size c;
    public final Map<Integer, Size> d;
    public final Size e;
    public final Map<Integer, Size> f;
    public final Map<Integer, Size> i;

    /** vga, s720p per format, preview, s1440p per format, record, maximum and ultra-maximum per format. */
    public p_2(Size a, Map<Integer, Size> b, Size c, Map<Integer, Size> d, Size e, Map<Integer, Size> f, Map<Integer, Size> i) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.i = i;
    }
}
