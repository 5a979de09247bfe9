/*
 * Shows past orders whose dates fall between two chosen days, newest pickup first. onCreate starts
 * a background HandlerThread, and loadOrders posts an OrdersLoadTask to it with the current date
 * range and the activity as its listener. The task's onSuccess moves to the UI thread, where it
 * closes the loading dialog, sorts the orders, refills the adapter and shows either the list or
 * the empty message. Each onResume resets the range to the default dates and reloads, and the
 * filter button reloads with the dates the user picked.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import adapter.HistoryOrderAdapter;

import app.dialog.DatePickerDialog;
import app.dialog.LoadingDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import app.geo.DateUtils;

import app.order.OrderQueryTask;

import app.net.OrderServerClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import model.Order;

import app.model.AppConfig;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class HistoryOrdersListActivity extends Activity implements OrderServerClient.Listener {

	private HistoryOrderAdapter ordersAdapter;
	private ListView ordersList;
	private TextView emptyView;
	private TextView fromDateView;
	private TextView toDateView;
	private Button filterButton;
	private View progressBar;
	private LoadingDialog loadingDialog;
	private Date fromDate = null;
	private Date toDate = null;
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	private Tracker analytics;

	/**
	 * Sorts by pickupDate in descending order by comparing rhs to lhs, so a pickup on the 5th
	 * comes before one on the 3rd. Both orders need a non-null pickupDate.
	 */
	public static class NewestFirstComparator implements java.util.Comparator<Order> {
		@Override
		public int compare(Order lhs, Order rhs) {
			return rhs.pickupDate.compareTo(lhs.pickupDate);
		}
	}

	/**
	 * loadOrders posts to this handler, so startWorker must run before the first load; onCreate
	 * runs it before onResume's load.
	 */
	private void startWorker() {
		handlerThread = new HandlerThread("HistoryOrdersListActivity", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * quit discards tasks still queued on the looper, while a task already running finishes.
	 */
	private void stopWorker() {
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
	}

	/**
	 * Does nothing when no dialog exists. Clearing the field makes the next showLoading build a
	 * fresh dialog.
	 */
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Stores the chosen day with its time set to 0, 0, 0, while setToDate uses 23, 59, 59. A range
	 * picked as the 3rd to the 5th then spans those three whole days.
	 */
	private void setFromDate(Date newDate) {
		fromDate = DateUtils.withTime(newDate, 0, 0, 0);
	}

	private void setToDate(Date newDate) {
		toDate = DateUtils.withTime(newDate, 23, 59, 59);
	}

	/**
	 * Reuses an open dialog and only replaces its message, so repeated loads do not stack dialogs.
	 */
	private void showLoading(int resourceId) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.setMessage(getString(resourceId));
		loadingDialog.show();
	}

	/**
	 * The query runs on the worker thread, so onSuccess switches to the UI thread before it
	 * touches views or the adapter.
	 */
	class OrdersLoadTask extends OrderQueryTask {
		public OrdersLoadTask(ArrayList<AppConfig> configs, String login, Date fromDate, Date toDate) {
			super(configs, login, fromDate, toDate, HistoryOrdersListActivity.this);
		}

		@Override
		public void onSuccess(final ArrayList<Order> orders) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();

					// Sorts the received list in place before it is copied into the adapter.
					Collections.sort(orders, new HistoryOrdersListActivity.NewestFirstComparator());

					// clear before addAll replaces the previous result instead of appending to it.
					ordersAdapter.clear();
					ordersAdapter.addAll(orders);
					ordersAdapter.notifyDataSetChanged();

					if (orders.isEmpty()) {
						ordersList.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						ordersList.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * The loading dialog stays up until onSuccess hides it. Each call builds a new task with the
	 * dates current at that moment. The worker runs tasks one at a time, so two quick taps run two
	 * loads in sequence.
	 */
	private void loadOrders() {
		showLoading(R.string.please_wait);
		OrdersLoadTask loader = new OrdersLoadTask(App.getInstance().getCorporates(), App.getInstance().getCredentials().login, fromDate, toDate);
		handler.post(loader);
	}

	private void refreshDateLabels() {
		updateFromDateLabel();
		updateToDateLabel();
	}

	private void updateFromDateLabel() {
		if (fromDate == null) {
			fromDateView.setText("-");
		} else {
			fromDateView.setText(DateUtils.format(fromDate, "yyyy-MM-dd"));
		}
	}

	private void updateToDateLabel() {
		if (toDate == null) {
			toDateView.setText("-");
		} else {
			toDateView.setText(DateUtils.format(toDate, "yyyy-MM-dd"));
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

		startWorker();

		setContentView(R.layout.activity_history_orders_list);
		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HistoryOrdersListActivity.this.finish();
			}
		});

		// Starts empty; only onSuccess fills it.
		ordersAdapter = new HistoryOrderAdapter(this, new ArrayList<Order>());

		fromDateView = (TextView) findViewById(R.id.from_date_tv);
		findViewById(R.id.from_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the stored date, and its result is normalised by setFromDate
				// before the label is redrawn.
				DatePickerDialog dialog = new DatePickerDialog(HistoryOrdersListActivity.this, fromDate, getString(R.string.from_date));
				dialog.setListener(new DatePickerDialog.DateListener() {
					@Override
					public void onDateSelected(Date date) {
						setFromDate(date);
						updateFromDateLabel();
					}
				});
				dialog.show();
			}
		});

		toDateView = (TextView) findViewById(R.id.to_date_tv);
		findViewById(R.id.to_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(HistoryOrdersListActivity.this, toDate, getString(R.string.to_date));
				dialog.setListener(new DatePickerDialog.DateListener() {
					@Override
					public void onDateSelected(Date date) {
						setToDate(date);
						updateToDateLabel();
					}
				});
				dialog.show();
			}
		});

		filterButton = (Button) findViewById(R.id.filter_btn);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOrders();
			}
		});

		ordersList = (ListView) findViewById(R.id.history_orders_lv);
		ordersList.setAdapter(ordersAdapter);

		progressBar = findViewById(R.id.loading_progress_bar);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
		findViewById(R.id.loading_progress_iv).startAnimation(animation);

		emptyView = (TextView) findViewById(R.id.empty_history_orders_tv);

		// The list, spinner and empty message all start hidden; the first onSuccess decides
		// whether the list or the empty message appears.
		ordersList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed while the window still exists; the worker thread is stopped
		// after super.onDestroy.
		hideLoading();
		super.onDestroy();
		stopWorker();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setScreenName("HistoryOrdersListActivity");
		analytics.send(new HitBuilders.ScreenViewBuilder().build());

		App.getInstance().restartIfNoSession();

		// Every resume, including a return from another screen, resets the range to the defaults
		// and reloads, which replaces dates the user picked earlier.
		setFromDate(DateUtils.getDefaultFromDate());
		setToDate(DateUtils.getDefaultToDate());
		refreshDateLabels();

		loadOrders();
	}

	@Override
	public void onNoActualizationRequired() {
	}

	@Override
	public void onActualizationRequired() {
		// Posted with runOnUiThread because the task reports from the worker thread, and dialogs
		// must be shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().showActualizationDialog(HistoryOrdersListActivity.this);
			}
		});
	}
}
