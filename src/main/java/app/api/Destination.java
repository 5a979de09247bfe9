package app.api;

import app.model.Order;

/**
 * Response carrying one order, null until it is filled in.
 */
public class Destination extends ApiResponse {
    public Order order;

    public Destination() {
        super();
        order = null;
    }
}
