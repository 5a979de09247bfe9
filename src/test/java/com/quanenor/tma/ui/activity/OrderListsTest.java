package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.net.OrderServerClient;
import app.order.AddOrderRunnable;
import model.Bill;
import model.Order;
import protocol.StatusReply;
import support.WithStandIns;
import support.Await;
import support.Session;

@RunWith(RobolectricTestRunner.class)
public class OrderListsTest extends WithStandIns {

    /**
     * A ride from Piwna to Długa with the second corporate, ordered as the order screens do and
     * then driven to its end.
     */
    private void rideToTheEnd() {
        // The order gets the logged-in login and both ends' coordinates; corporateId 2 ties it to
        // the second order server, which is the one moved on below.
        Order order = new Order();
        order.login = Session.app().getCredentials().login;
        order.corporateId = 2;
        order.fromAddress = "Piwna";
        order.fromHouseNumber = "1";
        order.fromLatitude = 54.3495;
        order.fromLongitude = 18.6505;
        order.toAddress = "Długa";
        order.toHouseNumber = "45";
        order.toLatitude = 54.3484;
        order.toLongitude = 18.6532;
        AtomicReference<StatusReply> reply = new AtomicReference<>();
        // run() is called directly on the test thread, and the next line reads the reply at once,
        // so onSuccess must have run by the time run() returns; the listener's two callbacks are
        // left empty.
        new AddOrderRunnable(order, "", true, "", new OrderServerClient.Listener() {
            public void onActualizationRequired() { }
            public void onNoActualizationRequired() { }
        }, Session.app().getCorporateAddress(2), "") {
            @Override
            public void onSuccess(StatusReply statusReply) {
                reply.set(statusReply);
            }
        }.run();
        // 1 is the status code the test expects for a placed order; if onSuccess never ran,
        // reply.get() is null and this line throws.
        assertEquals(1, reply.get().statusCode);
        // Passes 3,600,000 ms, one hour, to the second order server so the ride has ended before
        // the lists are read.
        standIns.secondOrders.passTime(3600_000);
    }

    @Test
    public void historyAndBillsOfTheRange() throws Exception {
        Session.logIn(standIns, "48503000001");
        rideToTheEnd();

        // setup() takes the screen through create, start and resume, so its loading starts here.
        HistoryOrdersListActivity history = Robolectric.buildActivity(HistoryOrdersListActivity.class).setup().get();
        ListView orders = history.findViewById(R.id.history_orders_lv);
        Await.until(() -> orders.getAdapter().getCount() == 1);
        View row = orders.getAdapter().getView(0, null, orders);
        // The pickup side is shown as street and house number joined by one space, taken from
        // fromAddress and fromHouseNumber.
        assertEquals("Piwna 1", ((TextView) row.findViewById(R.id.adapter_history_order_address_from_tv)).getText().toString());

        BillDetailsListActivity bills = Robolectric.buildActivity(BillDetailsListActivity.class).setup().get();
        ListView billList = bills.findViewById(R.id.bills_lv);
        // The bill list's adapter may still be null when polling starts, so it is checked before
        // its count.
        Await.until(() -> billList.getAdapter() != null && billList.getAdapter().getCount() == 1);
        // Clicking the one bill opens its details dialog, which the steps below read as the latest
        // dialog.
        billList.performItemClick(billList.getAdapter().getView(0, null, billList), 0, 0);
        // A browser is installed to open the bill.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // The browser is registered after the list click but before the PDF button is pressed,
        // which is the point where an http ACTION_VIEW intent has to resolve to an activity.
        shadowOf(Session.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Session.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.pdf_btn).performClick();
        // The intent started by the PDF button is taken from the bill screen, and its data string
        // is opened as a real HTTP URL.
        Intent pdf = shadowOf(bills).getNextStartedActivity();
        HttpURLConnection connection = (HttpURLConnection) new URL(pdf.getDataString()).openConnection();
        // Status 200 together with content type application/pdf shows that the link serves the
        // bill file.
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/pdf", connection.getContentType());
    }

    @Test
    public void withoutRidesTheListsShowTheirEmptyText() {
        // A fresh number with no ride placed, so both lists load empty.
        Session.logIn(standIns, "48503000002");
        HistoryOrdersListActivity history = Robolectric.buildActivity(HistoryOrdersListActivity.class).setup().get();
        Await.until(() -> history.findViewById(R.id.empty_history_orders_tv).getVisibility() == View.VISIBLE);
        BillDetailsListActivity bills = Robolectric.buildActivity(BillDetailsListActivity.class).setup().get();
        Await.until(() -> bills.findViewById(R.id.empty_bills_tv).getVisibility() == View.VISIBLE);
        // The list itself must not be visible alongside the empty text; both GONE and INVISIBLE
        // pass.
        assertTrue(bills.findViewById(R.id.bills_lv).getVisibility() != View.VISIBLE);
    }

    @Test
    public void billsOfTheSameDaysSortNewestFirst() {
        // Times are epoch milliseconds, and one day is 86,400,000 ms.
        long day = 86400_000L, first = 1700000000000L;
        ArrayList<Bill> bills = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // Each date is first plus (i % 3) days, since % and * bind before +. So the 40 bills
            // fall on three days: i = 0, 3 … 39 give first (14 bills), i = 1, 4 … 37 give first +
            // 1 day (13), and i = 2, 5 … 38 give first + 2 days (13).
            bills.add(new Bill("{\"id\":" + i + ",\"number\":\"F/" + i + "\",\"date\":" + (first + i % 3 * day)
                    + ",\"amount\":25.0,\"currency\":\"PLN\",\"corporateId\":2}", ""));
        }
        // The comparator must put later dates first, so a bill from the third day ends up at index
        // 0 and one from the first day at index 39.
        Collections.sort(bills, new BillDetailsListActivity.BillDateComparator());
        assertEquals(first + 2 * day, bills.get(0).date.getTime());
        assertEquals(first, bills.get(39).date.getTime());
    }

    @Test
    public void closingTheListsWhileTheyLoadDismissesTheirDialogs() {
        Session.logIn(standIns, "48503000003");
        // The order servers answer only once the screens are closed.
        synchronized (standIns.orders) {
            // Both monitors are taken in the same nesting order as in OrderScreensTest, orders
            // before secondOrders, and stay held until this block ends.
            synchronized (standIns.secondOrders) {
                ActivityController<HistoryOrdersListActivity> history = Robolectric.buildActivity(HistoryOrdersListActivity.class).setup();
                // The loading dialog is captured right after setup, while the history request is
                // still held back.
                Dialog loading = ShadowDialog.getLatestDialog();
                history.destroy();
                // Destroying the screen must dismiss the dialog it opened even though its request
                // never returned.
                assertFalse(loading.isShowing());

                ActivityController<BillDetailsListActivity> bills = Robolectric.buildActivity(BillDetailsListActivity.class).setup();
                loading = ShadowDialog.getLatestDialog();
                bills.destroy();
                assertFalse(loading.isShowing());
            }
        }
    }
}
