package app.api;

import app.model.Tariff;

/**
 * Response carrying one Tariff, null until it is filled in.
 */
public class Address2 extends ApiResponse {
    public Tariff address;

    public Address2() {
        super();
        address = null;
    }
}
