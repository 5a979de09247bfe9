/*
 * Runs the map screens under Robolectric against the servers held in standIns. It covers an order
 * placed from a tapped pickup and followed to its close, what a resumed map loads, phone-only
 * cities, the address screen's GPS banner, a slow card list, taxi and status polls that must stop
 * when a screen pauses, and dialogs that must close with their screen. Every test logs in with a
 * phone number of its own and calls registerServices before building its screen. The helpers get
 * the Mapbox map once it is ready, find a marker by icon name, read a TextView from an activity or
 * a dialog, and move the main looper's clock. Where an order must change state, the order server's
 * clock is moved with standIns.orders.passTime and the app's with idle.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.quanenor.tma.taxifixy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import api.HttpApiConnection;
import app.dialog.MessageDialog;
import app.dialog.OrderDialog;
import app.geo.LastLocationStore;
import app.model.AppConfig;
import app.model.LongPair;
import support.Await;
import support.Session;
import support.WithStandIns;
import task.LoadOptionsTask;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest extends WithStandIns {

    /**
     * getMapAsync delivers the map through a callback. idle(0) runs the main looper's due work so
     * that callback can fire before map[0] is read; null comes back if it did not.
     */
    private static MapboxMap map(Activity screen) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) screen.findViewById(R.id.mapbox_map_view)).getMapAsync(ready -> map[0] = ready);
        idle(0);
        return map[0];
    }

    /**
     * Looks through the map's symbols for the first whose icon image name equals icon, and returns
     * null when none does; icon must not be null.
     */
    private static Symbol symbol(MapboxMap map, String icon) {
        for (Symbol symbol : map.getSymbols()) {
            if (icon.equals(symbol.getIconImage())) {
                return symbol;
            }
        }
        return null;
    }

    /**
     * Activity and Dialog share no type that offers findViewById, so the object is cast by kind.
     * Anything that is not an Activity is taken as a Dialog, and the view found must be a
     * TextView.
     */
    private static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task that falls due on
     * the way, so delayed posts within that span run; idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTappedPickupAndAnEditedDestinationAreOrderedAndTheTaxiFollowedToTheEnd() {
        Session.logIn(standIns, "48508000001");
        // The user chose ordering on the map (SelectActivity).
        Session.app().setSelectedMode(2);
        registerServices();
        MainAdvancedActivity screen = Robolectric.buildActivity(MainAdvancedActivity.class).setup().get();
        MapboxMap map = map(screen);
        assertNotNull(map.getStyle().getImage("icon-image-address-from"));
        Symbol pickup = symbol(map, "icon-image-address-from");
        // The pickup marker is present but fully transparent until the tap below sets a pickup.
        assertEquals(0.0f, pickup.getIconOpacity(), 0);

        map.click(new LatLng(54.35230, 18.64680));
        Await.until(() -> text(screen, R.id.address_from_tv).length() > 0);
        assertEquals("Wały Jagiellońskie 1, Gdańsk", text(screen, R.id.address_from_tv));
        assertEquals(1.0f, pickup.getIconOpacity(), 0);
        assertEquals(54.35230, pickup.getLatLng().getLatitude(), 0);

        screen.findViewById(R.id.set_dest_btn).performClick();
        // The delays here and after typing let work the screen posts after the button and after
        // the text change run before the next step.
        idle(2000);
        ((EditText) screen.findViewById(R.id.search_act_search_et)).setText("Dworzec");
        idle(1000);
        ListView suggestions = screen.findViewById(R.id.search_autocomplete_list);
        Await.until(() -> suggestions.getAdapter().getCount() == 1);
        // The row's autocomplete_address_view is clicked, not the list item, on a row built fresh
        // by getView.
        suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.autocomplete_address_view).performClick();
        idle(2000);
        assertEquals(View.GONE, screen.findViewById(R.id.edit_address).getVisibility());
        assertEquals("Dworzec Gdańsk Główny, Podwale Grodzkie 2, Gdańsk", text(screen, R.id.address_to_tv));
        Await.until(() -> text(screen, R.id.price_tv).length() > 0);
        assertEquals("9.18 - 11.02 PLN", text(screen, R.id.price_tv));

        // An estimated price is confirmed before the order goes out.
        screen.findViewById(R.id.order_block).performClick();
        idle(0);
        assertEquals(screen.getString(R.string.estimated_price), text(ShadowDialog.getLatestDialog(), R.id.dialog_base_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        // After the price is confirmed, the order goes out and an OrderDialog replaces the
        // confirmation as the latest dialog.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof OrderDialog);
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.add_order_dialog_title_order_in_pengind_state), text(status, R.id.title_tv));
        // Both clocks move: the order server's by 11 s so that the order changes state there, and
        // the main looper's by 3 s so that delayed work in the app can carry the new state into
        // the dialog's title.
        standIns.orders.passTime(11_000);
        idle(3000);
        Await.until(() -> text(status, R.id.title_tv).equals(screen.getString(R.string.add_order_dialog_title_order_in_ongoing_state)));

        // The drawer counts the order and leads to the current orders; its frames are run here.
        screen.findViewById(R.id.back_btn).performClick();
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // Twenty 50 ms frames give the drawer one second to settle. computeScroll is called by
        // hand to step its scroller, which drawing would otherwise drive.
        for (int frame = 0; frame < 20; frame++) {
            idle(50);
            drawer.computeScroll();
        }
        assertEquals("1", text(screen, R.id.current_orders_number));
        screen.findViewById(R.id.current_orders_btn).performClick();
        assertEquals(CurrentOrdersActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        status.findViewById(R.id.map_btn).performClick();
        // The map button's intent, taken from the started-activity queue, builds
        // WatchOrderActivity, so its extras are the ones the status dialog put there.
        WatchOrderActivity follow = Robolectric.buildActivity(WatchOrderActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        MapboxMap followMap = map(follow);
        idle(1000);
        Symbol taxi = symbol(followMap, "icon-image-taxi");
        Await.until(() -> taxi.getIconOpacity() == 1.0f);
        assertEquals(follow.getString(R.string.driver_caps) + "Adam Nowak", text(follow, R.id.driver_name_tv));
        assertEquals(1, followMap.getLines().size());

        // An hour on the order server takes the order to its close, and five seconds of looper
        // time let the screen read that state.
        standIns.orders.passTime(3600_000);
        idle(5000);
        Await.until(() -> text(follow, R.id.title_tv).equals(follow.getString(R.string.order_closed)));
        assertEquals(follow.getString(R.string.watch_order_closed_ok_info), text(ShadowDialog.getLatestDialog(), R.id.dialog_base_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(follow.isFinishing());
    }

    @Test
    public void onResumeTheMapShowsTaxisFreeRidesAndVoucherAccountsAndFollowsTheGpsFix() {
        String phone = "48508000005";
        Session.logIn(standIns, phone);
        standIns.api.accounts.get(phone).freeTickets = 2;
        // Fine location is granted so that the resumed screen can take the GPS position simulated
        // further down.
        shadowOf(Session.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        registerServices();
        MainAdvancedActivity screen = Robolectric.buildActivity(MainAdvancedActivity.class).setup().get();
        MapboxMap map = map(screen);
        // Six seconds of looper time let the loads started on resume run before the waits.
        idle(6000);
        // The two address markers and the corporate's five taxis.
        Await.until(() -> map.getSymbols().size() == 7);
        Await.until(() -> Session.app().getVoucherAccounts().size() == 1);
        assertEquals("2222333344445555", Session.app().getVoucherAccounts().get(0).text);
        assertTrue(standIns.api.accounts.get(phone).vouchers.contains("2222333344445555"));
        // The free-ride count of 2 set on the account shows up in the message dialog's text.
        assertEquals("You have 2 free rides.", text(ShadowDialog.getLatestDialog(), R.id.dialog_base_content));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.3712);
        fix.setLongitude(18.6123);
        // simulateLocation on the shadow LocationManager hands the position to the registered
        // listeners, and idle(0) then runs the work they post.
        shadowOf((LocationManager) Session.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
        assertEquals(54.3712, LastLocationStore.getInstance().getLastLocation().getLatitude(), 0);
        // update_user_location is on: the backend gets the position.
        Await.until(() -> standIns.api.accounts.get(phone).location != null);
        // Index 1 of the position the backend stored holds the longitude that was sent, 18.6123.
        assertEquals(18.6123, standIns.api.accounts.get(phone).location[1], 0);
        screen.findViewById(R.id.my_location).performClick();
        assertEquals(54.3712, map.getCameraPosition().target.getLatitude(), 0);
        // The my_location button centres the camera on the position at zoom 17.
        assertEquals(17.0, map.getCameraPosition().zoom, 0);
        // Cleared so the singleton store keeps no position for later tests.
        LastLocationStore.getInstance().setLastLocation(null);
    }

    @Test
    public void inACityServedOnlyByPhoneTheOrderButtonCallsACompany() {
        String phone = "48508000006";
        Session.logIn(standIns, phone);
        new LoadOptionsTask(cities -> Session.app().setCatalogCities(cities)).execute();
        registerServices();
        MainAdvancedActivity screen = Robolectric.buildActivity(MainAdvancedActivity.class).setup().get();
        map(screen).click(new LatLng(54.1561, 19.4045));
        Await.until(() -> text(screen, R.id.address_from_tv).length() > 0);
        assertEquals(screen.getString(R.string.show), text(screen, R.id.order_tv));

        screen.findViewById(R.id.order_block).performClick();
        idle(0);
        ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.catalog_corporates_lv);
        assertEquals(2, companies.getAdapter().getCount());
        companies.performItemClick(null, 1, 0);
        Intent[] dial = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait;
        // getNextStartedActivity takes it off the queue, so a second call would not return it.
        Await.until(() -> (dial[0] = shadowOf(Session.app()).getNextStartedActivity()) != null);
        assertEquals("tel:48556222222", dial[0].getDataString());
        // The call is also recorded on the account as one user action.
        assertEquals(1, standIns.api.accounts.get(phone).userActions.size());
    }

    @Test
    public void theIndicateAddressScreenOpensWithItsActionAndShowsTheGpsBanner() {
        Session.logIn(standIns, "48508000007");
        registerServices();
        // GPS is turned off before the screen is built, so the screen already sees it as off when
        // it starts.
        shadowOf((LocationManager) Session.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        IndicateAddressActivity screen = Robolectric.buildActivity(IndicateAddressActivity.class,
                new Intent(Session.app(), IndicateAddressActivity.class).setAction("ActionAddressFrom")).setup().get();
        assertEquals(screen.getString(R.string.begin_address), text(screen, R.id.title_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gps_disabled_tv).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.my_location).getVisibility());
    }

    @Test
    public void cardsThatTakeOverFiveSecondsLeaveCashThatTheUserCanChange() {
        Session.logIn(standIns, "48508000008");
        registerServices();
        // The card list answers only after the five seconds.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        MainAdvancedActivity screen = Robolectric.buildActivity(MainAdvancedActivity.class).setup().get();
        idle(5000);
        assertEquals(screen.getString(R.string.cash), text(screen, R.id.payment_method_tv));
        assertTrue(screen.findViewById(R.id.payment_method_block).isEnabled());
        // Puts back the normal AsyncTask executor for the tests that follow.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void aTaxiPollThatFailsWhileTheMapIsPausedIsNotRepeated() {
        Session.logIn(standIns, "48508000009");
        // Every corporate's order server URL points at port 1 on the loopback address, so each
        // taxi poll fails.
        for (AppConfig corporate : Session.app().getCorporates()) {
            corporate.serverUrl = "ws://127.0.0.1:1";
        }
        registerServices();
        ActivityController<MainAdvancedActivity> controller = Robolectric.buildActivity(MainAdvancedActivity.class).setup();
        // Each failed poll queues the next one while the map is shown, and no more once it is paused.
        Handler taxiPolls = ReflectionHelpers.getField(controller.get(), "taxiHandler");
        shadowOf(taxiPolls.getLooper()).idle();
        idle(0);
        assertTrue(taxiPolls.hasMessages(0));
        // Five seconds on the clock bring the queued poll due, and running the handler's looper
        // lets it fail once more while the map is shown.
        ShadowPausedSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(taxiPolls.getLooper()).idle();
        controller.pause();
        idle(0);
        assertFalse(taxiPolls.hasMessages(0));
        // Paused again soon after it is shown, the map keeps no poll queued.
        controller.resume();
        shadowOf(taxiPolls.getLooper()).idle();
        idle(0);
        // A poll is queued again after resume, and the pause right after removes it without any
        // looper running in between.
        assertTrue(taxiPolls.hasMessages(0));
        controller.pause();
        assertFalse(taxiPolls.hasMessages(0));
    }

    @Test
    public void aFinishedOrderOfTheOtherCorporateIsRemovedOnResume() {
        String phone = "48508000010";
        Session.logIn(standIns, phone);
        // Sopot's order 7, unknown to its order server, is registered with the backend and comes
        // back with the next login.
        LongPair order = new LongPair(7, 2);
        // The call with 1 registers LongPair(7, 2) on the backend while the order server of that
        // corporate has no such order.
        new HttpApiConnection(Session.app().getCredentials(), Session.app().getApiUrl()).addOrRemoveOrder(order, 1, null, null, null, null);
        Session.logIn(standIns, phone);
        assertTrue(Session.app().getOrders().containsKey(order));
        registerServices();
        Robolectric.buildActivity(MainAdvancedActivity.class).setup();
        // Resuming the screen removes the order from the app, and the backend's order list ends up
        // empty as well.
        Await.until(() -> !Session.app().getOrders().containsKey(order));
        assertTrue(standIns.api.accounts.get(phone).orders.isEmpty());
    }

    @Test
    public void aPreOrderIsFollowedWithItsPickupAndDestinationInViewAndOnlyWhileTheScreenIsShown() {
        Session.logIn(standIns, "48508000011");
        registerServices();
        // An order for tomorrow, which has no taxi yet.
        NewOrderAdvancedActivity form = Robolectric.buildActivity(NewOrderAdvancedActivity.class, new Intent(Session.app(), NewOrderAdvancedActivity.class)
                .putExtra("address_from", Session.place("Piwna", "1", 54.3495, 18.6505))
                .putExtra("address_to", Session.place("Długa", "45", 54.3484, 18.6532))
                .putExtra("pickup_date", System.currentTimeMillis() + 86_400_000L)).setup().get();
        Await.until(() -> form.findViewById(R.id.payment_method_btn).isEnabled());
        form.findViewById(R.id.bottom_bar_layout).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && Session.app().getOrders().size() == 1);
        LongPair order = Session.app().getOrders().keySet().iterator().next();

        ActivityController<WatchOrderActivity> follow = Robolectric.buildActivity(WatchOrderActivity.class,
                new Intent(Session.app(), WatchOrderActivity.class).putExtra("order", order)).setup();
        MapboxMap map = map(follow.get());
        // Left at once, the screen does not start polling while paused.
        Dialog shown = ShadowDialog.getLatestDialog();
        follow.pause();
        idle(1000);
        assertSame(shown, ShadowDialog.getLatestDialog());
        follow.resume();
        idle(500);
        Await.until(() -> ShadowDialog.getLatestDialog() != shown && !ShadowDialog.getLatestDialog().isShowing());
        // With no taxi position yet, the camera frames the pickup and the destination.
        assertEquals(54.34895, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(18.65185, map.getCameraPosition().target.getLongitude(), 1e-6);

        // Paused, it keeps no status poll queued.
        Handler statusPolls = ReflectionHelpers.getField(follow.get(), "pollHandler");
        assertTrue(statusPolls.hasMessages(0));
        follow.pause();
        assertFalse(statusPolls.hasMessages(0));

        // Closed before its first status comes: the dialog goes with it.
        ActivityController<WatchOrderActivity> left = Robolectric.buildActivity(WatchOrderActivity.class,
                new Intent(Session.app(), WatchOrderActivity.class).putExtra("order", order)).setup();
        // While this thread holds both monitors, the order servers do not answer, so the dialog is
        // still waiting when the screen is destroyed. The locks are taken orders first, then
        // secondOrders, in each test that takes both.
        synchronized (standIns.orders) {
            synchronized (standIns.secondOrders) {
                idle(500);
                Dialog asking = ShadowDialog.getLatestDialog();
                // The screen goes through pause, stop and destroy inside the locks, so the answer
                // cannot arrive first.
                left.pause().stop().destroy();
                assertFalse(asking.isShowing());
            }
        }
    }

    @Test
    public void closingTheMapWhileADiscountKeyIsCheckedDismissesTheDialog() {
        Session.logIn(standIns, "48508000012");
        Session.app().setSelectedMode(2);
        registerServices();
        ActivityController<MainAdvancedActivity> left = Robolectric.buildActivity(MainAdvancedActivity.class).setup();
        left.get().findViewById(R.id.discount_block).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.discount_key_et)).setText("welcome10");
        // The order servers answer only once the map is closed.
        synchronized (standIns.orders) {
            synchronized (standIns.secondOrders) {
                ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
                Dialog checking = ShadowDialog.getLatestDialog();
                left.pause().stop().destroy();
                assertFalse(checking.isShowing());
            }
        }
    }
}
