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
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dialog.MessageDialog;
import app.dialog.OrderDialog;
import app.geo.DateUtils;
import support.Session;
import support.WithStandIns;

@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest extends WithStandIns {

    /**
     * Up to 400 rounds, each advancing the main looper's clock by 100 ms and then sleeping 20 ms
     * of real time: at most 40 s of looper time and about 8 s of real waiting. The condition is
     * checked once more after the loop, so success on the last round still passes and anything
     * else throws "timed out".
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Reads a TextView's text by id from any view tree, whether a screen's decor view or a
     * dialog's.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anOrderIsPricedSentAcceptedListedAndCancelled() {
        Session.logIn(standIns, "48506000001");
        registerServices();
        // The pickup and drop-off places travel as the two extras the order screen reads; the same
        // intent is reused later to build a second order screen.
        Intent intent = new Intent(Session.app(), NewOrderActivity.class)
                .putExtra("address_from", Session.place("Piwna", "1", 54.3495, 18.6505))
                .putExtra("address_to", Session.place("Długa", "45", 54.3484, 18.6532));
        NewOrderActivity newOrder = Robolectric.buildActivity(NewOrderActivity.class, intent).setup().get();
        View screen = newOrder.getWindow().getDecorView();
        // Both the price and the payment method must be ready before ordering, and cash is the
        // method expected for this account.
        await(() -> newOrder.findViewById(R.id.price_tv).isShown() && text(screen, R.id.payment_method_tv).equals(newOrder.getString(R.string.cash)));
        // The price text ends with the currency code.
        assertTrue(text(screen, R.id.price_tv).endsWith("PLN"));

        newOrder.findViewById(R.id.order_btn).performClick();
        // Three conditions must hold at once: the latest dialog is an OrderDialog, its title is
        // the pending-order text, and the app holds exactly one order.
        await(() -> ShadowDialog.getLatestDialog() instanceof OrderDialog
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_tv)
                .equals(newOrder.getString(R.string.add_order_dialog_title_order_in_pengind_state))
                && Session.app().getOrders().size() == 1);

        CurrentOrdersActivity current = Robolectric.buildActivity(CurrentOrdersActivity.class).setup().get();
        ListView orders = current.findViewById(R.id.orders_lv);
        // The order is listed as new until the screen's first status poll answers; the taxi sets
        // off ten seconds after it accepts.
        java.util.List<String> polled = java.util.Arrays.asList(current.getString(R.string.current_order_state_waiting_for_approval),
                current.getString(R.string.current_order_state_in_progress));
        // Either polled state is accepted, because the first poll may answer before or after the
        // taxi sets off.
        await(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1
                && polled.contains(text(orders.getAdapter().getView(0, null, orders), R.id.state_tv)));
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals(DateUtils.formatPickupDate(current, standIns.orders.newest(Session.app().getCredentials().login).order.pickupDate),
                text(row, R.id.pickup_date_tv));

        row.findViewById(R.id.cancel_btn).performClick();
        // right_bottom_btn confirms the cancel question.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        // Cancelling ends in a MessageDialog with the cancelled title; after that the row's state
        // reads as resignation.
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && current.getString(R.string.order_was_canceled)
                .equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_base_title)));
        assertEquals(current.getString(R.string.current_order_state_resignation),
                text(orders.getAdapter().getView(0, null, orders), R.id.state_tv));

        // Both screens closed while the order server has not answered yet: their dialogs go with them.
        ActivityController<NewOrderActivity> leftOrder = Robolectric.buildActivity(NewOrderActivity.class, intent).setup();
        // The second order screen is left to load its payment method before the servers are held,
        // so only the order request itself is held back.
        await(() -> text(leftOrder.get().getWindow().getDecorView(), R.id.payment_method_tv).equals(newOrder.getString(R.string.cash)));
        ActivityController<CurrentOrdersActivity> leftList = Robolectric.buildActivity(CurrentOrdersActivity.class).setup();
        ListView left = leftList.get().findViewById(R.id.orders_lv);
        // At least one row, the cancelled order, must be shown so that a call button exists.
        await(() -> left.getAdapter() != null && left.getAdapter().getCount() > 0);
        synchronized (standIns.orders) {
            synchronized (standIns.secondOrders) {
                // Order is clicked while both servers are held, so the sending dialog stays up;
                // the screen is then taken through pause, stop and destroy in lifecycle order.
                leftOrder.get().findViewById(R.id.order_btn).performClick();
                Dialog sending = ShadowDialog.getLatestDialog();
                leftOrder.pause().stop().destroy();
                assertFalse(sending.isShowing());

                // The first row's call button opens a question dialog, which must close together
                // with the list screen.
                left.getAdapter().getView(0, null, left).findViewById(R.id.call_btn).performClick();
                Dialog asking = ShadowDialog.getLatestDialog();
                leftList.pause().stop().destroy();
                assertFalse(asking.isShowing());
            }
        }
    }

    @Test
    public void cardsThatTakeOverFiveSecondsLeaveCashThatTheUserCanChange() {
        Session.logIn(standIns, "48506000003");
        registerServices();
        // The card list answers only after the five seconds.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        Intent intent = new Intent(Session.app(), NewOrderActivity.class)
                .putExtra("address_from", Session.place("Piwna", "1", 54.3495, 18.6505));
        NewOrderActivity newOrder = Robolectric.buildActivity(NewOrderActivity.class, intent).setup().get();
        // Runs five seconds of main-looper time, the wait the screen allows the card list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(newOrder.getString(R.string.cash), text(newOrder.getWindow().getDecorView(), R.id.payment_method_tv));
        // The payment method button stays enabled, so the user can switch away from cash.
        assertTrue(newOrder.findViewById(R.id.payment_method_btn).isEnabled());
        // Passing null restores the default executor for the tests that follow.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void hotelModeOpensTheHotelAddressOnlyWithTheRightPin() {
        standIns.api.settings.put("hotel_mode_enabled", "1");
        try {
            Session.logIn(standIns, "48506000002");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.my_profile_container).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_et)).setText("1111");
            ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
            // A wrong PIN shows the incorrect-PIN toast; the profile area is then tapped again for
            // a second try.
            assertEquals(main.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());

            main.findViewById(R.id.my_profile_container).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_et)).setText("2468");
            ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
            // getNextStartedActivity returns the earliest start not yet read. So
            // HotelAddressActivity being returned here also shows the wrong PIN started no screen.
            assertEquals(HotelAddressActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            standIns.api.settings.put("hotel_mode_enabled", "0");
        }
    }
}
