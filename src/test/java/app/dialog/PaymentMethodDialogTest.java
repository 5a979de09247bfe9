/*
 * Robolectric tests for PaymentMethodDialog: each mode value opens it on a different payment
 * method, and confirming or picking a row must reach the matching listener method. Every dialog
 * built here logs its listener calls into one shared list, so a single assertion on that list
 * checks both which methods fired and their order. The setup adds a voucher account and a card
 * over the API before the lists are read. A separate adapter test checks that a recycled voucher
 * row takes on the state of its new account.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import adapter.VoucherAccountAdapter;
import api.HttpApiConnection;
import app.model.PaymentCard;
import app.model.SearchFilter;
import app.voucher.api.VoucherApi;
import billing.json.PaymentOption;
import payment.token.CardTokenClient;
import payment.token.request.CardRequest;
import support.WithStandIns;
import support.Await;
import support.Session;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodDialogTest extends WithStandIns {

    /**
     * Shared by every dialog in a test; each listener method appends one label, so call order is
     * kept.
     */
    private final List<String> picked = new ArrayList<>();

    /**
     * Each dialog gets a fresh Activity, the requested mode and the current date, and is shown
     * before it is returned.
     */
    private PaymentMethodDialog dialog(int mode) {
        PaymentMethodDialog dialog = new PaymentMethodDialog(Robolectric.buildActivity(Activity.class).setup().get(), mode, new Date());
        dialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
            public void onVoucherSelected(VoucherApi.VerificationDetails voucher) { picked.add("voucher " + voucher.qrCodeValue); }
            public void onCardInTaxiSelected() { picked.add("card in taxi"); }
            public void onCashSelected() { picked.add("cash"); }
            public void onCashlessSelected(PaymentOption option) { picked.add("cashless " + option.getDisplayName()); }
            public void onCardSelected(PaymentCard card) { picked.add("card " + card.lastDigits); }
        });
        dialog.show();
        return dialog;
    }

    /**
     * The list is clicked only once it turns visible; its first row view is built from the adapter
     * and clicked at position 0.
     */
    private void pickFirst(int mode, int list) {
        ListView items = dialog(mode).findViewById(list);
        Await.until(() -> items.getVisibility() == View.VISIBLE);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
    }

    @Test
    public void eachPaymentMethodGoesToTheListener() {
        Session.logIn(standIns, "48501000060");
        HttpApiConnection api = new HttpApiConnection(Session.app().getCredentials(), Session.app().getApiUrl());
        SearchFilter voucher = new SearchFilter();
        voucher.text = "1111222233334444";
        // The voucher account and the card are added straight through the API, and the second
        // logIn comes after both so that the later lists are expected to contain them.
        api.addOrRemoveVoucherAccount(1, voucher);
        CardRequest card = new CardRequest();
        card.number = "5555555555554444";
        card.month = "12";
        card.year = "2031";
        card.verificationValue = "123";
        // The card is first turned into a token by the card gateway client, using the App's
        // gateway URL and keys, and only the token id is registered with the API.
        api.addEspagoClient3dSecure(new CardTokenClient(Session.app().getCardGatewayUrl(), Session.app().getCardGatewayPublicKey(),
                Session.app().getCardGatewayPrivateKey()).createCard(card).token.id);
        Session.logIn(standIns, "48501000060");

        // In this test mode 1 confirms to cash and mode 4 to card in taxi without picking
        // anything; modes 2, 5 and 3 need a row picked from the voucher, cashless and card lists.
        dialog(1).findViewById(R.id.right_bottom_btn).performClick();
        dialog(4).findViewById(R.id.right_bottom_btn).performClick();
        pickFirst(2, R.id.voucher_accounts_lv);
        pickFirst(5, R.id.cashless_payment_options_lv);
        pickFirst(3, R.id.payment_cards_lv);
        // The labels follow the call order above; the card label holds the last digits, 4444 for
        // the card number added earlier.
        assertEquals("[cash, card in taxi, voucher 1111222233334444, cashless Acme Sp. z o.o. / Sales, card 4444]", picked.toString());
        // The App must remember the server's id of the first card on the account.
        assertEquals(standIns.api.accounts.get("48501000060").cards.get(0).get("id").getAsString(), Session.app().getLastEspagoClientId());
    }

    @Test
    public void aMethodTurnedOffOpensOnCash() {
        String[] flags = {"payment_method_voucher_enabled", "payment_method_cashless_enabled", "payment_method_espago_enabled"};
        // The three methods are off while logIn runs and are switched back on at once, so only the
        // values read at login can make the dialogs differ from the server's present settings.
        for (String flag : flags) standIns.api.settings.put(flag, "0");
        Session.logIn(standIns, "48501000061");
        for (String flag : flags) standIns.api.settings.put(flag, "1");

        // Each of the voucher, cashless and card modes must still end in cash after cash_tv is
        // tapped and the dialog confirmed.
        for (int mode : new int[] {2, 5, 3}) {
            PaymentMethodDialog dialog = dialog(mode);
            dialog.findViewById(R.id.cash_tv).performClick();
            dialog.findViewById(R.id.right_bottom_btn).performClick();
        }
        assertEquals("[cash, cash, cash]", picked.toString());
    }

    @Test
    public void aVoucherRowReusedForAValidAccountIsNotDimmed() {
        VoucherApi.VerificationDetails expired = new VoucherApi.VerificationDetails();
        expired.errorCode = 1401;
        VoucherApi.VerificationDetails valid = new VoucherApi.VerificationDetails();
        valid.errorCode = -1;
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        VoucherAccountAdapter adapter = new VoucherAccountAdapter(screen, Arrays.asList(expired, valid));
        ListView list = new ListView(screen);
        // The row built for the expired voucher (error code 1401) is passed back as convertView
        // for the valid one (error code -1). Its name colour must return to text_main, so any
        // styling set for the expired row has to be undone on reuse.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(screen.getColor(R.color.text_main), ((TextView) row.findViewById(R.id.name_tv)).getCurrentTextColor());
    }
}
