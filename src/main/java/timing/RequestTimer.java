package timing;

/**
 * Measures the time since it was made, for the request logs.
 */
public class RequestTimer {
    private final long start = System.currentTimeMillis();

    public String elapsed() {
        return " (" + (System.currentTimeMillis() - start) + " ms)";
    }
}
