/*
 * Shows a start- or end-address screen that can return selectedAddress as the "address" extra with
 * RESULT_OK, and reflects whether the GPS provider is on. onResume binds the GPS service client,
 * registers a location listener and then syncs the GPS-off banner with the my-location control.
 * onPause unbinds the client and removes the listener, so GPS callbacks arrive only while the
 * screen is in the foreground. Provider callbacks and updateGpsState keep the banner and the
 * my-location control in opposite visibility.
 */
package com.quanenor.tma.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.tma.application.App;
import com.quanenor.tma.service.GpsServiceClient;
import com.quanenor.tma.taxifixy.R;

import app.model.Place;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class IndicateAddressActivity extends FragmentActivity {

	private Tracker analytics;
	private TextView titleView;
	private TextView streetView;
	private TextView cityView;
	private TextView indicateView;
	private TextView invalidAddressView;
	private TextView gpsDisabledView;

	private View mapBlock;
	private Button okButton;
	private Place selectedAddress;
	private View mapErrorBlock;
	private View bottomBar;
	private View myLocationView;
	private LinearLayout progressBar;

	private LocationListener locationListener = null;
	private LocationManager locationManager = null;
	private boolean locationRequested = false;
	private GpsServiceClient trackingService = null;
	private boolean trackingActive = false;

	private void initMapViews() {
	}

	/**
	 * Builds a new listener on every call, which happens on each resume, and registers it for GPS
	 * updates every 2000 ms with no minimum distance. Without fine or coarse location permission
	 * it returns before registering, although locationManager and locationListener have already
	 * been replaced. On a device without a GPS provider nothing is registered either.
	 */
	protected void startLocationUpdates() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onProviderDisabled(String provider) {
				// Turning the provider off shows the banner and hides my-location, and turning it
				// on does the reverse, matching updateGpsState.
				gpsDisabledView.setVisibility(View.VISIBLE);
				myLocationView.setVisibility(View.GONE);
			}

			@Override
			public void onProviderEnabled(String provider) {
				gpsDisabledView.setVisibility(View.GONE);
				myLocationView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLocationChanged(Location location) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
		}
	}

	/**
	 * Relies on startLocationUpdates having set locationManager in onResume, which always runs
	 * before onPause. It removes the listener from the most recent registration.
	 */
	protected void stopLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Reads the provider state once at resume, so the views are correct before any provider
	 * callback arrives; a null manager counts as disabled.
	 */
	protected void updateGpsState() {
		if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsDisabledView.setVisibility(View.VISIBLE);
			myLocationView.setVisibility(View.GONE);
		} else {
			gpsDisabledView.setVisibility(View.GONE);
			myLocationView.setVisibility(View.VISIBLE);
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

		analytics = App.getInstance().getAnalyticsTracker();
		setContentView(R.layout.activity_indicate_address);

		// Created once here and bound and unbound in onResume and onPause, so the binding lasts
		// only while the screen is in the foreground.
		trackingService = new GpsServiceClient(IndicateAddressActivity.this, null, "IndicateAddressActivity");

		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IndicateAddressActivity.this.finish();
			}
		});

		okButton = (Button) findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens while no address is selected.
				if (selectedAddress != null) {
					setResult(Activity.RESULT_OK, new Intent().putExtra("address", selectedAddress));
					finish();
				}
			}
		});

		gpsDisabledView = (TextView) findViewById(R.id.gps_disabled_tv);
		gpsDisabledView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system location settings; on return, onResume registers a listener
				// again and refreshes the banner.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		titleView = (TextView) findViewById(R.id.title_tv);
		streetView = (TextView) findViewById(R.id.street_tv);
		cityView = (TextView) findViewById(R.id.city_tv);
		indicateView = (TextView) findViewById(R.id.indicate_address_tv);
		invalidAddressView = (TextView) findViewById(R.id.invalid_address_tv);
		mapBlock = findViewById(R.id.map_block);
		mapErrorBlock = findViewById(R.id.map_error_block);
		bottomBar = findViewById(R.id.bottom_bar_layout);
		myLocationView = findViewById(R.id.my_location);
		progressBar = (LinearLayout) findViewById(R.id.find_address_progress_bar);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
		findViewById(R.id.find_address_progress_iv).startAnimation(animation);

		// The caller must set an action; "ActionAddressFrom" gives the start-address title and any
		// other action the destination title.
		if (getIntent().getAction().equals("ActionAddressFrom")) {
			titleView.setText(R.string.begin_address);
		} else {
			titleView.setText(R.string.end_address);
		}

		initMapViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleanup runs after super.onPause, in the reverse of onResume's order: unbind first, then
		// remove location updates.
		trackingService.unbindService();
		stopLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setScreenName("IndicateAddressActivity");
		analytics.send(new HitBuilders.ScreenViewBuilder().build());

		trackingService.bindService();

		App.getInstance().restartIfNoSession();

		startLocationUpdates();
		updateGpsState();
	}

}
