/*
 * Edits and saves the hotel's own pickup address. Tapping the address label opens
 * SelectAddressActivity with request code 1. The place it returns, or the one confirmed in the
 * refine dialog, goes through setAddress, which updates the label and shows the refine button only
 * for places with a location. Saving stores the place through App only when it has a location;
 * otherwise a toast reports it as invalid. The preferences and comment controls are wired to their
 * dialogs but hidden in onCreate, and their values are kept only in this activity's fields.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.dialog.CommentDialog;
import app.dialog.PreferencesPickerDialog;
import app.dialog.RefineAddressDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import app.model.Place;
import app.model.ServiceOption;

import app.net.OrderServerClient;

import java.util.ArrayList;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class HotelAddressActivity extends Activity implements OrderServerClient.Listener {

	private Tracker analytics;
	/**
	 * Starts as an empty Place, so the save and address handlers have an object to check before
	 * any address is chosen.
	 */
	private Place address = new Place();
	private ArrayList<ServiceOption> preferences = new ArrayList<ServiceOption>();
	private String comment = null;
	private TextView addressView;
	private View preferencesButton;
	private TextView preferencesView;
	private View commentButton;
	private TextView commentView;
	private TextView refineButton;

	/**
	 * Needs addressView and refineButton to be found first and a non-null place; onCreate calls it
	 * only after all views are set.
	 */
	private void setAddress(Place address) {
		this.address = address;
		addressView.setText(address.toString());
		refineButton.setVisibility(this.address.hasLocation() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds the selected option to the list it receives, so that list is changed, not copied.
	 */
	private void setPreferences(ArrayList<ServiceOption> preferences) {
		this.preferences = preferences;

		ServiceOption tariffOption = App.getInstance().getSelectedOption();
		if (tariffOption != null) {
			// The tariff option is appended whenever App has one selected, whether or not the list
			// already contains it.
			this.preferences.add(tariffOption);
		}

		updatePreferencesText();
	}

	/**
	 * Joins the labels of options whose selected flag is false, separated by ", ". For example,
	 * [A, B, C] with only B selected gives "A, C".
	 */
	private void updatePreferencesText() {
		String text = "";
		for (int i = 0; i < preferences.size(); i++) {
			if (!preferences.get(i).selected) {
				text += preferences.get(i).label;
				if (i < preferences.size() - 1) {
					text += ", ";
				}
			}
		}
		preferencesView.setText(text);
	}

	@Override
	public void onActualizationRequired() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().showActualizationDialog(HotelAddressActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK is handled, so a cancelled pick keeps the current
		// address.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				setAddress(data.getParcelableExtra("address"));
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

		analytics = App.getInstance().getAnalyticsTracker();

		setContentView(R.layout.activity_hotel_address);
		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HotelAddressActivity.this.finish();
			}
		});

		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Places without a location are never saved; the user only sees the
				// invalid-address toast.
				if (address.hasLocation()) {
					App.getInstance().saveHotelAddress(address);
					App.getInstance().showToast(R.string.saved);
				} else {
					App.getInstance().showToast(R.string.address_invalid);
				}
			}
		});

		addressView = (TextView) findViewById(R.id.address_from_tv);
		addressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current place is passed as the "address" extra, and request code 1 ties the
				// result to onActivityResult.
				Intent addressIntent = new Intent(HotelAddressActivity.this, SelectAddressActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction("ActionAddressFrom")
						.putExtra("address", address);
				startActivityForResult(addressIntent, 1);
			}
		});

		refineButton = (TextView) findViewById(R.id.refine_address_from_tv);
		refineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefineAddressDialog dialog = new RefineAddressDialog(HotelAddressActivity.this, address);
				dialog.setListener(new RefineAddressDialog.OnAddressConfirmListener() {
					@Override
					public void onConfirm(Place address) {
						setAddress(address);
					}
				});
				dialog.show();
			}
		});
		// Stays hidden until setAddress receives a place that has a location.
		refineButton.setVisibility(View.GONE);

		preferencesView = (TextView) findViewById(R.id.preferences_tv);
		preferencesButton = findViewById(R.id.preferences_btn);
		preferencesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferencesPickerDialog dialog = new PreferencesPickerDialog(HotelAddressActivity.this, preferences);
				dialog.setListener(new PreferencesPickerDialog.PreferencesListener() {
					@Override
					public void onPreferencesSelected(ArrayList<ServiceOption> options) {
						setPreferences(options);
					}
				});
				dialog.show();
			}
		});
		// The preferences and comment buttons are hidden, so their dialogs cannot be reached from
		// this screen in its current layout state.
		preferencesButton.setVisibility(View.GONE);

		commentView = (TextView) findViewById(R.id.comment_tv);
		commentButton = findViewById(R.id.comment_btn);
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentDialog dialog = new CommentDialog(HotelAddressActivity.this, comment);
				dialog.setListener(new CommentDialog.CommentCallback() {
					@Override
					public void onCommentEntered(String enteredText) {
						comment = enteredText;
						commentView.setText(comment);
					}
				});
				dialog.show();
			}
		});
		commentButton.setVisibility(View.GONE);

		// A previously saved hotel address, if any, replaces the empty default and decides whether
		// the refine button shows.
		Place savedHotelAddress = App.getInstance().getHotelAddress();
		if (savedHotelAddress != null) {
			setAddress(savedHotelAddress);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setScreenName("HotelAddressActivity");
		analytics.send(new HitBuilders.ScreenViewBuilder().build());

		App.getInstance().restartIfNoSession();
	}

	@Override
	public void onNoActualizationRequired() {
	}

}
