/*
 * Shows the cashless payment options fetched for the phone number held by App, and reloads them on
 * every resume. When no phone number is set, loadPaymentOptions shows the empty text at once.
 * Otherwise an AsyncTask shows a loading dialog and the progress bar in onPreExecute and fetches
 * in doInBackground. Back on the UI thread, it either fills the adapter or shows the empty text
 * with a failure toast.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import adapter.CashlessPaymentAdapter;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import app.dialog.LoadingDialog;
import billing.CashlessOptionsFetcher;
import billing.json.PaymentOption;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;
import java.util.List;

public class CashlessPaymentOptionsActivity extends Activity {

	private Tracker tracker;
	private LoadingDialog progressDialog;

	private ListView optionsList;
	private CashlessPaymentAdapter optionsAdapter;
	private TextView emptyView;
	private View progressBar;

	private boolean loaded = false;

	private class LoadPaymentOptionsTask extends AsyncTask<Void, Void, List<PaymentOption>> {
		/**
		 * Copied from App in onPreExecute on the UI thread, then read by doInBackground on the
		 * worker thread.
		 */
		String phoneNumber;

		@Override
		protected List<PaymentOption> doInBackground(Void... params) {
			// A null or empty number returns null, which onPostExecute handles the same way as a
			// failed fetch.
			if (phoneNumber != null && !phoneNumber.isEmpty()) {
				CashlessOptionsFetcher fetcher = new CashlessOptionsFetcher();
				return fetcher.fetchOptionsByPhone(phoneNumber);
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<PaymentOption> paymentOptions) {
			super.onPostExecute(paymentOptions);

			hideProgress();

			// A null result leaves the adapter as it was: if an earlier load filled it, those rows
			// are shown again with no toast, so 3 options from a first resume reappear after a
			// later null fetch.
			if (paymentOptions != null) {
				optionsAdapter.clear();
				optionsAdapter.addAll(paymentOptions);
			}

			// The branch tests the adapter, not the result, so on a first load both an empty list
			// from the server and a null result lead to the toast and the empty text.
			if (!optionsAdapter.isEmpty()) {
				optionsAdapter.notifyDataSetChanged();
				optionsList.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			} else {
				App.getInstance().showToast(R.string.cashless_payment_options_update_failed);
				optionsList.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgress(R.string.please_wait);

			phoneNumber = App.getInstance().getPhoneNumber();
			optionsList.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	private void hideProgress() {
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

	private void loadPaymentOptions() {

		// This check skips the task when no number is set, and it clears the adapter, which a null
		// fetch result does not do.
		if (App.getInstance().getPhoneNumber() == null || App.getInstance().getPhoneNumber().isEmpty()) {
			optionsAdapter.clear();
			optionsAdapter.notifyDataSetChanged();
			optionsList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			new LoadPaymentOptionsTask().execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.getInstance().isScreenOrientationSensor())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		tracker = App.getInstance().getAnalyticsTracker();

		setContentView(R.layout.activity_cashless_payment_options);

		{
			View topBar = findViewById(R.id.top_bar_layout);
			topBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		optionsAdapter = new CashlessPaymentAdapter(this, new ArrayList<>());

		optionsList = (ListView) findViewById(R.id.cashless_payment_options_lv);
		optionsList.setAdapter(optionsAdapter);

		progressBar = findViewById(R.id.loading_progress_bar);
		View progressIcon = findViewById(R.id.loading_progress_iv);
		progressIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotation));

		emptyView = (TextView) findViewById(R.id.empty_cashless_payment_options_tv);

		// All three stay hidden until loadPaymentOptions runs in onResume.
		optionsList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Dismisses a loading dialog that is still open when the screen is destroyed.
		hideProgress();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		tracker.setScreenName("CashlessPaymentOptionsActivity");

		tracker.send(new HitBuilders.ScreenViewBuilder()
				.build());

		App.getInstance().restartIfNoSession();

		loadPaymentOptions();
	}
}
