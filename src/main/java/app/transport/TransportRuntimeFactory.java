package app.transport;

import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.time.Clock;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Provider-backed factory. Every get() builds a new TransportRuntime and does not cache it.
 */
public final class TransportRuntimeFactory implements Factory<TransportRuntime> {
    private final Provider<Clock> wallClockProvider;
    private final Provider<Clock> uptimeClockProvider;
    private final Provider<Scheduler> eventStoreProvider;
    private final Provider<Uploader> uploaderProvider;
    private final Provider<WorkInitializer> initializerProvider;

    public TransportRuntimeFactory(
            Provider<Clock> wallClockProvider,
            Provider<Clock> uptimeClockProvider,
            Provider<Scheduler> eventStoreProvider,
            Provider<Uploader> uploaderProvider,
            Provider<WorkInitializer> initializerProvider) {
        this.wallClockProvider = wallClockProvider;
        this.uptimeClockProvider = uptimeClockProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.uploaderProvider = uploaderProvider;
        this.initializerProvider = initializerProvider;
    }

    public static TransportRuntimeFactory create(
            Provider<Clock> wallClockProvider,
            Provider<Clock> uptimeClockProvider,
            Provider<Scheduler> eventStoreProvider,
            Provider<Uploader> uploaderProvider,
            Provider<WorkInitializer> initializerProvider) {
        return new TransportRuntimeFactory(wallClockProvider, uptimeClockProvider, eventStoreProvider, uploaderProvider, initializerProvider);
    }

    /**
     * Arguments go straight to the constructor in the same order: wall clock first, then uptime
     * clock.
     */
    public static TransportRuntime newInstance(
            Clock wallClock,
            Clock uptimeClock,
            Scheduler eventStore,
            Uploader uploader,
            WorkInitializer initializer) {
        return new TransportRuntime(wallClock, uptimeClock, eventStore, uploader, initializer);
    }

    @Override
    public TransportRuntime get() {
        // Every provider is queried again on each call, and each new runtime runs its initializer
        // once in its constructor.
        return newInstance(
                wallClockProvider.get(),
                uptimeClockProvider.get(),
                eventStoreProvider.get(),
                uploaderProvider.get(),
                initializerProvider.get());
    }
}
