// Stand-in for the Xray core library's callback interface (the native libv2ray core is not
// available here).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
