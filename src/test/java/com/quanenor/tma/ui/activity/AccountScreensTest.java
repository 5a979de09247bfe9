/*
 * Robolectric tests for the rating and profile screens: a rating is sent with the chosen and
 * default stars and a thank-you is shown, a saved profile is shown on the next visit, and
 * destroying the profile screen while it saves closes its dialog. Each test logs in its own number
 * through Session, reads what reached the server from standIns.api.accounts, and waits with Await
 * for asynchronous results.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quanenor.tma.taxifixy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import support.WithStandIns;
import support.Await;
import support.Session;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends WithStandIns {

    @Test
    public void ratingARideSendsTheRatesAndThanks() {
        Session.logIn(standIns, "48502000001");
        // The extras give order 41, corporate 2 and the address pieces; the screen joins them as
        // "street number, city".
        Intent intent = new Intent(Session.app(), RateActivity.class)
                .putExtra("PARAM_ORDER_ID", 41).putExtra("PARAM_CORPORATE_ID", 2)
                .putExtra("PARAM_ORDER_STREET", "Piwna").putExtra("PARAM_ORDER_BUILDING_NUMBER", "1")
                .putExtra("PARAM_ORDER_CITY", "Gdańsk");
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, intent).setup().get();
        assertEquals("Piwna 1, Gdańsk", ((TextView) rate.findViewById(R.id.activity_rate_address_tv)).getText().toString());

        // Only the driver's fifth star is tapped; the car rating is left alone, and 3 is what it
        // is expected to send.
        rate.findViewById(R.id.activity_rate_rate_stars_driver).findViewById(R.id.rate_stars_star_5).performClick();
        ((EditText) rate.findViewById(R.id.activity_rate_comment_et)).setText("kind driver");
        rate.findViewById(R.id.activity_rate_rate_btn).performClick();

        Await.until(() -> rate.findViewById(R.id.activity_rate_thanks_tv).getVisibility() == View.VISIBLE);
        // The first rating stored for the account must carry the chosen driver rate, the untouched
        // car rate, the corporate id from the intent and the typed comment.
        JsonObject sent = standIns.api.accounts.get("48502000001").ratings.get(0);
        assertEquals(5, sent.get("driverRate").getAsInt());
        assertEquals(3, sent.get("carRate").getAsInt());
        assertEquals(2, sent.get("corporateId").getAsInt());
        assertEquals("kind driver", sent.get("comment").getAsString());
    }

    @Test
    public void savedProfileIsShownOnTheNextVisit() {
        Session.logIn(standIns, "48502000002");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The login number is shown with a leading "+".
        assertEquals("+48502000002", ((TextView) profile.findViewById(R.id.phone_number_tv)).getText().toString());
        ((EditText) profile.findViewById(R.id.first_name_et)).setText("Anna Maria");
        ((EditText) profile.findViewById(R.id.last_name_et)).setText("Wiśniewska");
        ((EditText) profile.findViewById(R.id.email_address_et)).setText("anna@example.com");
        profile.findViewById(R.id.user_name_save_btn).performClick();
        Await.until(() -> "Wiśniewska".equals(standIns.api.accounts.get("48502000002").lastName));
        // The test waits for both the server account and the App to hold the new last name before
        // logging in again.
        Await.until(() -> "Wiśniewska".equals(Session.app().getLastName()));
        // The server keeps one name; logging in again keeps the saved split.
        Session.logIn(standIns, "48502000002");

        MyProfileActivity again = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The two-word first name must come back whole, together with the last name and e-mail
        // that were saved.
        assertEquals("Anna Maria", ((EditText) again.findViewById(R.id.first_name_et)).getText().toString());
        assertEquals("Wiśniewska", ((EditText) again.findViewById(R.id.last_name_et)).getText().toString());
        assertEquals("anna@example.com", ((EditText) again.findViewById(R.id.email_address_et)).getText().toString());
    }

    @Test
    public void leavingTheProfileWhileItSavesDismissesTheDialog() {
        Session.logIn(standIns, "48502000003");
        // The save answers only once the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<MyProfileActivity> left = Robolectric.buildActivity(MyProfileActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.email_address_et)).setText("anna@example.com");
        left.get().findViewById(R.id.user_name_save_btn).performClick();
        // The newest dialog right after the tap is the one shown while saving.
        Dialog saving = ShadowDialog.getLatestDialog();
        left.pause().stop().destroy();
        // Destroying the screen must dismiss that dialog while the save is still queued.
        assertFalse(saving.isShowing());
        // Restores the default executor for the tests that follow.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }
}
