/*
 * Lets the user type an address, shows autocomplete suggestions from an AutoCompleteAdapter, and
 * returns the chosen Place to the caller as the "address" extra with RESULT_OK. Each text change
 * refilters the adapter. Selection broadcasts carry a view type and an item position, and either
 * put a hint's short name into the field or finish with that place. The receiver is registered in
 * onResume and unregistered in onPause, so selections are handled only while the screen is in the
 * foreground. Pressing Done returns the first suggestion when exactly one row is laid out.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapter.AutoCompleteAdapter;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.ExpandedListView;

import app.model.Place;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EnterAddressActivity extends Activity {

	private Tracker analytics;

	ImageButton clearButton;
	ExpandedListView suggestionList;
	EditText searchEditText;
	AutoCompleteAdapter suggestionAdapter;
	RelativeLayout listParent;

	/**
	 * Extras that are missing read as -1, so a broadcast without a valid view type or position
	 * does nothing. Type 0 sets the field's text, which fires the text watcher and refilters the
	 * list by that short name. Type 1 ends the screen with the place.
	 */
	BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int viewType = intent.getIntExtra("viewType", -1);
			int itemPos = intent.getIntExtra("itemPosition", -1);

			if (viewType == 0) {
				// hint selected
				if (itemPos >= 0) {
					Place place = (Place) suggestionList.getItemAtPosition(itemPos);
					searchEditText.setText(place.getShortName());
					// Moves the cursor to the end of the inserted name so typing continues after
					// it.
					searchEditText.setSelection(place.getShortName().length());
				}
			} else if (viewType == 1) {
				// address selected
				if (itemPos >= 0) {
					Place place = (Place) suggestionList.getItemAtPosition(itemPos);
					returnAddress(place);
				}
			}
		}
	};

	/**
	 * Does nothing for a place whose text is empty. setText already filters by the short name
	 * through the text watcher, and the explicit call then queues a second filter with the full
	 * toString text.
	 */
	private void showAddress(Place address) {
		if (address.toString().isEmpty()) {
			return;
		}
		searchEditText.setText(address.getShortName());
		searchEditText.setSelection(address.getShortName().length());
		suggestionAdapter.getFilter().filter(address.toString());
	}

	/**
	 * The parent has no measured height before its first layout pass, so the cap is applied from a
	 * global layout listener. The listener removes itself on the first call where the list exists,
	 * so the height is set once and not on every later layout.
	 */
	private void limitSuggestionHeight() {
		if (listParent == null) {
			return;
		}
		ViewTreeObserver vto = listParent.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (suggestionList != null) {
					// removeGlobalOnLayoutListener is the deprecated name of this call, which is
					// why the deprecation warning is suppressed above.
					listParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					suggestionList.setMaxHeight(listParent.getMeasuredHeight());
					suggestionList.invalidate();
				}
			}
		});
	}

	/**
	 * A null place is ignored and the screen stays open.
	 */
	public void returnAddress(Place address) {
		if (address != null) {
			Intent intent = new Intent().putExtra("address", address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation and hotel-mode window flags come from app settings and must be set
		// before the content view is built.
		if (App.getInstance().isScreenOrientationSensor()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		analytics = App.getInstance().getAnalyticsTracker();

		setContentView(R.layout.activity_enter_address);

		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterAddressActivity.this.finish();
			}
		});

		clearButton = (ImageButton) findViewById(R.id.del_search_btn);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText(null);
			}
		});
		suggestionList = (ExpandedListView) findViewById(R.id.search_autocomplete_list);

		int searchLimit = App.getInstance().getAutocompleteResultsCount();
		suggestionAdapter = new AutoCompleteAdapter(this, true, searchLimit);
		// The adapter is linked back to the list before the list is given the adapter.
		suggestionAdapter.setListView(suggestionList);
		suggestionAdapter.setMaxResults(1);
		suggestionList.setAdapter(suggestionAdapter);
		listParent = (RelativeLayout) findViewById(R.id.expanded_listview_parent);

		TextView titleTextView = (TextView) findViewById(R.id.title_tv);
		// The caller must set an action, because equals is called on it. "ActionAddressFrom"
		// selects the start-address title, and any other action selects the destination title.
		if (getIntent().getAction().equals("ActionAddressFrom")) {
			titleTextView.setText(R.string.begin_address);
		} else {
			titleTextView.setText(R.string.end_address);
		}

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
				int textLength = s.length();
				// With empty text the clear button is hidden and the adapter is filtered with "",
				// so what appears for an empty query is left to the adapter.
				clearButton.setVisibility((textLength > 0) ? View.VISIBLE : View.INVISIBLE);
				if (textLength > 0) {
					suggestionAdapter.getFilter().filter(s);
				} else {
					suggestionAdapter.getFilter().filter("");
				}
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Always returns false, so the keyboard's default Done handling still runs after
				// this.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// getChildCount counts row views currently laid out, not adapter items. This
					// branch therefore runs only when exactly one row is on screen, and position 0
					// is that row's place.
					if (suggestionList.getChildCount() == 1) {
						Place place = (Place) suggestionList.getItemAtPosition(0);
						returnAddress(place);
					}
				}
				return handled;
			}
		});

		Place address = getIntent().getParcelableExtra("address");
		if (address != null) {
			// The clear button is set here as well because showAddress returns early for an empty
			// place, and then the text watcher would never run.
			clearButton.setVisibility((!address.toString().isEmpty()) ? View.VISIBLE : View.INVISIBLE);
			showAddress(address);
		} else {
			clearButton.setVisibility(View.INVISIBLE);
		}

		// Must run after listParent and suggestionList are assigned; limitSuggestionHeight returns
		// early if the parent is null.
		limitSuggestionHeight();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balanced with the registration in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(selectionReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setScreenName("EnterAddressActivity");
		analytics.send(new HitBuilders.ScreenViewBuilder().build());

		App.getInstance().restartIfNoSession();

		// Selections are received only while the screen is in the foreground, and only from this
		// app.
		ContextCompat.registerReceiver(this, selectionReceiver, new IntentFilter("broadcast.place_auto_complete_adapter_item_selected"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

}
