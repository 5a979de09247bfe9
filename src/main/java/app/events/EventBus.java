/*
 * Registers a subscriber for one event class; its handler may take a supertype.
 */
package app.events;

public interface EventBus {

  <T> void subscribe(Class<T> eventType, Subscriber<? super T> subscriber);

}
