// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// size helpers.
package T;

import android.util.Size;

public final class a_2 {
    public static final Size a = new Size(640, 480);

    /** The area of a size; 0 for none. */
    public static int a(Size size) {
        return size == null ? 0 : size.getWidth() * size.getHeight();
    }
}
