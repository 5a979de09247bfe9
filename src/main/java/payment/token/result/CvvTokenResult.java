/*
 * Wraps one CvvToken from the card gateway; token stays null until set.
 */
package payment.token.result;

import payment.token.request.CvvToken;

public class CvvTokenResult {
    public CvvToken token;
}
