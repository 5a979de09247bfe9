package app.api;

import app.model.Order;

/**
 * Response carrying one order, null until it is filled in.
 */
public class Location2 extends ApiResponse {
    /**
     * Zamówienie
     */
    public Order order;

    public Location2() {
        super();
        order = null;
    }
}
