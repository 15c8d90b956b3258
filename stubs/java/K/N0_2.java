// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// the type of a stream.
package K;

public enum N0_2 {
    PRIV,
    YUV,
    JPEG
}
