// Stand-in for gomobile's go.Seq (the Xray core's Go runtime is not available here): there is no
// Go side to hand the context to.
package go;

public abstract class Seq {
    public static void setContext(Object ctx) {
    }
}
