package app.events;

/**
 * Receives events of type T from an EventBus.
 */
public interface Subscriber<T> {
}
