// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// session settings; h is the operating mode.
package K;

public final class G0_2 {
    public final int h;

    public G0_2(int h) {
        this.h = h;
    }
}
