package text;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

public abstract class ElementAppender {
    /**
     * Appends the transformed element when a transform is given, else a character sequence or
     * character as it is, else the element's text.
     */
    public static void appendElement(Appendable out, Object element, Function1 transform) throws IOException {
        if (transform != null) {
            out.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            out.append((CharSequence) element);
        } else if (element instanceof Character) {
            out.append((Character) element);
        } else {
            out.append(element.toString());
        }
    }
}
