/*
 * Server response carrying one integer counter value, starting at zero.
 */
package app.api;

public class Counter extends ApiResponse {
    /**
     * Wartość licznika
     */
    public int value;

    public Counter() {
        value = 0;
    }
}
