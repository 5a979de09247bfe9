/*
 * Server response carrying one order, which stays null until it is filled.
 */
package app.api;

import app.model.Order;

public class ActivePaymentResponse extends ApiResponse {
    /**
     * Zamówienie
     */
    public Order order;

    public ActivePaymentResponse() {
        super();
        order = null;
    }
}
