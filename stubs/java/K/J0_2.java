// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// a stream use case.
package K;

public final class J0_2 {
}
