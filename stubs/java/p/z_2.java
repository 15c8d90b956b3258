// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// a session request.
package p;

public final class z_2 {
}
