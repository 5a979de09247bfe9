package app.transport;

import com.google.android.datatransport.runtime.logging.Logging;

import java.util.concurrent.Executor;

/**
 * Wraps each task so that an Exception it throws is logged instead of reaching the delegate's
 * thread.
 */
class SafeExecutor implements Executor {
    private final Executor delegate;

    SafeExecutor(Executor executor) {
        this.delegate = executor;
    }

    @Override
    public void execute(Runnable runnable) {
        this.delegate.execute(new SafeRunnable(runnable));
    }

    static class SafeRunnable implements Runnable {
        private final Runnable task;

        SafeRunnable(Runnable runnable) {
            this.task = runnable;
        }

        @Override
        public void run() {
            try {
                this.task.run();
            } catch (Exception ex) {
                Logging.e("Executor", "Background execution failure.", ex);
            }
        }
    }
}
