// Stand-in for a library class under its minified name (the library is not available here):
// an object made at start-up with nothing to do here.
package b0;

public final class g_2 {
}
