package app.executor;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    private final String name;

    public NamedThreadFactory(String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Every thread gets the same fixed name, without a counter. The wrapper resets the
        // thread's priority before the task runs.
        Thread thread = delegate.newThread(new PriorityRunnable(r, 0));
        thread.setName(name);
        return thread;
    }
}
