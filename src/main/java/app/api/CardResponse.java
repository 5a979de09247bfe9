/*
 * Server response carrying one payment card, null until it is set.
 */
package app.api;

import app.model.PaymentCard;

public class CardResponse extends ApiResponse {
    public PaymentCard card;

    public CardResponse() {
        super();
        card = null;
    }
}
