// Stand-in for a library class under its minified name (the library is not available here):
// a native library found in an APK: the open archive (T) and its entry (U).
package X2;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class l_2 {
    public final int kind;
    public ZipFile T;
    public ZipEntry U;

    public l_2(int kind, boolean flag) {
        this.kind = kind;
    }
}
