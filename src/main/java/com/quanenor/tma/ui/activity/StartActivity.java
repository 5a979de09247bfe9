/*
 * Runs the launch screen. It first asks for any missing location permission, and from API 33 also
 * the notification permission. It then logs in with a saved token or, without one, loads the app
 * configuration and opens LoginActivity. On success, LoginTask applies the returned settings,
 * loads the city catalog when App holds a token, and opens the next activity chosen by hotel mode
 * and App's mode. onResume and the permission callback can both start performLogin, so the
 * loginTask and configRequested fields stop a repeat call from sending a second request.
 */
package com.quanenor.tma.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.api.AppSettings;

import api.HttpApiConnection;
import api.HttpErrorHelper;

import app.dialog.MessageDialog;

import app.model.AppConfig;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import startup.AppConfigTask;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import task.LoadOptionsTask;

import cart.model.CatalogCity;

public class StartActivity extends Activity {

	/**
	 * Non-null from the moment a login is scheduled until its onPostExecute finishes. A resume in
	 * that window therefore starts no second login.
	 */
	LoginTask loginTask = null;
	private boolean configRequested = false;

	LinearLayout progressBar;

	/**
	 * True while the system permission dialog is outstanding. onResume skips performLogin then,
	 * and onRequestPermissionsResult starts it instead.
	 */
	private boolean permissionPending = false;
	private final int permissionRequestCode = 124;

	private Tracker tracker;

	/**
	 * Collects only the permissions not yet granted and requests them in one call under
	 * permissionRequestCode. When none are missing, the flag is cleared and the next onResume goes
	 * straight on to login.
	 */
	private void requestRequiredPermissions() {
		List<String> permissionsToRequest = new ArrayList<String>();

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
		{
			permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // TIRAMISU i wyżej
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED)
			{
				permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		if(!permissionsToRequest.isEmpty()) {
			permissionPending = true;
			String[] permissions = new String[permissionsToRequest.size()];
			permissions = permissionsToRequest.toArray(permissions);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				requestPermissions(permissions, permissionRequestCode);
			}
		}
		else {
			permissionPending = false;
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, AppSettings> {
		@Override
		protected AppSettings doInBackground(Void... params) {
			HttpApiConnection con = new HttpApiConnection(App.getInstance().getCredentials(),
					App.getInstance().getApiUrl());
			// Runs off the main thread; a null return is treated in onPostExecute as a failure.
			return con.login(App.getInstance().getInstallationId());
		}

		@Override
		protected void onPostExecute(final AppSettings response) {
			super.onPostExecute(response);
			hideProgress();
			if (response != null && response.isSucceeded()) {
				Log.i("StartActivity", "LoginTask succeed");
				response.applyAll();
				App.getInstance().login(response);
				syncThenNavigate();
			}
			else {
				Log.e("StartActivity", "LoginTask failed");
				HttpErrorHelper.showError(StartActivity.this, response,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs once the error dialog is answered. Status 2 logs the user
								// out through App; any other failure, including a null response,
								// closes the launch screen.
								if (response != null && response.status == 2) {
									App.getInstance().logout();
								}
								else {
									finish();
								}
							}
						});
			}
			// Cleared on both outcomes, so a later performLogin may schedule a new attempt.
			loginTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/// Pobiera katalog miast, zapisuje w App.getInstance() i przekierowuje.
	/// Pusta lista nie nadpisuje bieżącej – nie blokuje nawigacji.
	private void syncThenNavigate() {
		if (App.getInstance().hasToken()) {
			new LoadOptionsTask(new LoadOptionsTask.OptionsCallback() {
				@Override
				public void onOptionsLoaded(ArrayList<CatalogCity> cities) {
					if (!cities.isEmpty()) {
						App.getInstance().setCatalogCities(cities);
					}
					navigateToNextScreen(App.getInstance().getMode());
				}
			}).execute();
		}
		else {
			navigateToNextScreen(App.getInstance().getMode());
		}
	}

	// Deklaruje kolejność ekranow - tu
	private void navigateToNextScreen(int nextScreen){
		// Hotel mode wins over the passed mode. Otherwise 2 opens MainAdvancedActivity, 3 opens
		// SelectActivity and any other value opens MainActivity; for example, hotel mode off with
		// mode 3 opens SelectActivity.
		if (App.getInstance().hasHotelMode()) {
			startActivity(new Intent(this, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else if (nextScreen == 2) {
			startActivity(new Intent(this, MainAdvancedActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else if (nextScreen == 3) {
			startActivity(new Intent(this, SelectActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else {
			startActivity(new Intent(this, MainActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Removes the launch screen, so going back from the next screen does not land here again.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.getInstance().isScreenOrientationSensor()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tracker = App.getInstance().getAnalyticsTracker();

		setContentView(R.layout.activity_start);

		View progress = this.findViewById(R.id.progress_iv);
		progress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotation));

		// The view must be found before hideProgress runs and before LoginTask.onPreExecute calls
		// showProgress.
		progressBar = (LinearLayout)findViewById(R.id.progress_bar);
		hideProgress();

		// sprawdzamy wymagane zezwolenia
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			requestRequiredPermissions();
		}
		else {
			// Below API 23 permissions are granted at install, so nothing is pending and onResume
			// logs in directly.
			permissionPending = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// jesli nie nasz kod, to wywolujemy dziedziczony
		if(requestCode != permissionRequestCode){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else {
			// Starts true, so a request without location (notifications only) still lets login go
			// ahead. Only an explicit location denial blocks it; for example, POST_NOTIFICATIONS
			// denied alone leaves this true.
			boolean locationPerm = true;

			for (int i = 0; i < permissions.length; i++) {
				if(permissions[i].compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0){
					// ACCESS_FINE_LOCATION
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						locationPerm = true;
					}
					else {
						locationPerm = false;
					}
				}
			}

			if(locationPerm){
				permissionPending = false;
				performLogin();
			}
			else {
				// Without location the launch stops here: the dialog cannot be cancelled, and OK
				// closes the activity.
				MessageDialog msgDlg = new MessageDialog(this, getString(R.string.permissions_error), null);
				msgDlg.setPositiveButton(R.string.OK, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				msgDlg.setCancelable(false);
				msgDlg.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		tracker.setScreenName("StartActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder()
				.build());

		// On first launch with a request outstanding this is skipped. The later resume after the
		// dialog calls performLogin again, which the guards inside it absorb.
		if(!permissionPending){
			performLogin();
		}

		App.getInstance().setActive(true);
	}

	private void performLogin() {
		// if login with saved token, show progress bar
		if (App.getInstance().getCredentials().hasSavedToken()) {
			// The task object is created at once, before the delay, so calls made during the 800
			// ms wait also find it non-null.
			if (loginTask == null) {
				loginTask = new LoginTask();

				// add a little delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loginTask.execute();
					}
				}, 800);
			}
		}
		// The settings are asked for once: onResume after the permission answer runs this again.
		else if (!configRequested) {
			configRequested = true;
			// pobierz ustawienia i pokaż ekran logowania
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new AppConfigTask(new AppConfigTask.Listener() {
						@Override
						public void onLoaded(AppConfig config) {
							if (config == null) {
								HttpErrorHelper.showError(StartActivity.this, null, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
							} else {
								App.getInstance().setFallbackCorporate(config);
								Intent intent = new Intent(StartActivity.this, LoginActivity.class)
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						}
					}).execute();
				}
			}, 2000);
		}
	}

	private void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}
}
