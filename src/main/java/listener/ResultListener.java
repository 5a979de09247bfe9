package listener;

/**
 * Receives one result of an asynchronous request.
 */
public interface ResultListener<T> {
    void onResult(T value);
}
