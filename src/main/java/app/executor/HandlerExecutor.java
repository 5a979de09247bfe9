package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {

    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public final void execute(Runnable command) {
        // Runs the command on the looper's thread. The result of post is ignored, so a command
        // posted after the looper quits is dropped.
        handler.post(command);
    }

}
