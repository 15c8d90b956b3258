/*
 * Holds UTF-8 as the shared default charset for text handling.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class CharsetConstants {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
