/*
 * Shows a notification screen for a taxi order whose details arrive as intent extras: street,
 * city, building number, date, taxi description and a term-order flag. onCreate reads the extras
 * first and closes the screen at once, before looking up any view, when the street is empty or
 * when a term order has no date. Otherwise it binds the views, and updateViews picks one of two
 * layouts: term orders show an hour cut from the date, while other orders show the taxi
 * description when there is one. The show button restarts the app at StartActivity in a fresh
 * task, and OK just closes the screen.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class OrderNotificationActivity extends Activity {
	
	/**
	 * Public and mutable; it is sent as the analytics screen name on each resume.
	 */
	public static String screenName = "OrderNotificationActivity";
	private Tracker tracker;
	
	protected TextView titleTv;
	protected TextView addressHeaderTv;
	protected TextView addressTv;
	protected TextView hourHeaderTv;
	protected TextView hourTv;
	protected TextView taxiDescriptionHeaderTv;
	protected TextView taxiDescriptionTv;
	protected Button showBtn;
	protected Button okBtn;
	
	/**
	 * These default to empty strings, so the checks in onCreate and updateViews work even when an
	 * extra is missing.
	 */
	private String city = "";
	private String street = "";
	private String buildingNumber = "";
	private String date = "";
	private String taxiDescription = "";
	private boolean termOrder = false;

	private void readExtras(Intent intent) {
		Bundle extras = getIntent().getExtras();
		// Each string falls back to an empty string when its key is absent, and the term-order
		// flag defaults to false.
		street = intent.hasExtra("PARAM_ORDER_STREET") ? extras.getString("PARAM_ORDER_STREET") : "";
		city = intent.hasExtra("PARAM_ORDER_CITY") ? extras.getString("PARAM_ORDER_CITY") : "";
		date = intent.hasExtra("PARAM_ORDER_DATE") ? extras.getString("PARAM_ORDER_DATE") : "";
		buildingNumber = intent.hasExtra("PARAM_ORDER_BUILDING_NUMBER") ? extras.getString("PARAM_ORDER_BUILDING_NUMBER") : "";
		taxiDescription = intent.hasExtra("PARAM_TAXI_DESCRIPTION") ? extras.getString("PARAM_TAXI_DESCRIPTION") : "";
		termOrder = intent.getBooleanExtra("PARAM_IS_TERM_ORDER", false);
	}

	private void updateViews() {
		if (termOrder) {
			// Takes the five characters at indices 11 through 15 of date, so date needs at least
			// 16 characters.
			String shortDate = date.substring(11, 16);
			titleTv.setText(R.string.term_order_notification_titlte);
			addressHeaderTv.setText(R.string.term_order_notification_address_header);
			// With building number 12 the text is street + " 12, " + city; with no building number
			// it is street + ", " + city.
			addressTv.setText(street+(buildingNumber.isEmpty() ? ", " : " "+buildingNumber+", ")+city);
			hourHeaderTv.setText(R.string.term_order_notification_hour_header);
			hourTv.setText(shortDate);
			hourHeaderTv.setVisibility(View.VISIBLE);
			hourTv.setVisibility(View.VISIBLE);
			taxiDescriptionHeaderTv.setVisibility(View.GONE);
			taxiDescriptionTv.setVisibility(View.GONE);
		} else {
			titleTv.setText(R.string.order_notification_titlte);
			addressHeaderTv.setText(R.string.order_notification_address_header);
			addressTv.setText(street+(buildingNumber.isEmpty() ? ", " : " "+buildingNumber+", ")+city);
			hourHeaderTv.setVisibility(View.GONE);
			hourTv.setVisibility(View.GONE);
			// The null check covers a description extra that was sent with a null value.
			if (taxiDescription!=null && !taxiDescription.isEmpty()) {
				taxiDescriptionHeaderTv.setVisibility(View.VISIBLE);
				taxiDescriptionTv.setVisibility(View.VISIBLE);
				taxiDescriptionTv.setText(taxiDescription);
			} else {
				taxiDescriptionHeaderTv.setVisibility(View.GONE);
				taxiDescriptionTv.setVisibility(View.GONE);
			}
		}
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
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_notification);	
		Intent intent = getIntent();
		readExtras(intent);
		// Returning right after finish() keeps the view lookups and updateViews from running; a
		// term order needs the date because updateViews cuts the hour from it.
		if (street.equals("") || (termOrder && date.equals(""))) {
			finish();
			return;
		}
		showBtn = (Button) super.findViewById(R.id.show_btn);
		showBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderNotificationActivity.this, StartActivity.class);
				// NEW_TASK together with CLEAR_TASK clears the existing task, this screen
				// included, before StartActivity opens.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		okBtn = (Button) super.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleTv = (TextView) super.findViewById(R.id.title_tv); 
		addressHeaderTv = (TextView) super.findViewById(R.id.address_header_tv); 
		addressTv = (TextView) super.findViewById(R.id.address_tv); 
		hourHeaderTv = (TextView) super.findViewById(R.id.hour_header_tv); 
		hourTv = (TextView) super.findViewById(R.id.hour_tv);
		taxiDescriptionHeaderTv = (TextView) super.findViewById(R.id.taxi_description_header_tv); 
		taxiDescriptionTv = (TextView) super.findViewById(R.id.taxi_description_tv);
		// Runs once in onCreate, after every view it uses has been bound.
		updateViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
