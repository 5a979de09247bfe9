/*
 * Drives the address screens and dialogs under Robolectric against the servers held in standIns:
 * searching and picking a place, reverse geocoding the last location, geocoders that cannot be
 * reached, deleting a history address, saving a refined hotel address, and the pickup-time and
 * preferences pickers. Each test logs in through Session with a phone number of its own, so its
 * entry in standIns.api.accounts is not shared. It then builds the screen and waits with Await for
 * answers that come from other threads. Shared state is put back by the test that changes it: the
 * geocoder URL settings in a finally block, and the LastLocationStore position right after use.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.EditAddressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.dialog.DateTimePickerDialog;
import app.dialog.PreferencesPickerDialog;
import app.geo.LastLocationStore;
import app.model.Place;
import app.model.ServiceOption;
import geocoder.GeocoderApi;
import geocoder.GeocoderClient;
import support.WithStandIns;
import support.Await;
import support.Session;

@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest extends WithStandIns {

    /**
     * Returns a new Place on every call, so one copy can be changed without touching another that
     * was already turned into JSON, as the deletion test does. Its address, city and name fields
     * are filled in the same arrangement that the reverse-geocoding test expects back for a nearby
     * location.
     */
    private static Place piwna32() {
        Place place = new Place();
        place.address = "Piwna";
        place.city = "32";
        place.name = "Gdańsk";
        place.latitude = 54.349473;
        place.longitude = 18.652747;
        return place;
    }

    @Test
    public void searchShowsTheMatchingPlacesAndReturnsTheChosenOne() {
        Session.logIn(standIns, "48501005001");
        EnterAddressActivity screen = Robolectric.buildActivity(EnterAddressActivity.class,
                new Intent().setAction("ActionAddressFrom")).setup().get();
        EditText box = screen.findViewById(R.id.search_act_search_et);

        // The first answer shows only the nearest place, the next ones every match.
        box.setText("Piwna");
        // Each setText replaces the query, so waiting for a count of 1 before the next text makes
        // sure the first answer was shown before it is superseded.
        Await.until(() -> screen.suggestionAdapter.getCount() == 1);
        box.setText("Piwna, Gdańsk");
        Await.until(() -> screen.suggestionAdapter.getCount() == 4);
        // Nearest to the corporate's point first.
        assertEquals("Piwna 51", screen.suggestionAdapter.getItem(0).getShortName());
        assertEquals("Piwna 1", screen.suggestionAdapter.getItem(3).getShortName());

        // getView builds row 1 afresh, with no recycled view, and the click goes to its
        // autocomplete_address_view rather than through the ListView's item click.
        screen.suggestionAdapter.getView(1, null, screen.suggestionList)
                .findViewById(R.id.autocomplete_address_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        Place chosen = shadowOf(screen).getResultIntent().getParcelableExtra("address");
        assertEquals("Piwna 32, Gdańsk", chosen.toString());
        assertTrue(chosen.hasLocation());

        // With no suggestions left the list takes no height.
        box.setText("");
        Await.until(() -> screen.suggestionAdapter.getCount() == 0);
        assertEquals(0, screen.suggestionList.getLayoutParams().height);
    }

    @Test
    public void myLocationIsReverseGeocodedToTheNearestStreetAndNumber() {
        Session.logIn(standIns, "48501005002");
        // The location lies a few metres from the piwna32 point (54.34948 against 54.349473,
        // 18.65270 against 18.652747), so the nearest street number found is that place's.
        Location fix = new Location("gps");
        fix.setLatitude(54.34948);
        fix.setLongitude(18.65270);
        LastLocationStore.getInstance().setLastLocation(fix);
        Place[] found = new Place[1];
        EditAddressView view = new EditAddressView(Session.app(), null);
        // A one-element array lets the lambda hand the answer out, because a captured local must
        // be effectively final; found[0] stays null until the listener fires.
        view.setOnAddressChangeListener(address -> found[0] = address);

        view.findViewById(R.id.my_location_btn).performClick();
        Await.until(() -> found[0] != null);
        // Cleared before the asserts, so a failing assert does not leave this position in the
        // singleton store for later tests.
        LastLocationStore.getInstance().setLastLocation(null);

        assertEquals("Piwna", found[0].address);
        assertEquals("32", found[0].city);
        assertEquals("Gdańsk", found[0].name);
    }

    @Test
    public void withTheGeocoderDownSearchAndReverseGiveEmptyLists() {
        standIns.api.settings.put("here_places_url_android", "https://127.0.0.1:1");
        standIns.api.settings.put("here_reverse_geocoder_url_android", "https://127.0.0.1:1");
        // Both geocoder URLs point at port 1 on the loopback address only while the login reads
        // them. The finally puts the working URL back even if the login throws, because standIns
        // is shared with the other tests.
        try {
            Session.logIn(standIns, "48501005003");
        } finally {
            standIns.api.settings.put("here_places_url_android", standIns.geocoder.getUrl());
            standIns.api.settings.put("here_reverse_geocoder_url_android", standIns.geocoder.getUrl());
        }
        // Built after that login, both clients should hold the unreachable URLs, and each is
        // expected to give an empty list rather than throw.
        assertTrue(new GeocoderApi(5).search("Piwna", 54.352, 18.6466).isEmpty());
        assertTrue(new GeocoderClient(5).reverseGeocode(54.352, 18.6466).isEmpty());
    }

    @Test
    public void deletingAHistoryAddressRemovesItOnTheServerAndFromTheList() {
        String phone = "48501005004";
        Session.logIn(standIns, phone);
        standIns.api.accounts.get(phone).history.add(new Gson().toJsonTree(piwna32()).getAsJsonObject());
        // Picked since the login: the app's copy carries a venue and source that the server's does not.
        Place picked = piwna32();
        picked.venue = "Piwna 32";
        picked.source = 1;
        Session.app().addHistoryAddress(picked);
        SelectAddressActivity screen = Robolectric.buildActivity(SelectAddressActivity.class,
                new Intent().setAction("ActionAddressFrom")).setup().get();
        ListView list = screen.findViewById(R.id.history_addresses_lv);
        // There is one row although the place is in both the server's history and the app's, so
        // the two copies are shown once even though venue and source differ.
        assertEquals(1, list.getAdapter().getCount());

        // The long press is taken, so releasing it does not also pick the address.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        Await.until(() -> list.getAdapter().getCount() == 0);

        assertTrue(standIns.api.accounts.get(phone).history.isEmpty());
        assertTrue(Session.app().getHistoryAddresses().isEmpty());

        // So in the address view of the map screens.
        ListView history = new EditAddressView(screen, null).findViewById(R.id.history_addresses_lv);
        assertTrue(history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0));
    }

    @Test
    public void theHotelAddressIsRefinedSavedAndReadBack() {
        Session.logIn(standIns, "48501005005");
        HotelAddressActivity screen = Robolectric.buildActivity(HotelAddressActivity.class).setup().get();
        screen.findViewById(R.id.address_from_tv).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectAddressActivity.class.getName(), picker.getComponent().getClassName());
        // receiveResult hands the piwna32 place back as a RESULT_OK answer, as the picker would.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("address", piwna32()));

        screen.findViewById(R.id.refine_address_from_tv).performClick();
        Dialog refine = ShadowDialog.getLatestDialog();
        ((EditText) refine.findViewById(R.id.building_number_et)).setText("32A");
        refine.findViewById(R.id.right_bottom_btn).performClick();
        screen.findViewById(R.id.save_btn).performClick();

        // A second, newly built HotelAddressActivity reads the address back, so the refined number
        // was saved and not only held by the first screen.
        HotelAddressActivity again = Robolectric.buildActivity(HotelAddressActivity.class).setup().get();
        assertEquals("Piwna 32A, Gdańsk", ((TextView) again.findViewById(R.id.address_from_tv)).getText().toString());
    }

    @Test
    public void thePickupTimeMustBeAtLeastTheMinimumAdvanceAhead() {
        Session.logIn(standIns, "48501005006");
        Activity screen = Robolectric.buildActivity(HotelAddressActivity.class).setup().get();
        Date[] picked = new Date[1];
        DateTimePickerDialog dialog = new DateTimePickerDialog(screen, 0);
        dialog.setListener(date -> picked[0] = date);
        dialog.show();
        dialog.findViewById(R.id.future_tv).performClick();
        // Hour and minute are set to the current time. Even if the minute turns before the click,
        // the pick stays far under 15 minutes ahead, so the refusal still holds.
        Calendar now = Calendar.getInstance();
        ((android.widget.NumberPicker) dialog.findViewById(R.id.hour_picker)).setValue(now.get(Calendar.HOUR_OF_DAY));
        ((android.widget.NumberPicker) dialog.findViewById(R.id.min_picker)).setValue(now.get(Calendar.MINUTE));

        // Today at this very minute is before now + min_pickup_advance_time (15 min).
        dialog.findViewById(R.id.right_bottom_btn).performClick();
        assertNull(picked[0]);
        assertTrue(dialog.isShowing());
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_title);
        assertEquals(screen.getString(R.string.future_date_too_early, "15"), refusal.getText().toString());

        // Tomorrow at the same time is accepted.
        ((android.widget.NumberPicker) dialog.findViewById(R.id.day_picker)).setValue(1);
        dialog.findViewById(R.id.right_bottom_btn).performClick();
        assertFalse(dialog.isShowing());
        // ahead is the gap in milliseconds. The window from 23 h (82 800 000 ms) to 25 h (90 000
        // 000 ms) allows an hour either way around one day ahead.
        long ahead = picked[0].getTime() - System.currentTimeMillis();
        assertTrue(ahead > 23 * 3600_000L && ahead < 25 * 3600_000L);
    }

    @Test
    public void preferencesPickedComeBackChecked() {
        Session.logIn(standIns, "48501005007");
        Activity screen = Robolectric.buildActivity(HotelAddressActivity.class).setup().get();
        ArrayList<ServiceOption> before = new ArrayList<>();
        before.add(Session.app().getOrderOptions().get(1));
        ArrayList<ServiceOption> after = new ArrayList<>();
        PreferencesPickerDialog dialog = new PreferencesPickerDialog(screen, before);
        dialog.setListener(after::addAll);
        dialog.show();
        ListView list = dialog.findViewById(R.id.preferences_lv);
        // The option paid by card in the taxi (selected) is not offered.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(list.isItemChecked(1));

        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        dialog.findViewById(R.id.right_bottom_btn).performClick();

        // Both options come back, the one passed in and the one clicked, with codes 2 and 3 in
        // that order.
        assertEquals(2, after.size());
        assertEquals(2, after.get(0).code);
        assertEquals(3, after.get(1).code);
    }
}
