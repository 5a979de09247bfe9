package app.api;

import app.model.PaymentResult;

/**
 * Response to a card charge, carrying its result in the field address (the name the server
 * sends), null until it is filled in.
 */
public class ChargeResponse extends ApiResponse {
    public PaymentResult address;

    public ChargeResponse() {
        super();
        address = null;
    }
}
