/*
 * Lets the user rate a finished order on car, travel time and driver, with an optional comment.
 * onCreate reads the order's address parts and ids from intent extras. It calls finish() when
 * credentials are invalid or either id is zero, then shows the address and the rating form. The
 * rate button starts RateTask with the star values and comment read at that moment. The task swaps
 * the form for a spinner, sends the rating, and then always shows the thank-you view, where the
 * only remaining button calls finish(). The show/hide helpers share the same views, and each sets
 * the whole visible state for its step.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import api.HttpApiConnection;

import app.api.AddRateResponse;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.RateStars;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class RateActivity extends Activity {
	
	private TextView addressTv;
	private TextView thanksTv;
	private EditText commentEt;
	
	private RateStars carStars;
	private RateStars travelTimeStars;
	private RateStars driverStars;
	
	private View mainContainer;
	private View progressBar;
	private View buttonsSeparator;
	private ImageView progressIv;
	
	private Button cancelBtn;
	private Button rateBtn;

	private Tracker tracker;
	
	/**
	 * Filled by readExtras. A missing extra becomes an empty string or 0.
	 */
	private String street;
	private String city;
	private String buildingNumber;
	private int orderId;
	private int corporateId;
	
	/**
	 * Each value falls back when its extra is absent: strings to an empty string, ids to 0. An id
	 * of 0 makes onCreate call finish().
	 */
	private void readExtras(Intent intent) {
		
		Bundle extras = getIntent().getExtras();

		street = intent.hasExtra("PARAM_ORDER_STREET") ? extras.getString("PARAM_ORDER_STREET") : "";
		city = intent.hasExtra("PARAM_ORDER_CITY") ? extras.getString("PARAM_ORDER_CITY") : "";
		buildingNumber = intent.hasExtra("PARAM_ORDER_BUILDING_NUMBER") ? extras.getString("PARAM_ORDER_BUILDING_NUMBER") : "";
		orderId = intent.hasExtra("PARAM_ORDER_ID") ? extras.getInt("PARAM_ORDER_ID", 0) : 0;
		corporateId = intent.hasExtra("PARAM_CORPORATE_ID") ? extras.getInt("PARAM_CORPORATE_ID", 0) : 0;
	}
	
	/**
	 * Clears the rotation as well as hiding the bar, so the animation is not left running on a
	 * hidden view.
	 */
	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
		progressIv.clearAnimation();
	}
	
	/**
	 * Builds 'street number, city', dropping empty parts. Example: 'Main', '5', 'Town' gives 'Main
	 * 5, Town'. An empty street and number give just 'Town'. A number without a street is dropped.
	 */
	private void showAddress() {
		String addressString = street; // FORMAT: Street 1, City
		if (!addressString.equals("") && !buildingNumber.equals("")) {
			addressString += " " + buildingNumber;
		}
		if (!addressString.equals("") && !city.equals("")) {
			addressString += ", " + city;
		} else if (addressString.equals("")) {
			addressString = city;
		}
		addressTv.setText(addressString);
	}
	
	private void showRateForm() {
		mainContainer.setVisibility(View.VISIBLE);
		
		hideProgress();
		thanksTv.setVisibility(View.GONE);
	}
	
	private void showProgress() {
		mainContainer.setVisibility(View.GONE);
		thanksTv.setVisibility(View.GONE);

		// A fresh animation is loaded each time because hideProgress clears the previous one.
		Animation animation = AnimationUtils.loadAnimation(RateActivity.this, R.anim.progress_rotation);
		progressIv.startAnimation(animation);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Final state: the form and the rate button are gone, and the cancel button, relabelled OK,
	 * calls finish().
	 */
	private void showThanks() {
		hideProgress();
		mainContainer.setVisibility(View.GONE);
		thanksTv.setVisibility(View.VISIBLE);
		rateBtn.setVisibility(View.GONE);
		cancelBtn.setText(getString(R.string.OK));
		buttonsSeparator.setVisibility(View.GONE);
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
		
		// Requires valid credentials and nonzero order and corporate ids, otherwise finish() is
		// requested.
		if (!App.getInstance().getCredentials().isValid()) {
			finish();
		}
		
		readExtras(getIntent());
		if (corporateId == 0 || orderId == 0) {
			finish();
		}
		
		tracker = App.getInstance().getAnalyticsTracker();
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the soft keyboard hidden on entry even though the layout has a comment field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_rate);
		
		addressTv = (TextView) findViewById(R.id.activity_rate_address_tv);
		thanksTv = (TextView) findViewById(R.id.activity_rate_thanks_tv);
		commentEt = (EditText) findViewById(R.id.activity_rate_comment_et);
		
		carStars = (RateStars) findViewById(R.id.activity_rate_rate_stars_car);
		travelTimeStars = (RateStars) findViewById(R.id.activity_rate_rate_stars_travel_time);
		driverStars = (RateStars) findViewById(R.id.activity_rate_rate_stars_driver);

		mainContainer = findViewById(R.id.activity_rate_main_container);
		progressBar = findViewById(R.id.activity_rate_progress_bar);
		progressIv = (ImageView) findViewById(R.id.activity_rate_progress_iv);
		
		cancelBtn = (Button) findViewById(R.id.activity_rate_cancel_btn);
		rateBtn = (Button) findViewById(R.id.activity_rate_rate_btn);
		buttonsSeparator = findViewById(R.id.activity_rate_buttons_separator);
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Star values and comment are read at tap time. Each tap creates and runs a new
				// task.
				new RateTask(orderId, corporateId,
						carStars.getRate(),
						travelTimeStars.getRate(),
						driverStars.getRate(),
						commentEt.getText().toString()).execute();
			}
		});
		
		showAddress();
		showRateForm();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		tracker.setScreenName("RateActivity");
		tracker.send( new HitBuilders.ScreenViewBuilder().build());
	}

	
	private class RateTask extends AsyncTask<Void, Void, AddRateResponse> {

		/**
		 * Values copied at construction, so later edits to the form do not change the request
		 * being sent.
		 */
		private int orderId;
		private int corporateId;
		
		private int carRate;
		private int travelTimeRate;
		private int driverRate;
		private String comment;
		
		public RateTask(int orderId, int corporateId, int carRate, int travelTimeRate, int driverRate, String comment) {
			this.orderId = orderId;
			this.corporateId = corporateId;
			this.carRate = carRate;
			this.travelTimeRate = travelTimeRate;
			this.driverRate = driverRate;
			this.comment = comment;
		}
		
		@Override
		protected AddRateResponse doInBackground(Void... params) {
			return new HttpApiConnection(App.getInstance().getCredentials(),
					App.getInstance().getApiUrl()).addRate(orderId, corporateId, carRate, travelTimeRate, driverRate, comment);
		}
		
		@Override
		protected void onPostExecute(AddRateResponse result) {
			super.onPostExecute(result);
			
			// even on network error user will see thank you screen
			showThanks();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the form with the spinner while the request runs.
			showProgress();
		}
	}
}
