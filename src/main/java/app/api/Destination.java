package app.api;

import app.model.OrderDetails;

/**
 * Response carrying one order, null until it is filled in.
 */
public class Destination extends ApiResponse {
    public OrderDetails order;

    public Destination() {
        super();
        order = null;
    }
}
