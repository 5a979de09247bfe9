package app.transport;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

/**
 * Written by hand in the form Dagger would give it: one event store serves as both the runtime's
 * scheduler and the component's backend; the clocks read the wall time and the uptime. Nothing is
 * uploaded, so the initializer has no uploads to reschedule.
 */
final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {
    private final EventStore backend = new EventStore();
    private final TransportRuntime transportRuntime;

    private DaggerTransportRuntimeComponent() {
        transportRuntime = TransportRuntimeFactory.create(
                () -> System::currentTimeMillis,
                () -> SystemClock::elapsedRealtime,
                () -> backend,
                Uploader::new,
                () -> () -> {
                }).get();
    }

    static TransportRuntimeComponent.Builder builder() {
        return new Builder();
    }

    @Override
    TransportRuntime getTransportRuntime() {
        return transportRuntime;
    }

    @Override
    EventStore getBackend() {
        return backend;
    }

    private static final class Builder implements TransportRuntimeComponent.Builder {
        @Override
        public Builder setApplicationContext(Context context) {
            // The in-memory store keeps nothing on the device, so it needs no context.
            return this;
        }

        @Override
        public TransportRuntimeComponent build() {
            return new DaggerTransportRuntimeComponent();
        }
    }
}
