/*
 * Wraps one CardToken from the card gateway; token stays null until set.
 */
package payment.token.result;

import payment.token.request.CardToken;

public class CardTokenResult {
    public CardToken token;
}
