/*
 * Server response carrying an order, null until it is set.
 */
package app.api;

import app.model.Order;

public class PaymentResponse extends ApiResponse {
    public Order order;

    public PaymentResponse() {
        super();
        order = null;
    }
}
