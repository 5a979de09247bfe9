package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;

/**
 * Owns the backend, so closing the component closes the backend.
 */
abstract class TransportRuntimeComponent implements Closeable {
    abstract TransportRuntime getTransportRuntime();

    abstract EventStore getBackend();

    interface Builder {
        Builder setApplicationContext(Context context);

        TransportRuntimeComponent build();
    }

    @Override
    public void close() {
        try {
            getBackend().close();
        } catch (Throwable thrown) {
            // Whatever the backend's close throws reaches the caller unwrapped, including checked
            // exceptions.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
