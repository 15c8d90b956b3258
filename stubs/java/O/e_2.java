// Stand-in for a library class under its minified name (the library is not available here):
// an Executor that hands its work to another one.
package O;

import java.util.concurrent.Executor;

public final class e_2 implements Executor {
    private final Executor delegate;

    public e_2(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
