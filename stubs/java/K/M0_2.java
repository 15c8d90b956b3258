// Stand-in for a CameraX internal class under its minified name (CameraX is not available here):
// where the supported stream combinations come from.
package K;

public enum M0_2 {
    CAPTURE_SESSION_TABLES,
    FEATURE_COMBINATION_TABLE
}
