// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// whether a camera's session settings apply.
package K;

public final class F0_2 {
    private final boolean applies;

    public F0_2(boolean applies) {
        this.applies = applies;
    }

    public boolean c() {
        return applies;
    }
}
