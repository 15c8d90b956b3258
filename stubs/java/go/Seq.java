// Stand-in for gomobile's go.Seq (the Xray core's Go runtime is not available here): nothing to
// bind, so the context is only kept.
package go;

public abstract class Seq {
    private static Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
