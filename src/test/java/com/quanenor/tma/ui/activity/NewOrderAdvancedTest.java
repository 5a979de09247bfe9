/*
 * Places orders through NewOrderAdvancedActivity under Robolectric against the backend and order
 * servers held in standIns. It checks the price and discount key, the type, agreed price, card,
 * preferences and comment each ride carries, orders taken back from the server, a slow card list,
 * an unreachable order server, and closing the screen mid-order. The helpers build on each other:
 * logIn applies settings for one login, and open starts the screen between two fixed places and
 * waits until it is ready. order taps the order bar and waits for a new ride, and discountKey
 * enters a key and waits for the new price. Waits end on dialog state, which dialog() and
 * waiting() read.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quanenor.tma.taxifixy.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.OrderDialog;
import app.model.AppConfig;
import app.model.LongPair;
import model.TaxiInfo;
import standin.OrderServer;
import support.Await;
import support.Session;
import support.WithStandIns;

/**
 * The advanced new-order screen, opened with its extras. Only the selection-type test orders taxis
 * for now; the others order for later, so that the corporate's five taxis stay free for it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrderAdvancedTest extends WithStandIns {

    /**
     * The current minute plus 120 minutes, in milliseconds: a pickup two hours ahead, cut to a
     * whole minute, so 10:00:45 gives 12:00:00. It is computed once when the class loads, so every
     * test gets the same value.
     */
    private static final long LATER = (System.currentTimeMillis() / 60_000 + 120) * 60_000;

    /**
     * Runs once before all tests. support_enabled stays in the settings because logIn's restore
     * puts back the map as it was before its own changes.
     */
    @BeforeClass
    public static void showPrices() {
        standIns.api.settings.put("support_enabled", "1");
    }

    /** Logs in with the settings given (key, value, ...) in force for this login only. */
    private static String logIn(String phone, String... settings) {
        // The snapshot is restored with clear and putAll, so keys added by the pairs are removed
        // and changed ones get their old values. An odd number of arguments makes settings[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        Map<String, String> before = new HashMap<>(standIns.api.settings);
        for (int i = 0; i < settings.length; i += 2) {
            standIns.api.settings.put(settings[i], settings[i + 1]);
        }
        String login = Session.logIn(standIns, phone).login;
        standIns.api.settings.clear();
        standIns.api.settings.putAll(before);
        return login;
    }

    /** Opens the screen from Piwna 1 to Długa 45 and waits for the price and the payment method. */
    private static NewOrderAdvancedActivity open(Intent extras) {
        registerServices();
        // setClass makes the passed intent explicit and keeps its extras, so callers add only what
        // differs from the fixed pickup and destination.
        extras.setClass(Session.app(), NewOrderAdvancedActivity.class)
                .putExtra("address_from", Session.place("Piwna", "1", 54.3495, 18.6505))
                .putExtra("address_to", Session.place("Długa", "45", 54.3484, 18.6532));
        NewOrderAdvancedActivity screen = Robolectric.buildActivity(NewOrderAdvancedActivity.class, extras).setup().get();
        Await.until(() -> screen.findViewById(R.id.price_tv).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.payment_method_btn).isEnabled());
        return screen;
    }

    private static String text(Object screen, int id) {
        // Anything that is not a Dialog is cast to NewOrderAdvancedActivity.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((NewOrderAdvancedActivity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean waiting() {
        return dialog() instanceof LoadingDialog && dialog().isShowing();
    }

    /** Taps the order bar and returns the order as the order server took it. */
    private static OrderServer.Ride order(NewOrderAdvancedActivity screen, String login) {
        // before may be null on a first order. The wait compares references and ends when newest
        // returns a different Ride and no LoadingDialog is showing.
        OrderServer.Ride before = standIns.orders.newest(login);
        screen.findViewById(R.id.bottom_bar_layout).performClick();
        Await.until(() -> standIns.orders.newest(login) != before && !waiting());
        return standIns.orders.newest(login);
    }

    private static void discountKey(NewOrderAdvancedActivity screen, String key) {
        screen.findViewById(R.id.discount_key_btn).performClick();
        ((EditText) dialog().findViewById(R.id.discount_key_et)).setText(key);
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        // The wait ends once the check's LoadingDialog is gone and the price is shown again.
        Await.until(() -> !waiting() && screen.findViewById(R.id.price_tv).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withTwoAddressesItShowsThePriceAndADiscountKeyLowersIt() {
        logIn("48510000001");
        NewOrderAdvancedActivity screen = open(new Intent());
        assertEquals("8.56 - 10.27 PLN", text(screen, R.id.price_tv));

        discountKey(screen, "NOPE");
        assertEquals(screen.getString(R.string.discount_key_not_set), text(dialog(), R.id.dialog_base_title));
        discountKey(screen, "welcome10");
        // The numbers match a 10 per cent cut of both ends: 8.56 × 0.9 = 7.704, shown as 7.70, and
        // 10.27 × 0.9 = 9.243, shown as 9.24.
        assertEquals("Welcome -10.0", text(screen, R.id.discount_key_tv));
        assertEquals("7.70 - 9.24 PLN", text(screen, R.id.price_tv));
    }

    @Test
    public void eachSelectionTypeAndPriceModeIsSentWithItsTypeAndPrice() {
        String phone = "48510000002";
        String login = logIn(phone);
        JsonObject card = new JsonObject();
        card.addProperty("id", "card-1");
        card.addProperty("lastDigits", "4242");
        card.addProperty("type", "VISA");
        // A saved card on the account, so every order below carries its id.
        standIns.api.accounts.get(phone).cards.add(card);
        Intent[] choices = {new Intent().putExtra("selection_type", 1), new Intent().putExtra("selection_type", 2).putExtra("fixy_mode", 0),
                new Intent().putExtra("fixy_mode", 2)};
        // Type and agreed price: the guaranteed price is paid with the saved card.
        double[][] sent = {{1, 0}, {2, 0}, {4, 8.56}};
        for (int i = 0; i < choices.length; i++) {
            NewOrderAdvancedActivity screen = open(choices[i]);
            assertTrue(text(screen, R.id.arrival_time_tv).matches("Arrival: \\d+ min"));
            OrderServer.Ride ride = order(screen, login);
            assertEquals(sent[i][0], ride.type, 0);
            assertEquals(sent[i][1], ride.agreedPrice, 0);
            assertEquals("card-1", ride.order.cardNumber);
            assertEquals(screen.getString(R.string.add_order_dialog_title_order_in_pengind_state), text(dialog(), R.id.title_tv));
        }

        // Promo: an order for now goes to the chosen taxi, or else the simulated one, at the
        // simulated price.
        login = logIn("48510000003", "fixy_enabled", "1");
        TaxiInfo taxi = new TaxiInfo();
        taxi.id = 5;
        taxi.name = "Marek Sowa";
        NewOrderAdvancedActivity chosen = open(new Intent().putExtra("selection_type", 3).putExtra("selected_taxi", taxi));
        // Preferences cannot be picked on an order sent to a chosen taxi.
        assertFalse(chosen.findViewById(R.id.preferences_btn).isEnabled());
        OrderServer.Ride toTaxi = order(chosen, login);
        assertEquals(5, toTaxi.taxiId());
        // The order to the chosen taxi and one from a screen opened with no extras both go out as
        // type 3 at 8.56.
        for (OrderServer.Ride promo : new OrderServer.Ride[] {toTaxi, order(open(new Intent()), login)}) {
            assertEquals(3, promo.type);
            assertEquals(8.56, promo.agreedPrice, 0);
        }

        // The five taxis are taken: the order waits, and after the corporate's time-out the
        // screen gives it up and the app forgets it.
        login = logIn("48510000004", "discount_enabled", "0");
        NewOrderAdvancedActivity screen = open(new Intent());
        OrderServer.Ride onStock = order(screen, login);
        Dialog status = dialog();
        assertEquals(screen.getString(R.string.add_order_dialog_title_order_in_onstock_state), text(status, R.id.title_tv));
        // 61 seconds of looper time pass the corporate's time-out. The order server then marks the
        // ride with state id 13, and 3 more seconds let the screen act on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Await.until(() -> onStock.order.state.id == 13);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The app's orders are keyed by LongPair(order id, 1), so the key built here matches the
        // one it stored.
        Await.until(() -> !Session.app().getOrders().containsKey(new LongPair(onStock.order.id, 1)));
        assertEquals(screen.getString(R.string.add_order_dialog_title_order_to_long_on_stock), text(status, R.id.title_tv));
    }

    @Test
    public void anOrderAlreadyOnTheServerLeadsToTheCurrentOrders() {
        String login = logIn("48510000005");
        OrderServer.Ride ride = order(open(new Intent().putExtra("pickup_date", LATER)), login);
        assertEquals(1, ride.order.state.id);
        assertEquals(Session.app().getString(R.string.add_order_replay_term_order_added), text(dialog(), R.id.dialog_base_title));
        // The status dialog closed for that message counts down no more.
        ProgressBar bar = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OrderDialog).findFirst().get().findViewById(R.id.progress_bar);
        int progress = bar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(progress, bar.getProgress());

        // On resume the screen takes back the orders that the app does not know.
        Session.app().getOrders().clear();
        NewOrderAdvancedActivity again = open(new Intent().putExtra("pickup_date", LATER));
        // The new screen takes the order back on resume, under the same key.
        Await.until(() -> Session.app().getOrders().containsKey(new LongPair(ride.order.id, 1)));
        again.findViewById(R.id.bottom_bar_layout).performClick();
        Await.until(() -> dialog() instanceof MessageDialog);
        assertEquals(again.getString(R.string.add_order_replay_existing), text(dialog(), R.id.dialog_base_title));
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertEquals(CurrentOrdersActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void anOrderOfAnotherCorporateIsTakenBackUnderItsOwnCorporate() {
        String phone = "48510000010";
        String login = logIn(phone);
        OrderServer.Ride ride = order(open(new Intent().putExtra("pickup_date", LATER)), login);
        Await.until(() -> !standIns.api.accounts.get(phone).orders.isEmpty());

        // Sopot's corporate takes its orders on the same order server. A screen opened from Sopot
        // takes back the Gdańsk order that the app and the backend forgot.
        Session.app().getCorporates().get(1).serverUrl = standIns.orders.getUrl();
        Session.app().getOrders().clear();
        standIns.api.accounts.get(phone).orders.clear();
        registerServices();
        // Opened with a pickup in the second corporate's area and no destination; only the
        // take-back on resume is awaited.
        Robolectric.buildActivity(NewOrderAdvancedActivity.class, new Intent(Session.app(), NewOrderAdvancedActivity.class)
                .putExtra("address_from", Session.place("Monte Cassino", "10", 54.4445, 18.5685)).putExtra("pickup_date", LATER)).setup();
        Await.until(() -> !standIns.api.accounts.get(phone).orders.isEmpty());
        // The backend entry's order pair keeps 1 as its second value, the corporate of the first
        // screen, and the app's key is the same LongPair(id, 1).
        assertEquals(1, standIns.api.accounts.get(phone).orders.get(0).getAsJsonObject("order").get("second").getAsInt());
        assertTrue(Session.app().getOrders().containsKey(new LongPair(ride.order.id, 1)));
    }

    @Test
    public void cardsThatTakeOverFiveSecondsLeaveCashThatTheUserCanChange() {
        logIn("48510000011");
        registerServices();
        // The card list answers only after the five seconds.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        NewOrderAdvancedActivity screen = Robolectric.buildActivity(NewOrderAdvancedActivity.class, new Intent(Session.app(), NewOrderAdvancedActivity.class)
                .putExtra("address_from", Session.place("Piwna", "1", 54.3495, 18.6505))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(screen.getString(R.string.cash), text(screen, R.id.payment_method_tv));
        assertTrue(screen.findViewById(R.id.payment_method_btn).isEnabled());
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void thePreferencesPaymentAndCommentPickedGoWithTheOrder() {
        String login = logIn("48510000006");
        NewOrderAdvancedActivity screen = open(new Intent().putExtra("pickup_date", LATER));
        screen.findViewById(R.id.preferences_btn).performClick();
        ListView preferences = dialog().findViewById(R.id.preferences_lv);
        // Row 1 of the preferences list is the option shown as Pets.
        preferences.performItemClick(null, 1, preferences.getAdapter().getItemId(1));
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertEquals("Pets", text(screen, R.id.preferences_tv));
        screen.findViewById(R.id.payment_method_btn).performClick();
        dialog().findViewById(R.id.payment_terminal_block).performClick();
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertEquals(screen.getString(R.string.payment_by_card_in_taxi), text(screen, R.id.payment_method_tv));
        screen.findViewById(R.id.comment_btn).performClick();
        ((EditText) dialog().findViewById(R.id.comment_et)).setText("Gate 3");
        dialog().findViewById(R.id.right_bottom_btn).performClick();

        OrderServer.Ride ride = order(screen, login);
        // With the option that marks a payment by card in the taxi.
        assertEquals("2 10 ", ride.order.preferences);
        assertEquals("Gate 3", ride.order.comment);
    }

    @Test
    public void simpleModeSendsAtOnceAndGuestModeSendsCashWithTheInlineComment() {
        String login = logIn("48510000007", "show_additional_option_simple_block", "1");
        NewOrderAdvancedActivity simple = open(new Intent().putExtra("pickup_date", LATER));
        assertEquals(View.GONE, simple.findViewById(R.id.payment_method_btn).getVisibility());
        // The order goes out without a tap on the order bar; the wait ends when the order server
        // has a ride for this login.
        Await.until(() -> standIns.orders.newest(login) != null);

        // Guaranteed prices are paid by card, but a guest pays cash.
        String guest = logIn("48510000008", "guest_order_enabled", "1");
        NewOrderAdvancedActivity screen = open(new Intent().putExtra("pickup_date", LATER).putExtra("fixy_mode", 2));
        assertEquals(View.GONE, screen.findViewById(R.id.additional_option_block).getVisibility());
        ((EditText) screen.findViewById(R.id.comment_et)).setText("Gate 3");
        OrderServer.Ride ride = order(screen, guest);
        assertEquals("Gate 3", ride.order.comment);
        // An empty card number: for a guest, the guaranteed price from fixy_mode 2 is not charged
        // to a card.
        assertEquals("", ride.order.cardNumber);
    }

    @Test
    public void withTheOrderServerDownTheScreenTellsOfTheConnectionErrorAndCloses() {
        logIn("48510000009");
        // Every corporate's order server points at port 1 on the loopback address, so the
        // connection fails.
        for (AppConfig corporate : Session.app().getCorporates()) {
            corporate.serverUrl = "ws://127.0.0.1:1";
        }
        registerServices();
        NewOrderAdvancedActivity screen = Robolectric.buildActivity(NewOrderAdvancedActivity.class, new Intent(Session.app(), NewOrderAdvancedActivity.class)
                .putExtra("address_from", Session.place("Piwna", "1", 54.3495, 18.6505))).setup().get();
        // The screen shows its connection-error notice once it cannot reach the order server.
        Await.until(() -> screen.findViewById(R.id.simulate_connection_error_tv).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.payment_method_btn).isEnabled());
        screen.findViewById(R.id.bottom_bar_layout).performClick();
        Await.until(() -> dialog() instanceof MessageDialog);
        assertEquals(screen.getString(R.string.connection_error), text(dialog(), R.id.dialog_base_title));
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingTheScreenWhileTheOrderGoesOutDismissesTheDialog() {
        logIn("48510000012");
        NewOrderAdvancedActivity screen = open(new Intent());
        // The order servers answer only once the screen is closed.
        synchronized (standIns.orders) {
            synchronized (standIns.secondOrders) {
                screen.findViewById(R.id.bottom_bar_layout).performClick();
                assertTrue(waiting());
                Dialog sending = dialog();
                // callActivityOnDestroy runs onDestroy directly, without pausing or stopping the
                // screen first.
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
                assertFalse(sending.isShowing());
            }
        }
    }
}
