package payment.token.request;

import com.quanenor.tma.taxifixy.R;

import app.geo.GeoUtils;

/**
 * The card data sent to the card gateway for a token, with the payment terms accepted or not.
 */
public class CardRequest {
    public String number;
    public String year;
    public String month;
    public String verificationValue;
    public String firstName;
    public String lastName;
    public boolean policyAccepted;

    /**
     * Returns 0 when the form is complete, otherwise the id of the message for the first problem.
     */
    public int validate() {
        if (!GeoUtils.isCardNumber(number) || !GeoUtils.isOneOrTwoDigitCode(month) || !GeoUtils.isFourDigitCode(year)) {
            return R.string.credit_card_adding_error;
        }
        if (!GeoUtils.isThreeDigitCode(verificationValue)) {
            return R.string.card_cvv_incorrect;
        }
        if (!policyAccepted) {
            return R.string.card_policy_not_accepted;
        }
        return 0;
    }
}
