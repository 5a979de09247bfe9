package app.transport;

import dagger.internal.Factory;

import javax.inject.Provider;

import o0.w_2;

/**
 * Provider-backed factory. Every get() builds a new TransportRuntime and does not cache it.
 */
public final class TransportRuntimeFactory implements Factory<TransportRuntime> {
    private final Provider<r0.a_2> wallClockProvider;
    private final Provider<r0.a_2> uptimeClockProvider;
    private final Provider<n0.e_2> eventStoreProvider;
    private final Provider<o0.s_2> uploaderProvider;
    private final Provider<w_2> initializerProvider;

    public TransportRuntimeFactory(
            Provider<r0.a_2> wallClockProvider,
            Provider<r0.a_2> uptimeClockProvider,
            Provider<n0.e_2> eventStoreProvider,
            Provider<o0.s_2> uploaderProvider,
            Provider<w_2> initializerProvider) {
        this.wallClockProvider = wallClockProvider;
        this.uptimeClockProvider = uptimeClockProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.uploaderProvider = uploaderProvider;
        this.initializerProvider = initializerProvider;
    }

    public static TransportRuntimeFactory create(
            Provider<r0.a_2> wallClockProvider,
            Provider<r0.a_2> uptimeClockProvider,
            Provider<n0.e_2> eventStoreProvider,
            Provider<o0.s_2> uploaderProvider,
            Provider<w_2> initializerProvider) {
        return new TransportRuntimeFactory(wallClockProvider, uptimeClockProvider, eventStoreProvider, uploaderProvider, initializerProvider);
    }

    /**
     * Arguments go straight to the constructor in the same order: wall clock first, then uptime
     * clock.
     */
    public static TransportRuntime newInstance(
            r0.a_2 wallClock,
            r0.a_2 uptimeClock,
            n0.e_2 eventStore,
            o0.s_2 uploader,
            w_2 initializer) {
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
