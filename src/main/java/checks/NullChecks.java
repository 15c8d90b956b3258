/*
 * Each check throws NullPointerException for a null value, with a message naming the parameter or
 * expression, and returns normally for any non-null value.
 */
package checks;

/** Null checks of parameters and expressions that must not be null. */
public abstract class NullChecks {
    public static void parameterNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void expressionNotNull(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /**
     * The bare variant: its exception carries no message.
     */
    public static void notNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
