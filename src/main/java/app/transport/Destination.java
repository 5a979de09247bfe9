package app.transport;

/**
 * Where events go: a backend name and optional extras (null when there are none).
 */
public interface Destination {
    String getName();

    byte[] getExtras();
}
