/*
 * Shows and edits the signed-in user's first name, last name and email address, and offers logout
 * and account deletion behind yes/no confirmations. onCreate wires the buttons and binds the
 * views. onResume logs a screen view, checks the session and the network, then refills the fields
 * from the values held by App, so unsaved edits are replaced whenever the screen resumes. Saving
 * runs SaveProfileTask: onPreExecute shows the shared progress dialog and copies the field text,
 * doInBackground sends it through HttpApiConnection, and onPostExecute hides the dialog and either
 * stores the copied values in App or reports the error.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import api.HttpApiConnection;
import api.HttpErrorHelper;

import app.api.UpdateUserResponse;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import app.geo.GeoUtils;
import app.geo.NetworkUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyProfileActivity extends Activity {

	private Tracker tracker;
	
	private TextView phoneNumberTv;
	private EditText firstNameEt;
	private EditText lastNameEt;
	private EditText emailAddressEt;
	
    /**
     * Shared by showProgress and dismissProgress, and null whenever no dialog is open, so
     * dismissProgress can be called any number of times.
     */
    private LoadingDialog progressDialog;
    private void dismissProgress() {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }

    /**
     * Reuses a dialog that is already open, so a second call only changes its message instead of
     * stacking another dialog.
     */
    private void showProgress(int resId) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(getString(resId));
        progressDialog.show();    	
    }
	
    /**
     * Reads from App rather than from the server, so after a failed save this puts back the last
     * values that were saved successfully.
     */
    protected void fillFields() {
		firstNameEt.setText(App.getInstance().getFirstName());
		lastNameEt.setText(App.getInstance().getLastName());
		emailAddressEt.setText(App.getInstance().getEmailAddress());
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sensor orientation and the fullscreen, keep-screen-on hotel mode are App-wide settings,
		// and they are applied before the layout is set.
		if (App.getInstance().isScreenOrientationSensor()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		tracker = App.getInstance().getAnalyticsTracker();
		super.setContentView(R.layout.activity_my_profile);
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The anonymous listeners below need the Activity itself, because inside them this refers
		// to the listener.
		final Activity context = this;
		{
			View topBar = findViewById(R.id.top_bar_layout);
			topBar.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		{
			final Button saveBtn = (Button) findViewById(R.id.user_name_save_btn);

			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the email format is checked here; the names go to the server exactly as
					// typed.
					if (GeoUtils.isEmailValid(emailAddressEt.getText().toString())) {
						new SaveProfileTask().execute();
					} else {
						// The OK handler is empty because the dialog only informs the user, and
						// nothing is sent until save is tapped again.
						MessageDialog dlg = new MessageDialog(context, getString(R.string.email_address_incorrect_info), null);
						dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
						dlg.show();
					}
				}
			});
		}
		{
			final Button logoutBtn = (Button) findViewById(R.id.logout_btn);

			logoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing happens unless YES is chosen; the NO handler is empty, so that
					// choice just closes the dialog.
					MessageDialog mDialog = new MessageDialog(context, getString(R.string.are_you_sure_to_logout), null);
					mDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface lDialog,int which) {
							App.getInstance().logout();
						}
					});
					mDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					mDialog.show();
				}
			});
		}
		{
			final Button deleteBtn = (Button) findViewById(R.id.delete_btn);

			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same confirmation pattern as logout, but YES calls App.deleteLogin
					// instead.
					MessageDialog mDialog = new MessageDialog(context, getString(R.string.are_you_sure_to_delete), null);
					mDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface lDialog,int which) {
							App.getInstance().deleteLogin();
						}
					});
					mDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					mDialog.show();
				}
			});
		}
		
		// These lookups run after the listeners above are attached, which works because the
		// listeners read the fields only when clicked, after onCreate has returned.
		firstNameEt = (EditText)super.findViewById(R.id.first_name_et);
		lastNameEt = (EditText)super.findViewById(R.id.last_name_et);
		emailAddressEt = (EditText)super.findViewById(R.id.email_address_et);
		phoneNumberTv = (TextView)super.findViewById(R.id.phone_number_tv);
		// A plus sign is prepended to the stored number, so 123456789 is shown as +123456789.
		phoneNumberTv.setText("+"+App.getInstance().getCredentials().phoneNumber);
	}

	@Override
	protected void onDestroy() {
		// Closing the dialog here keeps it from outliving the activity window it was created for,
		// for example when the screen is closed while a save is still running.
		dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		tracker.setScreenName("MyProfileActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Session and network checks run on every resume, before fillFields copies App's current
		// values into the fields.
		App.getInstance().restartIfNoSession();
		NetworkUtils.ensureNetwork(this);
		fillFields();
	}
		
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it; the
	 * three strings carry the form values between these steps.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, UpdateUserResponse> {

		/**
		 * Filled in onPreExecute, because doInBackground must not read views; the same values are
		 * written to App after a successful save.
		 */
		private String firstName = "";
		private String lastName = "";
		private String email = "";

		@Override
		protected UpdateUserResponse doInBackground(Void... params) {
			HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
			return connection.updateUser(firstName, lastName, email);
		}

		@Override
		protected void onPostExecute(UpdateUserResponse res) {
			super.onPostExecute(res);
			dismissProgress();
			// A null response and an unsuccessful response both lead to the error branch.
			if (res != null && res.isSucceeded()) {
				App.getInstance().setFirstName(firstName);
				App.getInstance().setLastName(lastName);
				App.getInstance().setEmailAddress(email);
				App.getInstance().showToast(R.string.saved);
			} else {
				// Status 7 gets its own message and leaves the typed values in place; every other
				// failure, including a null response, goes to HttpErrorHelper, and then the fields
				// are reset from App.
				if (res != null && res.status == 7) {
					MessageDialog dlg = new MessageDialog(MyProfileActivity.this, getString(R.string.update_user_error_espago_clients), null);
					dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
					dlg.show();
				} else {
					HttpErrorHelper.showError(MyProfileActivity.this, res, null);
					fillFields();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.please_wait);
			// Captured on the UI thread after the dialog appears and before doInBackground starts.
			firstName = firstNameEt.getText().toString();
			lastName = lastNameEt.getText().toString();
			email= emailAddressEt.getText().toString();
		}
	}
}
