/*
 * Presents an address picker with two tabs. The search tab turns typed text into a debounced
 * autocomplete list, and the history tab lists saved addresses. Every path that picks an address
 * ends in OnAddressChangeListener.onAddressChanged: an autocomplete row, a history row, the IME
 * Done key or the my-location button. A listener must therefore be set before the user can
 * interact. Autocomplete row taps arrive as app-internal broadcasts, so the host must pair
 * registerSelectionReceiver with unregisterSelectionReceiver in its own lifecycle.
 */
package com.quanenor.tma.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapter.AutoCompleteAdapter;
import adapter.HistoryAddressAdapter;

import api.HttpApiConnection;
import api.HttpErrorHelper;

import app.api.RemoveHistoryAddressResponse;

import app.dialog.MessageDialog;

import app.geo.Coordinates;
import app.geo.LastLocationStore;

import geocoder.GeocoderClient;

import app.model.Place;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditAddressView extends LinearLayout {

	protected Context context;
	protected EditText searchEditText;

	protected AutoCompleteAdapter autocompleteAdapter;
	protected ExpandedListView autocompleteList;
	protected RelativeLayout autocompleteParent;

	protected ArrayAdapter<Place> historyAdapter;
	protected View searchView;
	protected ImageView searchIcon;
	protected ImageView historyIcon;
	protected View historyView;
	protected ImageButton clearSearchButton;
	protected ListView historyList;
	/**
	 * Receives chosen addresses; setOnAddressChangeListener keeps the previous one when handed
	 * null.
	 */
	protected OnAddressChangeListener listener;
	protected View myLocationButton;
	protected Button closeButton;

	public EditAddressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);

	}

	/**
	 * Called from the constructor after super, so the field initializers for searchLimit and
	 * pendingSearch have already run and the values assigned here stay.
	 */
	private void init(Context context) {
		this.context = context;
		// inflate view
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_edit_address, this, true);

		closeButton = (Button) findViewById(R.id.close_btn);

		// clear search button
		clearSearchButton = (ImageButton) findViewById(R.id.del_search_btn);
		clearSearchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEditText.setText(null);
			}

		});

		// my location button
		myLocationButton = findViewById(R.id.my_location_btn);
		myLocationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// find current location
				Location location = LastLocationStore.getInstance().getLastLocation();
				// A fix with latitude or longitude exactly zero is treated like no fix and only
				// shows the toast.
				if (location != null && (location.getLatitude() != 0 && location.getLongitude() != 0)) {
					new FindAddressTask().execute(new Coordinates(location.getLatitude(), location
							.getLongitude()));
				} else {
					// if not found - show a toast
					App.getInstance().showToast(
							getContext().getString(R.string.could_not_find_address));
				}
			}

		});

		// autocomplete part

		// result list
		searchLimit = App.getInstance().getAutocompleteResultsCount();
		// searchLimit comes from App and is shared by the autocomplete adapter and
		// FindAddressTask's reverse geocoding.
		autocompleteList = (ExpandedListView) findViewById(R.id.search_autocomplete_list);
		autocompleteAdapter = new AutoCompleteAdapter(context, true, searchLimit);
		autocompleteAdapter.setListView(autocompleteList);
		autocompleteAdapter.setMaxResults(1);
		autocompleteList.setAdapter(autocompleteAdapter);
		autocompleteParent = (RelativeLayout) findViewById(R.id.expanded_listview_parent);

		// search edit text
		searchEditText = (EditText) findViewById(R.id.search_act_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int length = s.length();
						clearSearchButton.setVisibility(length > 0 ? View.VISIBLE : View.INVISIBLE);

						// Searches start at three characters and are debounced. Each change
						// removes the queued AutocompleteRunnable and posts a new one 900 ms
						// later, so typing "main" quickly filters once, for "main", 900 ms after
						// the last key.
						if (length > 2) {
							myLocationButton.setVisibility(View.GONE);
							if (pendingSearch != null) {
								EditAddressView.this.removeCallbacks(pendingSearch);
							}

							pendingSearch = new AutocompleteRunnable(s.toString());
							EditAddressView.this.postDelayed(pendingSearch, 900);
						} else {
							// Below three characters any queued search is dropped and the filter
							// is reset with an empty query. The my-location button comes back.
							if (pendingSearch != null) {
								EditAddressView.this.removeCallbacks(pendingSearch);
							}
							pendingSearch = null;
							autocompleteAdapter.getFilter().filter("");
							myLocationButton.setVisibility(View.VISIBLE);
						}
					}

				});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done picks the sole result only when exactly one row is shown. Returning false
				// leaves the action unconsumed, so the default Done handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// if we have only 1 option, use it
					if (autocompleteList.getChildCount() == 1) {
						Place address = (Place) autocompleteList.getItemAtPosition(0);
						selectAddress(address);
					}
				}
				return false;
			}

		});

		// tabs
		searchView = findViewById(R.id.search);
		historyView = findViewById(R.id.history_addresses);

		searchIcon = (ImageView) findViewById(R.id.search_iv);
		searchIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTab(1);
			}

		});

		historyIcon = (ImageView) findViewById(R.id.history_addresses_iv);
		historyIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTab(2);
			}

		});

		// history adapter
		historyAdapter = new HistoryAddressAdapter(context, new ArrayList<Place>());

		// history list
		historyList = (ListView) findViewById(R.id.history_addresses_lv);
		historyList.setAdapter(historyAdapter);
		// A history tap reports the saved Place as chosen at once.
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onAddressChanged(historyAdapter.getItem(position));
			}

		});
		historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long id) {
				MessageDialog dlg = new MessageDialog(EditAddressView.this.context, context
						.getString(R.string.delete_history_address), null);
				dlg.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The item is read by the captured position when YES is pressed. The list
						// is reloaded only after the server confirms the removal.
						new RemoveHistoryAddressTask(historyAdapter.getItem(position)).execute();
					}

				});
				dlg.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});

				dlg.show();
				// Consumed, so releasing the long press does not also select the address.
				return true;
			}
		});

		// When rendered in the layout editor, no history loading, layout listener or tab setup
		// runs.
		if (!isInEditMode()) {
			loadHistoryAddresses();

			// limit the list height to the height of its parent
			adjustListHeight();

			// show the search tab
			showTab(1);
		}

	}

	/**
	 * Waits for the first global layout, when the parent's measured height is known, then caps the
	 * autocomplete list to it. The listener removes itself so this runs once.
	 */
	private void adjustListHeight() {
		if (autocompleteParent == null) {
			return;
		}

		autocompleteParent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (autocompleteList != null) {
							autocompleteParent.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							autocompleteList.setMaxHeight(autocompleteParent.getMeasuredHeight());
							autocompleteList.invalidate();
						}
					}
				});
	}

	/**
	 * 1 shows the search tab and any other value shows history. The icons swap between enabled and
	 * disabled drawables to mark the active tab.
	 */
	private void showTab(int tab) {
		if (tab == 1) {
			searchView.setVisibility(View.VISIBLE);
			searchIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_search));
			historyView.setVisibility(View.GONE);
			historyIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_favorite_disabled));
		} else {
			searchView.setVisibility(View.GONE);
			searchIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_search_disabled));
			historyView.setVisibility(View.VISIBLE);
			historyIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_favorite));
		}
	}

	/*
	 * result listener (needed for registerReceiver / unregisterReceiver)
	 */

	private int searchLimit = 0;
	/**
	 * Queued debounced search, kept so the next text change can cancel it with removeCallbacks
	 * before it runs.
	 */
	private AutocompleteRunnable pendingSearch = null;
	/**
	 * viewType 0 copies the row's short name into the field, cursor at the end, which at three or
	 * more characters starts a new search. viewType 1 selects the row. A missing extra defaults to
	 * -1 and is ignored.
	 */
	BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int viewType = intent.getIntExtra("viewType", -1);
			int position = intent.getIntExtra("itemPosition", -1);

			if (viewType == 0) {

				if (position >= 0) {

					Place address = (Place) autocompleteList.getItemAtPosition(position);
					searchEditText.setText(address.getShortName());
					searchEditText.setSelection(address.getShortName().length());
				}
			} else if (viewType == 1) {
				if (position >= 0) {
					Place address = (Place) autocompleteList.getItemAtPosition(position);
					selectAddress(address);
				}
			}
		}
	};

	public void unregisterSelectionReceiver() {
		context.unregisterReceiver(selectionReceiver);
	}

	public void registerSelectionReceiver() {
		// RECEIVER_NOT_EXPORTED stops other apps from delivering this action. Calls must be
		// balanced, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		ContextCompat.registerReceiver(context, selectionReceiver, new IntentFilter(
				"broadcast.place_auto_complete_adapter_item_selected"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public void selectAddress(Place address) {
		if (address != null) {
			listener.onAddressChanged(address);
		}
	}

	/**
	 * Clears the adapter, then adds App's history sorted by type, highest first. A null list
	 * leaves the history empty.
	 */
	protected void loadHistoryAddresses() {
		historyAdapter.clear();

		ArrayList<Place> addresses = App.getInstance().getHistoryAddresses();
		if (addresses != null) {
			Collections.sort(addresses, new AddressComparator());
			for (Place address : addresses) {
				historyAdapter.add(address);
			}
		}

		historyAdapter.notifyDataSetChanged();
	}

	private class FindAddressTask extends AsyncTask<Coordinates, Void, Place> {

		private Place fallbackAddress = null;

		public FindAddressTask() {
		}

		@Override
		protected Place doInBackground(Coordinates... params) {
			// Returns the first reverse-geocoding result that has a location, or null when there
			// is none or no coordinates were passed.
			if (params.length > 0) {
				GeocoderClient apiConnection = new GeocoderClient(searchLimit);
				Coordinates latLng = params[0];
				List<Place> results = apiConnection.reverseGeocode(latLng.latitude, latLng.longitude);
				if (results.size() > 0) {
					for (Place result : results) {
						if (result.hasLocation()) {
							return result;
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Place address) {
			// Runs on the UI thread. A null result uses fallbackAddress when one is set, otherwise
			// shows the could-not-find toast.
			if (address != null) {
				listener.onAddressChanged(address);
			} else {
				if (fallbackAddress != null) {
					listener.onAddressChanged(fallbackAddress);
				} else {
					App.getInstance().showToast(
							getContext().getString(R.string.could_not_find_address));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			App.getInstance().showToast(getContext().getString(R.string.address_loading));
		}
	}

	/*
	 * Async task
	 */
	private class RemoveHistoryAddressTask extends AsyncTask<Void, Void, RemoveHistoryAddressResponse> {

		private Place address;

		public RemoveHistoryAddressTask(Place address) {
			this.address = address;
		}

		@Override
		protected RemoveHistoryAddressResponse doInBackground(Void... params) {
			// create API connection
			HttpApiConnection apiConnection = new HttpApiConnection(App.getInstance()
					.getCredentials(), App.getInstance().getApiUrl());

			return apiConnection.removeHistoryAddress(address);
		}

		@Override
		protected void onPostExecute(RemoveHistoryAddressResponse rate) {
			super.onPostExecute(rate);
			// The local copy is removed only after the server reports success. A null or failed
			// response goes to HttpErrorHelper instead.
			if (rate != null && rate.isSucceeded()) {
				App.getInstance().removeHistoryAddress(address);
				App.getInstance().showToast(R.string.hisotry_address_removed);
				loadHistoryAddresses();
			} else {
				HttpErrorHelper.showError(context, rate, null);
			}
		}

	}

	public interface OnAddressChangeListener {

		public void onAddressChanged(Place address);

	}

	/*
	 * setSearchAddress()
	 */

	public void setSearchAddress(Place addres) {
		// An address without a location clears the field. For source 2 with a non-empty venue, the
		// venue is shown instead of the short name, and setting the text fires the watcher.
		if (addres != null && addres.hasLocation()) {

			String text;
			if (addres.source == 2
					&& !android.text.TextUtils.isEmpty(addres.venue)) {
				text = addres.venue;
			} else {
				text = addres.getShortName();
			}

			searchEditText.setText(text);
			searchEditText.setSelection(text.length());
		} else {
			searchEditText.setText(null);
		}
	}

	public void setOnAddressChangeListener(OnAddressChangeListener addressChangeListener) {
		if (addressChangeListener != null) {
			this.listener = addressChangeListener;
		}
	}

	public void setOnCloseButtonClickListener(OnClickListener onClickListener) {
		// Ignored until closeButton exists and a non-null listener is given, so an earlier
		// listener stays.
		if (onClickListener != null && closeButton != null) {
			closeButton.setOnClickListener(onClickListener);

		}
	}

	private class AutocompleteRunnable implements Runnable {

		private String query;

		public AutocompleteRunnable(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			autocompleteAdapter.getFilter().filter(query);
		}

	}

	/**
	 * Sorts highest type first: for types 3 and 1, compare gives 1 - 3 = -2, so type 3 precedes
	 * type 1.
	 */
	public static class AddressComparator implements Comparator<Place> {

		@Override
		public int compare(Place lhs, Place rhs) {
			// descending ordering
			return rhs.type - lhs.type;
		}

	}
}
