package app.executor;

final class PriorityRunnable implements Runnable {
    private final Runnable delegate;

    // The priority argument is not used; threads always run at the default priority.
    public PriorityRunnable(Runnable runnable, int threadPriority) {
        this.delegate = runnable;
    }

    @Override
    public final void run() {
        // This runs on the worker thread itself, so the reset applies to that thread before each
        // task.
        android.os.Process.setThreadPriority(0);
        delegate.run();
    }
}
