package app.api;

import app.model.PaymentResult;

/**
 * Response carrying one Tariff, null until it is filled in.
 */
public class Address2 extends ApiResponse {
    public PaymentResult address;

    public Address2() {
        super();
        address = null;
    }
}
