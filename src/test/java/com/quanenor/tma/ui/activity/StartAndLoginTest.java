package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import app.dialog.MessageDialog;
import standin.ApiServer;
import support.Session;
import support.WithStandIns;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends WithStandIns {

    @After
    public void restoreSettings() {
        standIns.api.settings.put("app_mode", "3");
        standIns.api.settings.put("sms_registration_enabled", "1");
    }

    /**
     * Runs the app's delays and background work until it opens its next screen, and opens it.
     */
    private static Activity next(Activity from) {
        // Up to 300 rounds of 100 ms of looper time each, 30 s in all, with a 20 ms real sleep
        // between rounds so server threads can answer.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent from the queue. An intent without a
            // component, such as a dial intent, is therefore dropped and the loop moves on.
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                try {
                    // The class is looked up by name from the intent and built with that same
                    // intent, so the new screen sees the extras it was started with.
                    return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            sleep();
        }
        throw new AssertionError("no screen opened");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the app; the user allows what it asks for (the first time), and the start screen
     * comes back to front.
     */
    private static ActivityController<StartActivity> start() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        if (shadowOf(start.get()).getLastRequestedPermission() == null) {
            return start;
        }
        // Every permission in the last request is granted. The result is then delivered with 124
        // as the request code and a zero-filled array, and zero is
        // PackageManager.PERMISSION_GRANTED for each entry.
        String[] asked = shadowOf(start.get()).getLastRequestedPermission().requestedPermissions;
        shadowOf(Session.app()).grantPermissions(asked);
        start.get().onRequestPermissionsResult(124, asked, new int[asked.length]);
        // Pausing and resuming brings the start screen back to the front after the permission
        // prompt.
        return start.pause().resume();
    }

    private static LoginActivity typePhone(String phone) {
        LoginActivity login = (LoginActivity) next(start().get());
        ((EditText) login.findViewById(R.id.phone_number_edit_text)).setText(phone);
        // accept_policy_pi is clicked before OK, so the number is sent with it checked.
        login.findViewById(R.id.accept_policy_pi).performClick();
        login.findViewById(R.id.ok_button).performClick();
        return login;
    }

    private static void awaitPasswordField(LoginActivity login) {
        // Waits up to 300 rounds of 100 ms of looper time for the password field to be shown after
        // the server answers the number.
        for (int i = 0; i < 300 && !login.findViewById(R.id.password_edit_text).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    private static void dismissWrongPasswordMessage(LoginActivity login) {
        // Waits for the error to appear as a MessageDialog, checks that its title is the
        // http_api_error_4 text, and closes it with right_bottom_btn.
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof MessageDialog); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.http_api_error_4), ((TextView) error.findViewById(R.id.dialog_base_title)).getText().toString());
        error.findViewById(R.id.right_bottom_btn).performClick();
    }

    @Test
    public void theFirstStartOpensTheLoginScreenOnce() {
        ActivityController<StartActivity> start = start();
        assertEquals(LoginActivity.class, next(start.get()).getClass());
        // Five more seconds of looper time, after which no further start may be queued, so any
        // delayed start has had its chance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void registeringBySmsWithAWrongThenTheRightCode() {
        // The number is typed with a leading plus; the SMS below is looked up under the same
        // digits without it.
        LoginActivity login = typePhone("+48504000001");
        awaitPasswordField(login);

        ((EditText) login.findViewById(R.id.password_edit_text)).setText("wrong");
        login.findViewById(R.id.ok_button).performClick();
        dismissWrongPasswordMessage(login);

        ((EditText) login.findViewById(R.id.password_edit_text)).setText(standIns.api.sentSms.get("48504000001"));
        login.findViewById(R.id.ok_button).performClick();
        // Mode 3 lets the user choose; the choice is the mode from then on.
        SelectActivity select = (SelectActivity) next(login);
        select.findViewById(R.id.basic_btn).performClick();
        assertEquals(MainActivity.class, next(select).getClass());
        assertEquals(1, Session.app().getMode());
    }

    @Test
    public void theDemoNumberAsksForItsPasswordAndTheNumberCanBeChanged() {
        // With the demo number the password field shows at once, the phone field locks, and no SMS
        // is recorded for ApiServer.DEMO_PHONE.
        LoginActivity login = typePhone("+48500000000");
        EditText phone = login.findViewById(R.id.phone_number_edit_text);
        EditText password = login.findViewById(R.id.password_edit_text);
        assertTrue(password.isShown());
        assertFalse(phone.isEnabled());
        assertFalse(standIns.api.sentSms.containsKey(ApiServer.DEMO_PHONE));

        password.setText("wrong");
        login.findViewById(R.id.ok_button).performClick();
        dismissWrongPasswordMessage(login);

        // Changing the number re-enables the phone field and clears and hides the password field.
        login.findViewById(R.id.change_phone_number_button).performClick();
        assertTrue(phone.isEnabled());
        assertEquals("", password.getText().toString());
        assertFalse(password.isShown());

        // OK with the same number brings the password step back before the demo password is typed.
        login.findViewById(R.id.ok_button).performClick();
        password.setText(ApiServer.DEMO_PASSWORD);
        login.findViewById(R.id.ok_button).performClick();
        assertEquals(SelectActivity.class, next(login).getClass());
    }

    @Test
    public void registeringByCallingTheNumberTheServerGives() {
        // With SMS registration off, pressing OK brings up a dialog whose right button confirms
        // registering by call.
        standIns.api.settings.put("sms_registration_enabled", "0");
        LoginActivity login = typePhone("+48504000002");
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.right_bottom_btn).performClick();
        Intent dial = null;
        // The dial intent is started on the application context, so it is read from there and not
        // from the login screen.
        for (int i = 0; i < 300 && dial == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dial = shadowOf(Session.app()).getNextStartedActivity();
            sleep();
        }
        // The dial intent carries the number given by the server as a tel URI.
        assertEquals("tel:48587000000", dial.getDataString());

        standIns.api.incomingCall("48504000002");
        assertEquals(SelectActivity.class, next(login).getClass());
    }

    @Test
    public void leavingTheLoginScreenWhileWaitingForTheCallEndsTheWait() {
        standIns.api.settings.put("sms_registration_enabled", "0");
        LoginActivity login = typePhone("+48504000004");
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        // The dial intent is awaited first, so the app is already waiting for the call when the
        // screen goes.
        for (int i = 0; i < 300 && shadowOf(Session.app()).getNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
        // The user goes back; the call comes later.
        login.finish();
        // The instrumentation runs onDestroy right after finish(), so the screen is torn down
        // before the call arrives.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(login);
        standIns.api.incomingCall("48504000004");
        // Ten seconds of looper time in 100 rounds after the call, for any late start to show up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
        // Nothing may be started from the destroyed login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aSavedAccountStartsIntoTheMainScreenAndLogsOutToTheLoginScreen() {
        // Mode 1 plus a session saved by Session.logIn before starting, so the start screen opens
        // the main screen directly.
        standIns.api.settings.put("app_mode", "1");
        Session.logIn(standIns, "48504000003");
        MainActivity main = (MainActivity) next(start().get());

        main.findViewById(R.id.my_profile_btn).performClick();
        MyProfileActivity profile = (MyProfileActivity) next(main);
        profile.findViewById(R.id.logout_btn).performClick();
        // right_bottom_btn confirms the logout question.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        // Logging out restarts the app from StartActivity through the application context.
        assertEquals(StartActivity.class.getName(), shadowOf(Session.app()).getNextStartedActivity().getComponent().getClassName());
        // A fresh start after logout opens the login screen, showing the saved account is gone.
        assertEquals(LoginActivity.class, next(start().get()).getClass());
    }
}
