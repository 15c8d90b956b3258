// Stand-in for a library class under its minified name (the library is not available here):
// a start-up hook with nothing to do here.
package D;

public abstract class k_2 {
    public static void X() {
    }
}
