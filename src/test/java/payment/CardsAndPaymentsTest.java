package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.service.PaymentService;
import com.quanenor.tma.service.PaymentServiceClient;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.activity.CashlessPaymentOptionsActivity;
import com.quanenor.tma.ui.activity.NewPaymentCardActivity;
import com.quanenor.tma.ui.activity.PaymentActivity;
import com.quanenor.tma.ui.activity.PaymentCardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import api.HttpApiConnection;
import app.api.ApiResult;
import app.dialog.MessageDialog;
import app.model.Order;
import app.model.PaymentCard;
import app.network.SslContextProvider;
import payment.token.CardTokenClient;
import payment.token.request.CardRequest;
import support.WithStandIns;
import support.Await;
import support.Session;

@RunWith(RobolectricTestRunner.class)
public class CardsAndPaymentsTest extends WithStandIns {

    /**
     * Builds a new connection from the credentials that the last Session.logIn saved, so it is
     * only valid after logging in.
     */
    private static HttpApiConnection api() {
        return new HttpApiConnection(Session.app().getCredentials(), Session.app().getApiUrl());
    }

    /** The message dialog on screen whose title is the string, if any. */
    private static MessageDialog message(int resId) {
        // getShownDialogs also keeps dialogs that were later dismissed, hence the isShowing check.
        // The title is compared with the resolved string, the first match is returned, and null
        // means no such dialog is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.dialog_base_title);
            if (dialog.isShowing() && dialog instanceof MessageDialog && title.getText().toString().equals(Session.app().getString(resId))) {
                return (MessageDialog) dialog;
            }
        }
        return null;
    }

    private static void answerYes(int question) {
        // The lambda's result is not kept, so the dialog is looked up a second time after the
        // wait; the right bottom button is the one that confirms.
        Await.until(() -> message(question) != null);
        message(question).findViewById(R.id.right_bottom_btn).performClick();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Adds a card through the gateway as the card form does; confirmed = the holder passed 3-D Secure. */
    private static String addCard(String number, boolean confirmed) throws Exception {
        // Builds the card data the gateway expects, with an expiry of 12/2031.
        CardRequest card = new CardRequest();
        card.number = number;
        card.month = "12";
        card.year = "2031";
        card.verificationValue = "123";
        card.firstName = "Jan";
        card.lastName = "Nowak";
        // The card details go only to the gateway; the app's API receives just the returned token
        // id.
        String token = new CardTokenClient(Session.app().getCardGatewayUrl(), Session.app().getCardGatewayPublicKey(),
                Session.app().getCardGatewayPrivateKey()).createCard(card).token.id;
        // The result's count is the account's new number of cards, and its label is the URL of the
        // bank's 3-D Secure page.
        ApiResult added = api().addEspagoClient3dSecure(token);
        Session.app().setCardsCount(added.count);
        if (confirmed) {
            openBankPage(added.label);
        }
        List<PaymentCard> cards = api().getEspagoClients().cards;
        // The newest card is last in the API's list; its id is what addPayment needs.
        return cards.get(cards.size() - 1).id;
    }

    /** The holder confirms at the bank's 3-D Secure page. */
    private static void openBankPage(String url) throws Exception {
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        // The bank page uses the app's own SSL context, built by getContext(3).
        page.setSSLSocketFactory(new SslContextProvider().getContext(3).getSocketFactory());
        // A 200 response is all the confirmation needs.
        assertEquals(200, page.getResponseCode());
    }

    /** The payment screen as PaymentService opens it for the active payment. */
    private static PaymentActivity openActivePayment() {
        // Fetches the active payment from the API and passes its order as the "payment" extra, the
        // same extra that the service's intent carries.
        Intent intent = new Intent(Session.app(), PaymentActivity.class).putExtra("payment", api().getActivePayment().order);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    private static void pay(PaymentActivity screen, String cvv) {
        // The OK button appears once the payment has loaded, and clicking it leads on to the pay
        // step.
        Await.until(() -> screen.findViewById(R.id.payment_ok_btn).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.payment_ok_btn).performClick();
        // Paying is enabled once the screen has loaded the payment's card.
        Await.until(() -> screen.findViewById(R.id.payment_pay_btn).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.payment_pay_btn).isEnabled());
        // A null cvv means the card is expected to pay without one, so the CVV field must be GONE;
        // otherwise it must be visible before typing.
        assertEquals(cvv == null ? View.GONE : View.VISIBLE, screen.findViewById(R.id.payment_cvv_et).getVisibility());
        if (cvv != null) {
            type(screen.getWindow().getDecorView(), R.id.payment_cvv_et, cvv);
        }
        screen.findViewById(R.id.payment_pay_btn).performClick();
        // The pay click only asks a question; the payment starts after the "yes" answer.
        answerYes(R.string.are_you_sure_want_to_pay);
    }

    private static void awaitOutcome(PaymentActivity screen, int text) {
        TextView outcome = screen.findViewById(R.id.payment_error_tv);
        // The same error text view also shows the success and cancel messages, so the wait
        // compares it with the expected string.
        Await.until(() -> outcome.getText().toString().equals(screen.getString(text)));
    }

    private static int state(String phone, long payment) {
        // Linear search of the account's payments; it returns 0 when no id matches.
        for (standin.ApiServer.Payment p : standIns.api.accounts.get(phone).payments) {
            if (p.id == payment) {
                return p.state;
            }
        }
        return 0;
    }

    @Test
    public void addACardSeeItInTheListAndDeleteIt() {
        Session.logIn(standIns, "48501000061");
        // The controller is kept so the list screen can be paused and resumed after the card is
        // added.
        ActivityController<PaymentCardsActivity> controller = Robolectric.buildActivity(PaymentCardsActivity.class).setup();
        PaymentCardsActivity cards = controller.get();
        // A new account has no cards, so the empty message must be visible first.
        Await.until(() -> cards.findViewById(R.id.empty_payment_cards_tv).getVisibility() == View.VISIBLE);

        cards.findViewById(R.id.add_payment_card_btn).performClick();
        // Robolectric records the started activity but does not run it, so the form is built by
        // hand from that intent.
        Intent form = shadowOf(cards).getNextStartedActivity();
        NewPaymentCardActivity newCard = Robolectric.buildActivity(NewPaymentCardActivity.class, form).setup().get();
        View screen = newCard.getWindow().getDecorView();
        type(screen, R.id.card_number_et, "4242424242424242");
        type(screen, R.id.card_month_et, "12");
        type(screen, R.id.card_year_et, "2031");
        type(screen, R.id.card_cvv_et, "123");
        newCard.findViewById(R.id.save_card_btn).performClick();
        Await.until(() -> message(R.string.credit_card_has_been_added) != null);
        assertEquals(1, Session.app().getCardsCount());

        // Pauses and resumes the list screen, as when coming back from the form, so that it shows
        // the added card.
        controller.pause().resume();
        ListView list = cards.findViewById(R.id.payment_cards_lv);
        Await.until(() -> list.getVisibility() == View.VISIBLE);
        View row = list.getAdapter().getView(0, null, list);
        // A row shows only the last four digits: 4242424242424242 becomes "•••• 4242".
        assertEquals("•••• 4242", ((TextView) row.findViewById(R.id.card_number_tv)).getText().toString());

        // Deleting starts with a long press; the listener is called directly with row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        answerYes(R.string.delete_payment_card);
        // Waits for the server-side deletion first, then for the screen to show the empty message.
        Await.until(() -> standIns.api.accounts.get("48501000061").cards.isEmpty());
        Await.until(() -> cards.findViewById(R.id.empty_payment_cards_tv).getVisibility() == View.VISIBLE);
        assertEquals(Session.app().getString(R.string.payment_card_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Session.app().getCardsCount());
    }

    @Test
    public void theCardFormRefusesAWrongCvvAndTermsNotAccepted() {
        Session.logIn(standIns, "48501000062");
        NewPaymentCardActivity newCard = Robolectric.buildActivity(NewPaymentCardActivity.class).setup().get();
        View screen = newCard.getWindow().getDecorView();
        type(screen, R.id.card_number_et, "4242424242424242");
        type(screen, R.id.card_month_et, "12");
        type(screen, R.id.card_year_et, "2031");
        type(screen, R.id.card_cvv_et, "12");
        newCard.findViewById(R.id.save_card_btn).performClick();
        // A two-digit CVV is refused at once, so the dialog check needs no Await.
        assertTrue(message(R.string.card_cvv_incorrect) != null);

        type(screen, R.id.card_cvv_et, "123");
        // One click on this control leaves the terms not accepted, so the next save is refused
        // with the policy message.
        newCard.findViewById(R.id.accept_pi).performClick();
        newCard.findViewById(R.id.save_card_btn).performClick();
        assertTrue(message(R.string.card_policy_not_accepted) != null);
        assertTrue(standIns.api.accounts.get("48501000062").cards.isEmpty());
    }

    @Test
    public void leavingTheCardFormWhileItSavesDismissesTheDialog() {
        Session.logIn(standIns, "48501000070");
        // The card goes out only once the form is gone.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<NewPaymentCardActivity> left = Robolectric.buildActivity(NewPaymentCardActivity.class).setup();
        View screen = left.get().getWindow().getDecorView();
        type(screen, R.id.card_number_et, "4242424242424242");
        type(screen, R.id.card_month_et, "12");
        type(screen, R.id.card_year_et, "2031");
        type(screen, R.id.card_cvv_et, "123");
        left.get().findViewById(R.id.save_card_btn).performClick();
        // The saving dialog that the click opened.
        Dialog saving = ShadowDialog.getLatestDialog();
        // Destroying the form while the save is pending must dismiss its dialog.
        left.pause().stop().destroy();
        assertFalse(saving.isShowing());
        // Restores the default executor so later tests run their AsyncTasks again.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void theServiceOpensARidesPaymentAndTheSavedCardPaysIt() throws Exception {
        Session.logIn(standIns, "48501000063");
        // This card is confirmed at the bank page while it is added.
        String card = addCard("4000000000000002", true);
        // addPayment returns the payment's id, which is later checked against both state and
        // orderTime.
        long payment = standIns.api.addPayment("48501000063", card, 42.5, "Długa", "1", "Gdańsk");

        // The service is created here, and its binder is registered so that bindService connects
        // the client to this same instance.
        PaymentService service = Robolectric.buildService(PaymentService.class).create().get();
        shadowOf(Session.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Session.app(), PaymentService.class), service.onBind(new Intent()));
        new PaymentServiceClient(Session.app(), null, "test").bindService();
        // Six seconds of main looper time let the service poll and find the open payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent[] opened = new Intent[1];
        // The one-element array carries the intent out of the lambda; the loop waits until an
        // activity has been started.
        Await.until(() -> (opened[0] = shadowOf(Session.app()).getNextStartedActivity()) != null);
        assertEquals(PaymentActivity.class.getName(), opened[0].getComponent().getClassName());
        // Back on a screen, the service polls again and meets the payment it already opened.
        service.startPolling();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The service's handler field is read by reflection, and its looper is idled in case it is
        // not the main one.
        shadowOf(((Handler) ReflectionHelpers.getField(service, "handler")).getLooper()).idle();

        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, opened[0]).setup().get();
        Await.until(() -> screen.findViewById(R.id.payment_ok_btn).getVisibility() == View.VISIBLE);
        assertEquals("Długa 1, Gdańsk", ((TextView) screen.findViewById(R.id.payment_address_tv)).getText().toString());
        // The amount 42.5 is shown with two decimals and a currency: "42.50 PLN".
        assertEquals("42.50 PLN", ((TextView) screen.findViewById(R.id.payment_amount_tv)).getText().toString());
        // Passing null checks that this saved card pays without asking for a CVV.
        pay(screen, null);
        awaitOutcome(screen, R.string.payment_client_info_payment_success);
        // State 3 is the value each successful payment in these tests ends with.
        assertEquals(3, state("48501000063", payment));

        // The next ride's payment is still found and opened.
        long next = standIns.api.addPayment("48501000063", card, 12, "Piwna", "3", "Gdańsk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // getNextStartedActivity hands out started intents one at a time, so the loop skips any
        // until one's order has orderTime equal to the new payment's id.
        Await.until(() -> (opened[0] = shadowOf(Session.app()).getNextStartedActivity()) != null
                && opened[0].hasExtra("payment") && ((Order) opened[0].getParcelableExtra("payment")).orderTime == next);
    }

    @Test
    public void payingWithACvvTokenAndWith3dSecure() throws Exception {
        Session.logIn(standIns, "48501000064");
        // Added without confirmation, this card's payment asks for the CVV "123".
        long plain = standIns.api.addPayment("48501000064", addCard("5555555555554444", false), 18, "Piwna", "3", "Gdańsk");
        PaymentActivity screen = openActivePayment();
        pay(screen, "123");
        awaitOutcome(screen, R.string.payment_client_info_payment_success);
        assertEquals(3, state("48501000064", plain));

        // This card's payment stops at 3-D Secure after the CVV is given.
        long secure = standIns.api.addPayment("48501000064", addCard("4000000000003220", false), 25, "Mariacka", "5", "Gdańsk");
        PaymentActivity secureScreen = openActivePayment();
        pay(secureScreen, "123");
        Await.until(() -> secureScreen.findViewById(R.id.payment_3d_secure_confirm_btn).getVisibility() == View.VISIBLE);
        // State 7 holds while the payment waits for the holder at the bank.
        assertEquals(7, state("48501000064", secure));
        // The bank page for this payment comes in its order's vehicle field; opening it lets the
        // screen move to success and the state to 3.
        openBankPage(api().getPaymentById(secure).order.vehicle);
        awaitOutcome(secureScreen, R.string.payment_client_info_payment_success);
        assertEquals(3, state("48501000064", secure));
    }

    @Test
    public void cancellingAPayment() throws Exception {
        Session.logIn(standIns, "48501000065");
        long payment = standIns.api.addPayment("48501000065", addCard("4242424242424242", false), 30, "Długa", "1", "Gdańsk");
        PaymentActivity screen = openActivePayment();
        Await.until(() -> screen.findViewById(R.id.payment_ok_btn).getVisibility() == View.VISIBLE);
        // Cancels without paying, after the same OK-visible wait that pay uses.
        screen.findViewById(R.id.payment_cancel_btn).performClick();
        answerYes(R.string.are_you_sure_want_to_cancel_payment);
        awaitOutcome(screen, R.string.payment_client_info_payment_canceled);
        // State 6 follows a cancelled payment.
        assertEquals(6, state("48501000065", payment));
    }

    @Test
    public void cashlessOptionsOfThePhone() {
        Session.logIn(standIns, "48501000060");
        // Left while it loads: its dialog goes with it.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<CashlessPaymentOptionsActivity> left = Robolectric.buildActivity(CashlessPaymentOptionsActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Destroyed straight after setup, without pause or stop, to check that the loading dialog
        // is dismissed.
        left.destroy();
        assertFalse(loading.isShowing());
        // Restores the default executor before the screen is built again for real.
        ShadowPausedAsyncTask.overrideExecutor(null);

        CashlessPaymentOptionsActivity screen = Robolectric.buildActivity(CashlessPaymentOptionsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.cashless_payment_options_lv);
        Await.until(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Acme Sp. z o.o. / Sales", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name_tv)).getText().toString());
        assertEquals("Baltic Port S.A. / Logistics", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name_tv)).getText().toString());
    }
}
