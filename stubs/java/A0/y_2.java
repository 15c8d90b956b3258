// Stand-in for a library class under its minified name (the library is not available here):
// the native-library loader's logger.
package A0;

import android.util.Log;

public class y_2 {
    public void j(String format, Object... args) {
        Log.d("NativeLoader", String.format(format, args));
    }
}
