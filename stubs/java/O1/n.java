// Stand-in for a library class under its minified name (the library is not available here):
// a method-call handler that hands each call to its target.
package O1;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class n implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public n(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) target).onMethodCall(call, result);
    }
}
