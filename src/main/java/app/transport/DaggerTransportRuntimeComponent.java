package app.transport;

import android.content.Context;
import android.os.SystemClock;

/**
 * Written by hand in the form Dagger would give it: one event store serves as both the runtime's
 * scheduler and the component's backend; the clocks read the wall time and the uptime. Nothing is
 * uploaded, so the initializer has no uploads to reschedule.
 */
final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {
    private final p0.d_2 backend = new p0.d_2();
    private final TransportRuntime transportRuntime;

    private DaggerTransportRuntimeComponent() {
        transportRuntime = TransportRuntimeFactory.create(
                () -> System::currentTimeMillis,
                () -> SystemClock::elapsedRealtime,
                () -> backend,
                o0.s_2::new,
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
    p0.d_2 getBackend() {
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
