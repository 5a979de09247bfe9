package app.api;

import app.model.PaymentCard;

/**
 * Response carrying one card, null until it is filled in.
 */
public class UrlSetting extends ApiResponse {
    public PaymentCard card;

    public UrlSetting() {
        super();
        card = null;
    }
}
