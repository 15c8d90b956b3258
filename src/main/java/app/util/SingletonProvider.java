/*
 * Lazily creates one shared instance each of four schedulers and keeps it in a static field on its
 * holder class. Every getter uses the same double-checked pattern: an unlocked read, then a
 * recheck under the class lock before construction.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import scheduling.BackgroundExecutor;
import scheduling.DefaultScheduler;
import scheduling.HandlerScheduler;
import scheduling.LightweightPool;
import scheduling.MainThreadHolder;

public abstract class SingletonProvider {
    public static DefaultScheduler getDefaultScheduler() {
        if (DefaultScheduler.instance != null) {
            return DefaultScheduler.instance;
        }
        // The recheck inside the lock matters. A caller that waited here while another thread
        // created the instance returns that instance instead of building a second one.
        synchronized (DefaultScheduler.class) {
            if (DefaultScheduler.instance == null) {
                DefaultScheduler.instance = new DefaultScheduler(0);
            }
        }
        return DefaultScheduler.instance;
    }

    public static LightweightPool getLightweightPool() {
        if (LightweightPool.instance != null) {
            return LightweightPool.instance;
        }
        synchronized (LightweightPool.class) {
            if (LightweightPool.instance == null) {
                LightweightPool.instance = new LightweightPool();
            }
        }
        return LightweightPool.instance;
    }

    public static BackgroundExecutor getBackgroundExecutor() {
        if (BackgroundExecutor.instance != null) {
            return BackgroundExecutor.instance;
        }
        synchronized (BackgroundExecutor.class) {
            if (BackgroundExecutor.instance == null) {
                BackgroundExecutor.instance = new BackgroundExecutor(0);
            }
        }
        return BackgroundExecutor.instance;
    }

    public static HandlerScheduler getMainThreadExecutor() {
        if (MainThreadHolder.scheduler != null) {
            return MainThreadHolder.scheduler;
        }
        synchronized (MainThreadHolder.class) {
            if (MainThreadHolder.scheduler == null) {
                // The wrapped Handler is bound to the main Looper, whichever thread first calls
                // this getter.
                MainThreadHolder.scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
            }
        }
        return MainThreadHolder.scheduler;
    }
}
