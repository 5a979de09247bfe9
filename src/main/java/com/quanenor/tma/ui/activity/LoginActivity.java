/*
 * Drives phone-number sign-in as a small state machine: the current mode decides which fields are
 * shown and editable, and what the OK button does next. The OK listener moves between modes and
 * starts one of four AsyncTasks: request a password by SMS, request a number to call, poll until
 * the call is verified, or log in. Each task reads its input in onPreExecute on the UI thread and
 * calls HttpApiConnection in doInBackground. Each task reacts in onPostExecute and shares one
 * progress dialog with the others. Every mode change saves the mode and phone number to private
 * SharedPreferences so the flow can resume. Both are cleared once the next screen opens.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.AppSettings;
import app.api.VerifyPhonePasswordResponse;
import app.api.GetPhonePasswordResponse;
import app.api.GetPasswordResponse;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.PreferenceItem;

import java.util.ArrayList;

import api.Credentials;
import api.HttpApiConnection;
import api.HttpErrorHelper;

import app.geo.DateUtils;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import task.LoadOptionsTask;

import cart.model.CatalogCity;

public class LoginActivity extends Activity {
    private Tracker screenTracker;

    /**
     * Current step, one of the MODE_* values; changed through setMode, which also persists it, or
     * directly by loadSavedState.
     */
    private int mode = 0;
    /**
     * Verification replies counted in the current polling chain; zero means no chain is under way,
     * which startVerification relies on to decide whether to start a new one.
     */
    private int attemptCount = 0;
    /**
     * Upper bound on verification polls; reset by startVerification, so with polls every 2 seconds
     * LONG_VERIFY_ATTEMPTS (30) allows about a minute and SHORT_VERIFY_ATTEMPTS (3) about six
     * seconds.
     */
    private int maxAttempts = LONG_VERIFY_ATTEMPTS;

    /**
     * Latest verification poll, kept so startVerification and onDestroy can cancel it.
     */
    private VerifyPhonePasswordTask verifyTask;
    /**
     * Holds the next verification poll; onDestroy removes it.
     */
    private final Handler verifyHandler = new Handler();

    /**
     * One dialog shared by all tasks; null while nothing is shown, and showProgress reuses it if
     * it already exists.
     */
    private LoadingDialog progressDialog = null;

    private Button okButton;
    private Button changePhoneButton;
    private EditText phoneNumberEdit;
    private EditText driverNumberEdit;
    private EditText passwordEdit;
    private View driverNumberContainer;
    private View passwordContainer;
    private PreferenceItem acceptPolicyItem;

    /**
     * Holds the saved mode and phone number; opened in onCreate before restoreState reads it.
     */
    private SharedPreferences preferences;

    // Options
    private static final int LONG_VERIFY_ATTEMPTS = 30;
    private static final int SHORT_VERIFY_ATTEMPTS = 3;

    // Modes
    public static final int MODE_INITIAL = 0;
    /**
     * From MODE_INITIAL the flow goes to MODE_CREATE_ACCOUNT (SMS) or
     * MODE_RETRIEVE_PASSWORD_FROM_SERVER (call), then to MODE_LOGIN; MODE_REGISTER is only reached
     * for the fixed number handled in the OK listener.
     */
    public static final int MODE_RETRIEVE_PASSWORD_FROM_SERVER = 1;
    public static final int MODE_CREATE_ACCOUNT = 2;
    public static final int MODE_LOGIN = 3;
    public static final int MODE_REGISTER = 4;

    // PreferenceKeys
    public static final String LOGIN_ACTIVITY_PHONE_NUMBER = "LOGIN_ACTIVITY_PHONE_NUMBER";
    public static final String LOGIN_ACTIVITY_MODE = "LOGIN_ACTIVITY_MODE";

    /**
     * Saves before touching widgets, so the stored mode always matches the one being applied; a
     * value outside the five modes is saved but leaves the widgets as they were.
     */
    private void setMode(int mode) {
        this.mode = mode;
        saveState();

        switch (this.mode) {
            case MODE_INITIAL:
                // Only this mode keeps the phone and driver number fields editable; every later
                // mode locks them so the number sent stays the one already used.
                okButton.setText(getString(R.string.continue_string));

                changePhoneButton.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.GONE);

                phoneNumberEdit.setEnabled(true);
                driverNumberEdit.setEnabled(true);
                break;
            case MODE_RETRIEVE_PASSWORD_FROM_SERVER:
                okButton.setText(getString(App.getInstance().isSmsRegistrationEnabled() ? R.string.register_by_sms : R.string.register));

                changePhoneButton.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.GONE);

                phoneNumberEdit.setEnabled(false);
                driverNumberEdit.setEnabled(false);
                break;
            case MODE_CREATE_ACCOUNT:
                okButton.setText(getString(App.getInstance().isSmsRegistrationEnabled() ? R.string.register_by_sms : R.string.register));

                changePhoneButton.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.GONE);

                phoneNumberEdit.setEnabled(false);
                driverNumberEdit.setEnabled(false);
                break;
            case MODE_LOGIN:
                okButton.setText(getString(R.string.verify));

                changePhoneButton.setVisibility(View.VISIBLE);
                // With SMS registration the user types the received code here; in the call flow
                // the field stays hidden and VerifyPhonePasswordTask fills it in.
                passwordEdit.setVisibility(App.getInstance().isSmsRegistrationEnabled() ? View.VISIBLE : View.GONE);
                passwordContainer.setVisibility(App.getInstance().isSmsRegistrationEnabled() ? View.VISIBLE : View.GONE);

                phoneNumberEdit.setEnabled(false);
                driverNumberEdit.setEnabled(false);
                break;
            case MODE_REGISTER:
                okButton.setText(getString(R.string.register));

                changePhoneButton.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.VISIBLE);
                passwordContainer.setVisibility(View.VISIBLE);

                phoneNumberEdit.setEnabled(false);
                driverNumberEdit.setEnabled(false);
                break;
        }
    }

    private void clearSavedLogin() {
        // After removal, restoreState finds MODE_INITIAL and skips loadSavedState, so the next
        // launch starts fresh.
        preferences.edit().remove(LOGIN_ACTIVITY_MODE).apply();
        preferences.edit().remove(LOGIN_ACTIVITY_PHONE_NUMBER).apply();
    }

    /**
     * Returns 0 for empty, non-numeric or out-of-range text, e.g. "12a" or "99999999999" both give
     * 0, while "007" gives 7.
     */
    private int getDriverNumber() {
        String text = driverNumberEdit.getText().toString();
        if (TextUtils.isEmpty(text))
            return 0;
        int driverNumber;
        try {
            driverNumber = Integer.parseInt(text);
        } catch (Exception ignored) {
            driverNumber = 0;
        }
        return driverNumber;
    }

    private String getPhoneNumber() {
        String text = phoneNumberEdit.getText().toString();
        // When the prefix is shown, the field already contains it; otherwise the configured prefix
        // is put in front of the typed digits.
        String phone = App.getInstance().isShowPhonePrefix() ? text : App.getInstance().getPhonePrefix() + text;

        // One leading '+' is stripped, so "+48123" becomes "48123".
        if (phone.length() > 0 && (phone.substring(0, 1).equals("+")))
            phone = phone.substring(1);
        return phone;
    }

    /**
     * Does nothing when no dialog is open, so several callbacks can call it in turn.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Loads catalog cities first when the app has a token, then opens the next screen.
     */
    private void proceedAfterLogin() {
        if (App.getInstance().hasToken()) {
            new LoadOptionsTask(new LoadOptionsTask.OptionsCallback() {
                @Override
                public void onOptionsLoaded(ArrayList<CatalogCity> result) {
                    // An empty list keeps the catalog cities already held by App.
                    if (!result.isEmpty())
                        App.getInstance().setCatalogCities(result);
                    openNextScreen(App.getInstance().getMode());
                }
            }).execute();
        } else {
            openNextScreen(App.getInstance().getMode());
        }
    }

    private void openNextScreen(int mode) {
        // Hotel mode always leads to MainActivity; otherwise app mode 2 opens
        // MainAdvancedActivity, 3 opens SelectActivity and any other value MainActivity.
        if (App.getInstance().hasHotelMode()) {
            startActivity(new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            if (mode == 2) {
                startActivity(new Intent(this, MainAdvancedActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (mode == 3) {
                startActivity(new Intent(this, SelectActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                startActivity(new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        // Saved progress is wiped and this screen finished, so Back does not return to sign-in.
        clearSavedLogin();
        finish();
    }

    private void showProgress(int resourceId) {
        if (progressDialog == null)
            progressDialog = new LoadingDialog(this);
        // The message is replaced on an open dialog, so a following task keeps the same dialog on
        // screen.
        progressDialog.setMessage(getString(resourceId));
        progressDialog.show();
    }

    /**
     * Requests a password for the number and driver number; on success moves to MODE_LOGIN so the
     * user can enter it, on failure shows the error and leaves the mode unchanged.
     */
    private class GetPasswordTask extends AsyncTask<Void, Void, GetPasswordResponse> {
        String phoneNumber;
        int driverNumber;

        GetPasswordTask() {
            // Placeholders only; onPreExecute overwrites both before doInBackground runs.
            phoneNumber = "";
            driverNumber = 0;
        }

        protected GetPasswordResponse doInBackground(Void... args) {
            Credentials credentials = new Credentials();
            credentials.phoneNumber = phoneNumber;
            HttpApiConnection connection = new HttpApiConnection(credentials, App.getInstance().getApiUrl());
            return connection.getPassword(App.getInstance().getInstallationId(), DateUtils.getCurrentDate(), driverNumber);
        }

        protected void onPostExecute(GetPasswordResponse result) {
            super.onPostExecute(result);

            dismissProgress();

            if (result != null && result.isSucceeded()) {
                Log.i("LoginActivity", "GetPasswordTask succeed");
                setMode(MODE_LOGIN);
            } else {
                Log.e("LoginActivity", "GetPasswordTask failed");
                HttpErrorHelper.showError(LoginActivity.this, result, null);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.please_wait);

            // Input is copied here, on the UI thread, so doInBackground never touches widgets.
            phoneNumber = getPhoneNumber();
            driverNumber = getDriverNumber();
        }
    }

    /**
     * Asks the server for a number to call. On success it dials it and starts long polling,
     * leaving the progress dialog open for the verification tasks. On failure it shows the error,
     * returns to MODE_CREATE_ACCOUNT and closes the dialog.
     */
    private class GetPhonePasswordTask extends AsyncTask<Void, Void, GetPhonePasswordResponse> {
        String phoneNumber;
        int driverNumber;

        GetPhonePasswordTask() {
            phoneNumber = "";
            driverNumber = 0;
        }

        protected GetPhonePasswordResponse doInBackground(Void... args) {
            Credentials credentials = new Credentials();
            credentials.phoneNumber = phoneNumber;
            HttpApiConnection connection = new HttpApiConnection(credentials, App.getInstance()
                    .getApiUrl());
            return connection.getPhonePassword(App.getInstance().getInstallationId(),
                    DateUtils.getCurrentDate(), driverNumber);
        }

        protected void onPostExecute(GetPhonePasswordResponse result) {
            super.onPostExecute(result);
            if (result != null && result.isSucceeded()) {
                Log.i("LoginActivity", "GetPhonePasswordTask succeed");
                App.getInstance().dialPhone(result.text);
                // The long limit gives the user about a minute in the dialer before polling stops.
                startVerification(LONG_VERIFY_ATTEMPTS);
            } else {
                Log.e("LoginActivity", "GetPhonePasswordTask failed");
                HttpErrorHelper.showError(LoginActivity.this, result, null);
                setMode(MODE_CREATE_ACCOUNT);
                dismissProgress();
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.please_wait);

            phoneNumber = getPhoneNumber();
            driverNumber = getDriverNumber();
        }
    }

    /**
     * Sends the phone number and the field's password, plus the value from getPassword, to the
     * login call.
     */
    private class LoginTask extends AsyncTask<Void, Void, AppSettings> {
        String phoneNumber;
        String password;

        LoginTask() {
            super();
            phoneNumber = "";
            password = "";
        }

        protected AppSettings doInBackground(Void... args) {
            Credentials credentials = new Credentials();
            credentials.phoneNumber = phoneNumber;
            credentials.password = password;
            HttpApiConnection connection = new HttpApiConnection(credentials, App.getInstance()
                    .getApiUrl());
            return connection.login(getPassword());
        }

        protected void onPostExecute(AppSettings result) {
            super.onPostExecute(result);
            dismissProgress();
            // Success applies the returned settings and stores the credentials, then marks the app
            // logged in before proceedAfterLogin reads hasToken and getMode. Failure shows the
            // error and re-applies MODE_LOGIN so the user can retry.
            if ((result != null) && result.isSucceeded()) {
                Log.i("LoginActivity", "LoginTask succeed");
                Credentials credentials = new Credentials();
                credentials.phoneNumber = phoneNumber;
                credentials.password = password;
                result.applyAll();
                App.getInstance().saveCredentials(credentials);
                App.getInstance().login(result);
                proceedAfterLogin();
            } else {
                Log.e("LoginActivity", "LoginTask failed");
                HttpErrorHelper.showError(LoginActivity.this, result, null);
                setMode(MODE_LOGIN);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.please_wait);

            phoneNumber = getPhoneNumber();
            password = passwordEdit.getText().toString();
        }
    }

    /**
     * One poll asking whether the installation's call was verified; a failed answer schedules the
     * next poll 2 seconds later, forming a chain that ends on success, a null reply or the attempt
     * limit.
     */
    private class VerifyPhonePasswordTask extends AsyncTask<Void, Void, VerifyPhonePasswordResponse> {
        String phoneNumber = "";

        VerifyPhonePasswordTask() {
        }

        protected VerifyPhonePasswordResponse doInBackground(Void... args) {
            Credentials credentials = new Credentials();
            credentials.phoneNumber = phoneNumber;
            HttpApiConnection connection = new HttpApiConnection(credentials, App.getInstance()
                    .getApiUrl());
            return connection.verifyPhonePassword(App.getInstance().getInstallationId());
        }

        protected void onPostExecute(VerifyPhonePasswordResponse result) {
            super.onPostExecute(result);

            // attemptCount increments only on a non-null reply; a null reply or an exhausted
            // budget ends polling, closes the progress dialog and zeroes the count so the next
            // startVerification starts a new chain.
            if (result != null && attemptCount++ < maxAttempts) {
                if (result.isSucceeded()) {
                    Log.i("LoginActivity", "VerifyPhonePasswordTask succeed");
                    // LoginTask reads this field in its onPreExecute, which runs inside execute()
                    // right after, so it sends the verified code.
                    passwordEdit.setText(result.text);
                    new LoginTask().execute();
                } else {
                    // The Handler binds to the main looper because the activity is created on the
                    // UI thread.
                    verifyHandler.postDelayed(new Runnable() {
                        public void run() {
                            // The new task's onPreExecute calls showProgress again, keeping the
                            // shared dialog visible between polls.
                            verifyTask = new VerifyPhonePasswordTask();
                            verifyTask.execute();
                        }
                    }, 2000);
                }
            } else {
                Log.e("LoginActivity", "VerifyPhonePasswordTask failed");
                attemptCount = 0;
                dismissProgress();
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.please_wait);
            phoneNumber = getPhoneNumber();
        }
    }

    /**
     * Offers verification by phone call: confirming starts GetPhonePasswordTask and switches to
     * MODE_RETRIEVE_PASSWORD_FROM_SERVER, cancelling falls back to MODE_CREATE_ACCOUNT.
     */
    void askToCall() {
        MessageDialog dialog = new MessageDialog(LoginActivity.this,
                getString(R.string.ask_to_call), null);
        dialog.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new GetPhonePasswordTask().execute();
                setMode(MODE_RETRIEVE_PASSWORD_FROM_SERVER);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setMode(MODE_CREATE_ACCOUNT);
            }
        });
        dialog.show();
    }

    // Resets the attempt counter; starts a new polling task only when none is in progress.
    void startVerification(int maxAttempts) {
        // A count above zero and below the limit means a chain is mid-way; resetting count and
        // limit extends it instead of starting a second chain. For example, at attempt 5 of 30
        // with a new limit of 3 the chain continues from 0 towards 3.
        if ((this.attemptCount < this.maxAttempts) && (this.attemptCount != 0)) {
            attemptCount = 0;
            this.maxAttempts = maxAttempts;
        } else {
            attemptCount = 0;
            this.maxAttempts = maxAttempts;

            // Any earlier task is cancelled before a fresh chain starts, so no two chains poll at
            // once.
            if (verifyTask != null) {
                verifyTask.cancel(true);
            }

            verifyTask = new VerifyPhonePasswordTask();
            verifyTask.execute();
        }
    }

    /**
     * this.mode starts at MODE_INITIAL, so saved data is loaded only when a later mode was stored.
     * Saved MODE_LOGIN, for instance, restores the number and mode 3, then setMode locks the
     * fields.
     */
    void restoreState() {
        int mode = preferences.getInt(LOGIN_ACTIVITY_MODE, MODE_INITIAL);
        if (this.mode != mode)
            loadSavedState();

        setMode(this.mode);
    }

    /**
     * Widgets are looked up and wired before restoreState runs last, because setMode uses every
     * one of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set screen orientation
        if (App.getInstance().isScreenOrientationSensor())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Hotel mode runs full screen and keeps the display on.
        if (App.getInstance().hasHotelMode()) {
            int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().addFlags(flags);
        }

        screenTracker = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_login);

        // Initialize shared preferences
        preferences = getSharedPreferences("SHARED_PREFERENCES_LOGIN_ACTIVITY_QUANENOR_MOBILE_APP",
                Context.MODE_PRIVATE);

        // Phone number
        phoneNumberEdit = (EditText) findViewById(R.id.phone_number_edit_text);
        // With the prefix shown, the field starts with it and the cursor sits after it.
        phoneNumberEdit.setText(App.getInstance().isShowPhonePrefix() ? App.getInstance()
                .getPhonePrefix() : "");
        phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());
        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Typing "4" into an empty field gives "+4"; the insert fires the watcher again,
                // which then sees the '+' and stops.
                if (App.getInstance().isShowPhonePrefix() && s.length() > 0 && !(s.subSequence(0, 1)
                        .toString().equals("+"))) {
                    s.insert(0, "+");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Driver number
        driverNumberEdit = (EditText) findViewById(R.id.driver_number_edit_text);
        driverNumberContainer = findViewById(R.id.driver_number_edit_text_container);
        // With the field hidden its text stays empty, so getDriverNumber returns 0.
        if (!App.getInstance().isDriverRecommendationEnabled()) {
            driverNumberContainer.setVisibility(View.GONE);
        }

        // Password
        passwordEdit = (EditText) findViewById(R.id.password_edit_text);
        passwordContainer = findViewById(R.id.passwor_edit_text_container);

        // Ok button
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Policy acceptance is checked first. The fixed number 48500000000 then has its
                // own path: from MODE_INITIAL or MODE_CREATE_ACCOUNT it goes to MODE_REGISTER, and
                // in MODE_REGISTER it logs in directly.
                if (!acceptPolicyItem.isChecked()) {
                    new MessageDialog(LoginActivity.this, getString(R.string.policy_not_accepted), null).show();
                } else if ((mode == MODE_CREATE_ACCOUNT || mode == MODE_INITIAL) && getPhoneNumber()
                        .equals("48500000000")) {
                    setMode(MODE_REGISTER);
                } else if ((mode == MODE_REGISTER) && getPhoneNumber().equals("48500000000")) {
                    new LoginTask().execute();
                } else {
                    // These ifs are not chained with else: from MODE_INITIAL with SMS on, setMode
                    // switches to MODE_CREATE_ACCOUNT and the next if starts GetPasswordTask in
                    // the same click. Without SMS the mode stays MODE_INITIAL until the dialog is
                    // answered.
                    if (mode == MODE_INITIAL) {
                        if (App.getInstance().isSmsRegistrationEnabled()) {
                            setMode(MODE_CREATE_ACCOUNT);
                        } else {
                            askToCall();
                        }
                    }
                    if ((mode == MODE_CREATE_ACCOUNT || mode == MODE_RETRIEVE_PASSWORD_FROM_SERVER)) {
                        if (App.getInstance().isSmsRegistrationEnabled()) {
                            new GetPasswordTask().execute();
                        } else {
                            askToCall();
                        }
                    }
                    if (mode == MODE_LOGIN) {
                        new LoginTask().execute();
                    }
                }
            }
        });

        // Change phone number button
        changePhoneButton = (Button) findViewById(R.id.change_phone_number_button);
        changePhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stored credentials and the password are cleared before MODE_INITIAL unlocks the
                // number fields again.
                App.getInstance().clearCredentials();
                passwordEdit.setText(null);
                setMode(MODE_INITIAL);
            }
        });

        // Accept policy
        acceptPolicyItem = (PreferenceItem) findViewById(R.id.accept_policy_pi);
        // The policy box starts unticked each time the screen is created.
        acceptPolicyItem.setChecked(false);
        acceptPolicyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptPolicyItem.toggle();
            }
        });

        TextView acceptPolicyTV = (TextView) findViewById(R.id.accept_policy_tv);
        acceptPolicyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = App.getInstance().getPrivacyPolicyUrl();
                // An empty URL leaves the tap without effect.
                if (!url.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        });


        restoreState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenTracker.setScreenName("LoginActivity");
        screenTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Coming back from the dialer, polling is restarted or extended with the short limit for a
        // few more checks.
        if (mode == MODE_RETRIEVE_PASSWORD_FROM_SERVER) {
            startVerification(SHORT_VERIFY_ATTEMPTS);
        }
        // These modes have no editable field, so the keyboard is kept hidden.
        if (mode == MODE_RETRIEVE_PASSWORD_FROM_SERVER || mode == MODE_CREATE_ACCOUNT) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        App.getInstance().setActive(true);
    }

    @Override
    protected void onDestroy() {
        // Polling goes on while the user is in the dialer, but ends with the screen.
        verifyHandler.removeCallbacksAndMessages(null);
        // The pending task is cancelled and the dialog dismissed so neither outlives the
        // activity's window.
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Used by LoginTask in the background: the fixed number gets a constant value, any other
     * number the installation id.
     */
    public String getPassword() {
        if (getPhoneNumber().equals("48500000000")) {
            return "DEMO_PASSWORD_PLACEHOLDER";
        }
        return App.getInstance().getInstallationId();
    }

    /**
     * Sets mode directly without applying widget states; restoreState calls setMode afterwards.
     */
    void loadSavedState() {
        String phoneNumber = preferences.getString(LOGIN_ACTIVITY_PHONE_NUMBER, "");
        phoneNumberEdit.setText(phoneNumber);
        mode = preferences.getInt(LOGIN_ACTIVITY_MODE, MODE_INITIAL);
    }

    /**
     * Two separate edits, each applied asynchronously; the number saved is whatever the field
     * holds at the mode change.
     */
    void saveState() {
        preferences.edit().putString(LOGIN_ACTIVITY_PHONE_NUMBER, phoneNumberEdit.getText().toString()).apply();
        preferences.edit().putInt(LOGIN_ACTIVITY_MODE, mode).apply();
    }
}
