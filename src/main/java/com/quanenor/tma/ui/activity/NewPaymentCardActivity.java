/*
 * Collects the card number, the expiry month and year, and the CVV, plus an agreement item that
 * starts checked, and adds the card in two chained background steps. The save button copies the
 * form into the single cardForm, which takes the cardholder name from App, and starts
 * CardSubmitTask only when validation passes. CardSubmitTask opens the progress dialog and asks
 * CardTokenClient for a token. If a token comes back, it starts CardConfirmTask and leaves the
 * dialog open, so one dialog spans both steps. CardConfirmTask sends the token id through
 * HttpApiConnection and closes the dialog whatever the outcome.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import api.HttpApiConnection;
import api.HttpErrorHelper;

import app.api.ApiResult;

import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.PreferenceItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import payment.token.CardTokenClient;
import payment.token.request.CardRequest;
import payment.token.request.CardToken;
import payment.token.result.CardTokenResult;

/**
 * Screen for adding a payment card: submits the form through CardTokenClient, then registers the
 * returned token with the API, possibly via a 3-D Secure redirect.
 */
public class NewPaymentCardActivity extends Activity {

	private Tracker tracker;
	
	protected EditText cardNumberEt;	
	protected EditText cardMonthEt;	
	protected EditText cardYearEt;	
	protected EditText cardCvvEt;
	protected PreferenceItem acceptPolicyPi;
	
	/**
	 * One instance is reused for every save attempt: fillCardForm overwrites all its fields each
	 * time, and this same object is handed to CardSubmitTask.
	 */
	protected CardRequest cardForm = new CardRequest();
	
	/**
	 * Opened by CardSubmitTask and closed by whichever task ends the flow: CardSubmitTask when no
	 * token comes back, CardConfirmTask in every other case.
	 */
	private LoadingDialog progressDialog = null;
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showProgress(int resId) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setMessage(getString(resId));
		progressDialog.show();
	}

	/**
	 * Must run before validate(), which reads these fields; the first and last name come from
	 * App's profile, not from this form.
	 */
	protected void fillCardForm() {	
		cardForm.number = cardNumberEt.getText().toString();
		cardForm.month = cardMonthEt.getText().toString();
		cardForm.year = cardYearEt.getText().toString();
		cardForm.verificationValue = cardCvvEt.getText().toString();
		cardForm.firstName = App.getInstance().getFirstName();
		cardForm.lastName = App.getInstance().getLastName();
		cardForm.policyAccepted = acceptPolicyPi.isChecked();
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
		super.setContentView(R.layout.activity_new_payment_card);		
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
		cardNumberEt = (EditText) findViewById(R.id.card_number_et);
		cardMonthEt = (EditText) findViewById(R.id.card_month_et);
		cardYearEt = (EditText) findViewById(R.id.card_year_et);
		cardCvvEt = (EditText) findViewById(R.id.card_cvv_et);
		acceptPolicyPi = (PreferenceItem) findViewById(R.id.accept_pi);
		// The agreement starts checked, each tap flips it, and fillCardForm copies its state into
		// policyAccepted.
		acceptPolicyPi.setChecked(true);
		acceptPolicyPi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptPolicyPi.toggle();
			}
		});
		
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
			Button saveCardBtn = (Button) findViewById(R.id.save_card_btn);
			saveCardBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fillCardForm();
					// 0 when the form is complete, otherwise the id of the error message
					int errorMessageId = cardForm.validate();					
					if (errorMessageId == 0) {
						// A new task is created for each attempt, because an AsyncTask instance
						// can be executed only once.
						new CardSubmitTask(cardForm).execute();
					} else {
						// No buttons are set on this dialog; it shows the message that validate()
						// chose.
						MessageDialog mDialog = new MessageDialog(NewPaymentCardActivity.this, getString(errorMessageId), null);
						mDialog.show();											
					}
				}
			});
		}		
		{
			TextView acceptTv = (TextView) findViewById(R.id.accept_policy_tv);
			acceptTv.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = App.getInstance().getPrivacyPolicyUrl();
					// An empty URL means there is nothing to open, so the tap is ignored.
					if (!url.isEmpty()) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.setScreenName("NewPaymentCardActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Only a screen view is logged and the session checked here; the typed card fields are
		// left untouched on resume.
		App.getInstance().restartIfNoSession();
	}
	
	protected class CardSubmitTask extends AsyncTask<Void, Void, CardTokenResult> {
		/**
		 * This is the activity's own cardForm object, passed in by the save button.
		 */
		CardRequest cardForm;

		public CardSubmitTask(CardRequest cardForm) {
			this.cardForm = cardForm;
		}

		@Override
		protected CardTokenResult doInBackground(Void... params) {
			// The gateway URL and both keys are read from App each time the task runs.
			CardTokenClient tokenClient = new CardTokenClient(App.getInstance().getCardGatewayUrl(),
					App.getInstance().getCardGatewayPublicKey(), App.getInstance().getCardGatewayPrivateKey());
			return tokenClient.createCard(cardForm);
		}

		@Override
		protected void onPostExecute(CardTokenResult res) {
			super.onPostExecute(res);
			// A null result and a missing token both end with the same generic error; on success
			// the progress dialog stays open while CardConfirmTask runs.
			if (res != null && res.token != null) {
				new CardConfirmTask(res.token).execute();
			} else {
				dismissProgress();
				MessageDialog mDialog = new MessageDialog(NewPaymentCardActivity.this, getString(R.string.credit_card_adding_error), null);
				mDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				mDialog.show();				
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.please_wait);
		}
	}

	protected class CardConfirmTask extends AsyncTask<Void, Void, ApiResult> {
		private CardToken cardData;

		public CardConfirmTask(CardToken data) {
			cardData = data;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
			// Only the token id is sent to the API.
			return connection.addEspagoClient3dSecure(cardData.id);
		}

		@Override
		protected void onPostExecute(final ApiResult res) {
			super.onPostExecute(res);
			
			if (res != null && res.isSucceeded()) {				
				dismissProgress();
				// The cards count is updated before either dialog so it holds even if the
				// user leaves without tapping OK.
				App.getInstance().setCardsCount(res.count);
				// A non-null label is used as a URL: after OK the screen closes and a browser
				// opens it. With no label the card is reported as added, and OK just closes the
				// screen.
				if (res.label != null) {
					MessageDialog mDialog = new MessageDialog(NewPaymentCardActivity.this, getString(R.string.credit_card_3d_secure_redirect), null);
					mDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// finish() only marks the activity to close, so the startActivity call
							// after it still launches the browser.
							finish();
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.label));
							startActivity(browserIntent);							
						}
					});
					mDialog.show();
				} else {
					MessageDialog mDialog = new MessageDialog(NewPaymentCardActivity.this, getString(R.string.credit_card_has_been_added), null);
					mDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					mDialog.show();					
				}
			} else {
				Log.e("NewPaymentCardActivity", "LoginTask failed");
				dismissProgress();
				// res may be null here, and it is passed to HttpErrorHelper unchanged.
				HttpErrorHelper.showError(NewPaymentCardActivity.this, res, null);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
