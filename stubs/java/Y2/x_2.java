// Stand-in for a library class under its minified name (the library is not available here):
// a reader of raw platform messages; a message with nothing to read is dropped.
package Y2;

import java.nio.ByteBuffer;

public abstract class x_2 {
    public static void c(ByteBuffer buffer) {
    }
}
