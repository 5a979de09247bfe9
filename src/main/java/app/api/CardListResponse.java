/*
 * Server response holding a list of payment cards, empty rather than null by default.
 */
package app.api;

import java.util.ArrayList;

import app.model.PaymentCard;

public class CardListResponse extends ApiResponse {
    public ArrayList<PaymentCard> cards;

    public CardListResponse() {
        super();
        cards = new ArrayList<PaymentCard>();
    }
}
