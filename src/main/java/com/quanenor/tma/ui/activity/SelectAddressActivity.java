/*
 * Lists previously used addresses from App's history, sorted by type, and returns the tapped one
 * to the caller. The manual button opens EnterAddressActivity with request code 1, passing on the
 * intent's action and current address. That screen's result is added to history and passed
 * straight back, finishing this screen. A long press confirms and runs RemoveAddressTask. On
 * server success the task removes the address from the local history and rebuilds the list through
 * loadHistory, the same method onResume calls.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import api.HttpApiConnection;
import api.HttpErrorHelper;

import adapter.HistoryAddressAdapter;

import app.api.RemoveHistoryAddressResponse;

import app.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import app.geo.NetworkUtils;

import app.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Picks an address from the addresses used before, or opens manual entry. The address is
 * returned to the caller as the "address" extra with RESULT_OK.
 */
public class SelectAddressActivity extends Activity {

	/**
	 * Declared as ArrayAdapter but holds a HistoryAddressAdapter. It is filled only through
	 * loadHistory.
	 */
	private ArrayAdapter<Place> addressAdapter;

	private Tracker tracker;

	/**
	 * Rebuilds the list from the address history on each call. A null history leaves the list
	 * empty.
	 */
	protected void loadHistory() {
		addressAdapter.clear();
		ArrayList<Place> addresses = App.getInstance().getHistoryAddresses();
		if (addresses != null) {
			// Sorts the returned list in place. AddressComparator puts higher type values first.
			Collections.sort(addresses, new AddressComparator());
			for (Place address : addresses) {
				addressAdapter.add(address);
			}
		}
		addressAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// address entered manually
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Records the entered address in history, then hands it back as the address extra and
			// closes.
			Place address = data.getParcelableExtra("address");
			App.getInstance().addHistoryAddress(address);
			setResult(RESULT_OK, new Intent().putExtra("address", address));
			finish();
		}
		
		// Request code 2 is handled the same way as code 1.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			Place address = data.getParcelableExtra("address");
			App.getInstance().addHistoryAddress(address);
			setResult(RESULT_OK, new Intent().putExtra("address", address));
			finish();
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

		setContentView(R.layout.activity_select_address);
		// The top bar closes the screen without setting a result.
		findViewById(R.id.top_bar_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button manuallyBtn = (Button) findViewById(R.id.manually_btn);
		manuallyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Manual entry opens only when NetworkUtils.ensureNetwork returns true. Any action
				// other than ActionAddressFrom is passed on as ActionAddressTo.
				if (NetworkUtils.ensureNetwork(SelectAddressActivity.this)) {
					String action = getIntent().getAction().equals("ActionAddressFrom") ? "ActionAddressFrom" : "ActionAddressTo";
					startActivityForResult(new Intent(SelectAddressActivity.this, EnterAddressActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction(action)
															.putExtra("address", (Place) getIntent().getParcelableExtra("address")), 1);
				}
			}
		});
		
		Button mapBtn = (Button) findViewById(R.id.map_btn);
		// The map option is hidden on this screen.
		mapBtn.setVisibility(View.GONE);

		addressAdapter = new HistoryAddressAdapter(this, new ArrayList<Place>());
		ListView addressLv = (ListView) findViewById(R.id.history_addresses_lv);
		addressLv.setAdapter(addressAdapter);
		addressLv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Returns the tapped history entry directly, without adding it to history again.
				SelectAddressActivity.this.setResult(RESULT_OK, new Intent().putExtra("address", addressAdapter.getItem(position)));
				SelectAddressActivity.this.finish();
			}
		});

		addressLv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				MessageDialog dialog = new MessageDialog(SelectAddressActivity.this, getString(R.string.delete_history_address), null);
				dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Place is taken from the adapter when YES is pressed, using the
						// long-pressed position.
						new RemoveAddressTask(addressAdapter.getItem(position)).execute();
					}
				});
				dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();

				// Returning true consumes the long press, so the normal item click, which would
				// return the address and finish, does not also fire.
				return true;
			}
		});

		TextView titleTv = (TextView) findViewById(R.id.title_tv);
		// The intent action picks the title: ActionAddressFrom shows the start-address title, and
		// any other action shows the end-address one.
		if (getIntent().getAction().equals("ActionAddressFrom")) {
			titleTv.setText(getString(R.string.begin_address));
		} else {
			titleTv.setText(getString(R.string.end_address));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		tracker.setScreenName("SelectAddressActivity");
		tracker.send( new HitBuilders.ScreenViewBuilder().build());

		App.getInstance().restartIfNoSession();

		// History is rebuilt from App on every resume.
		loadHistory();
	}

	public static class AddressComparator implements Comparator<Place> {
		
		@Override
		public int compare(Place lhs, Place rhs) {
			// Descending by type. Example: lhs type 2 and rhs type 1 gives 1 - 2 = -1, so the type
			// 2 place sorts first.
			return rhs.type - lhs.type;
		}
	}

	private class RemoveAddressTask extends AsyncTask<Void, Void, RemoveHistoryAddressResponse> {

		private Place address;

		public RemoveAddressTask(Place address) {
			this.address = address;
		}

		@Override
		protected RemoveHistoryAddressResponse doInBackground(Void... params) {
			return new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl()).removeHistoryAddress(address);
		}

		@Override
		protected void onPostExecute(RemoveHistoryAddressResponse result) {
			super.onPostExecute(result);

			// Local history changes only after the server confirms. On a null or failed reply the
			// list stays as it is, and the error is logged and shown by the shared helper.
			if (result != null && result.isSucceeded()) {
				App.getInstance().removeHistoryAddress(address);
				App.getInstance().showToast(R.string.hisotry_address_removed);
				SelectAddressActivity.this.loadHistory();

			} else {
				Log.e("SelectAddressActivity", "RemoveHistoryAddress failed");
				HttpErrorHelper.showError(SelectAddressActivity.this, result, null);
			}
		}
	}
}
