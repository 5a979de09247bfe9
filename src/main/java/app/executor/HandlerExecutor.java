package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import m1.e_2;

public class HandlerExecutor implements Executor {

    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        handler = new e_2(looper);
    }

    @Override
    public final void execute(Runnable command) {
        // Runs the command on the looper's thread. The result of post is ignored, so a command
        // posted after the looper quits is dropped.
        handler.post(command);
    }

}
