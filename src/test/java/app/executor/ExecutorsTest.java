/*
 * Robolectric tests for two thread helpers: HandlerExecutor must run its task on the thread that
 * owns the given looper, and NamedThreadFactory must create threads with exactly the name it was
 * given.
 */
package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExecutorsTest {

    @Test
    public void handlerExecutorRunsOnItsLooper() throws Exception {
        HandlerThread looperThread = new HandlerThread("looper");
        looperThread.start();
        Thread[] ranOn = new Thread[1];
        CountDownLatch done = new CountDownLatch(1);
        // The latch lets the test wait up to five seconds for the task; the thread recorded inside
        // the task must be the HandlerThread object itself.
        new HandlerExecutor(looperThread.getLooper()).execute(() -> {
            ranOn[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(looperThread, ranOn[0]);
        looperThread.quit();
    }

    @Test
    public void namedThreadFactoryNamesItsThreads() throws Exception {
        String[] ranAs = new String[1];
        Thread thread = new NamedThreadFactory("uploader").newThread(() -> ranAs[0] = Thread.currentThread().getName());
        thread.start();
        // join is reached before the name is read, so the value written by the thread is seen; the
        // name must be exactly "uploader", with no suffix.
        thread.join();
        assertEquals("uploader", ranAs[0]);
    }
}
