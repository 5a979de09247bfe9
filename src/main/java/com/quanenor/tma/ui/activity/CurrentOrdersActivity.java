/*
 * Shows the orders held in App's order map, sorted, and keeps them current by polling each order's
 * status on a private HandlerThread. onResume binds the payment service, refreshes the list and
 * starts one polling chain per order. Each chain posts itself again 3000 ms after every reply or
 * error for as long as the shared polling flag is true; onPause clears the flag and unbinds the
 * service. The adapter's row actions (call, cancel, map, duplicate) either start another screen or
 * post a one-shot task behind a loading dialog. Every task callback posts its work to the UI
 * thread before it touches the stored orders or the views.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import adapter.CurrentOrderAdapter;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.dialog.CallDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import model.IdRef;
import model.Order;
import app.geo.NetworkUtils;
import app.model.LongPair;
import app.order.OrderStatusTask;
import app.order.SetOrderStateTask;

import com.quanenor.tma.application.App;
import com.quanenor.tma.service.PaymentServiceClient;
import com.quanenor.tma.taxifixy.R;

import protocol.IntPacket;
import protocol.OrderStatusReply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CurrentOrdersActivity extends Activity
		implements OrderServerClient.Listener, CurrentOrderAdapter.CurrentOrderListener {

	private LoadingDialog progressDialog;

	/**
	 * Checks one order's status and, when the reply allows, dials a phone for it; order.first goes
	 * to the base task and order.second selects the corporate address.
	 */
	class GetOrderStatusAndCallTask extends OrderStatusTask {
		private LongPair order;

		public GetOrderStatusAndCallTask(LongPair order) {
			super(order.first, CurrentOrdersActivity.this, App.getInstance().getCorporateAddress(order.second));
			this.order = order;
		}

		@Override
		public void onError(final int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgress();

					MessageDialog dialog = new MessageDialog(CurrentOrdersActivity.this,
							getString(R.string.connection_error), null);
					dialog.show();
				}
			});
		}

		@Override
		public void onSuccess(final OrderStatusReply reply) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("GetOrderStatusRunnable", "GetOrderStatusAndCallTask m_status=" + reply.id);
					hideProgress();
					// Only a reply id of 1 leads to dialling; any other id shows the phone-not-set
					// toast.
					if (reply.id == 1) {
						// A driver phone from the reply's taxi takes precedence, but only when
						// calling the driver is enabled and the phone is not empty.
						if (App.getInstance().isCallToDriverEnabled() && reply.taxi != null && !reply.taxi.phone.isEmpty()) {
							App.getInstance().dialPhone(reply.taxi.phone);
						} else {
							// With more than one corporate, the user picks one in CallDialog. With
							// exactly one, its phone number is dialled.
							if (App.getInstance().getCorporates().size() > 1) {
								Dialog dialog = new CallDialog(CurrentOrdersActivity.this);
								dialog.show();
							} else {
								// A null or empty corporate phone shows a toast instead of
								// dialling.
								String number = App.getInstance().getCorporatePhone();
								if (number != null && !number.isEmpty()) {
									App.getInstance().dialPhone(number);
								} else {
									App.getInstance().showToast(R.string.corporate_phone_number_not_set);
								}
							}
						}
					} else {
						App.getInstance().showToast(R.string.corporate_phone_number_not_set);
					}
				}
			});
		}
	}

	/**
	 * Sends a state change for one order; onCancel uses it with IdRef(9).
	 */
	class SetOrderStateRunnable extends SetOrderStateTask {
		private LongPair order;

		public SetOrderStateRunnable(LongPair order, IdRef state, CorporateAddress address) {
			super(order.first, state, CurrentOrdersActivity.this, address);
			this.order = order;
		}

		@Override
		public void onError(final int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgress();

					MessageDialog dialog = new MessageDialog(CurrentOrdersActivity.this,
							getString(R.string.connection_error), null);
					dialog.show();
				}
			});
		}

		@Override
		public void onSuccess(final IntPacket result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("SetOrderStateRunnable", "SetOrderStateTask m_status=" + result.value);
					hideProgress();
					// On a value of 1 the stored order takes state, the value the base task was
					// built with, so the refreshed list shows the change without waiting for the
					// next poll.
					if (result.value == 1) {
						MessageDialog dialog = new MessageDialog(CurrentOrdersActivity.this,
								getString(R.string.order_was_canceled), null);
						dialog.show();

						// An order missing from the map is skipped, and the list is still
						// refreshed below.
						Order storedOrder = App.getInstance().getOrders().get(order);
						if (storedOrder != null) {
							storedOrder.state = state;
						}
					} else {
						MessageDialog dialog = new MessageDialog(CurrentOrdersActivity.this,
								getString(R.string.order_was_not_canceled), null);
						dialog.show();
					}
					refreshOrdersList();
				}
			});
		}
	}

	/**
	 * Created in onCreate by startWorker; every status, poll and state task is posted here and
	 * runs one at a time, in posting order.
	 */
	private Handler workerHandler = null;
	private HandlerThread workerThread = null;

	private void startWorker() {
		workerThread = new HandlerThread("CurrentOrdersActivity", Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	/**
	 * quit drops tasks still queued, including delayed poll tasks; a task already running is not
	 * interrupted.
	 */
	private void stopWorker() {
		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		workerThread = null;
	}

	private void hideProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Shows the dialog before posting; the task's callbacks dismiss it on success and on error.
	 */
	private void checkOrderStatus(LongPair order) {
		showProgress(R.string.please_wait);

		workerHandler.post(new GetOrderStatusAndCallTask(order));
	}

	private void setOrderState(LongPair order, IdRef state) {
		showProgress(R.string.please_wait);

		CorporateAddress address = App.getInstance().getCorporateAddress(order.second);

		workerHandler.post(new SetOrderStateRunnable(order, state, address));
	}

	private void showProgress(int resId) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setMessage(getString(resId));
		progressDialog.show();
	}

	/**
	 * One link of a polling chain: each reply or error posts a new task for the same order after
	 * 3000 ms, as long as polling is still true when the callback runs on the UI thread.
	 */
	class OrderStatusPollTask extends OrderStatusTask {
		private LongPair order;

		public OrderStatusPollTask(LongPair order) {
			super(order.first, CurrentOrdersActivity.this, App.getInstance().getCorporateAddress(order.second));
			this.order = order;
		}

		@Override
		public void onError(final int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On error the order is retried with the same 3000 ms delay, so an order whose
					// request keeps failing keeps being retried while the screen is resumed.
					if (polling) {
						workerHandler.postDelayed(new OrderStatusPollTask(order), 3000);
					}
				}
			});
		}

		@Override
		public void onSuccess(final OrderStatusReply reply) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("GetOrderStatusRunnable", "GetOrderStatusTask m_status=" + reply.id);
					// A reply id of 1 copies reply.end into pickupDate and takes reply.ref as the
					// state when its id differs; the list is refreshed each time, because
					// pickupDate is always rewritten.
					if (reply.id == 1) {
						Order storedOrder = App.getInstance().getOrders().get(order);
						if (storedOrder != null) {
							storedOrder.pickupDate = reply.end;
							if (storedOrder.state.id != reply.ref.id) {
								storedOrder.state = reply.ref;
							}
						}
						refreshOrdersList();
					} else if (reply.id == 2) {
						Order storedOrder = App.getInstance().getOrders().get(order);

						IdRef refState = new IdRef(10);

						if (storedOrder != null) {
							if (storedOrder.state.id != refState.id) {
								storedOrder.state = refState;
								refreshOrdersList();
							}
						}
					}

					// keep polling while the screen is in the foreground
					if (polling) {
						workerHandler.postDelayed(new OrderStatusPollTask(order), 3000);
					}
				}
			});
		}
	}

	/**
	 * Written and read only on the UI thread (onResume, onPause and the runOnUiThread blocks), so
	 * no synchronisation is used.
	 */
	private boolean polling = false;

	private PaymentServiceClient paymentService = null;

	private ListView ordersList;
	private ArrayAdapter<Order> ordersAdapter;
	private TextView emptyView;

	private Tracker tracker;

	/**
	 * Starts one chain for each key in the order map at this moment; orders added later get no
	 * chain until the next resume.
	 */
	private void startStatusPolling() {
		polling = true;

		for (LongPair order : App.getInstance().getOrders().keySet()) {
			workerHandler.post(new OrderStatusPollTask(order));
		}
	}

	private void stopStatusPolling() {
		polling = false;
	}

	/**
	 * Active orders come first, then non-cancelled ones, then the newest. Equal dates compare as
	 * equal.
	 */
	public static class OrderComparator implements Comparator<Order> {
		@Override
		public int compare(Order lhs, Order rhs) {
			// Finished orders sort after unfinished ones before cancellation is checked, so an
			// unfinished cancelled order still comes before any finished one.
			if (lhs.isFinished() && !rhs.isFinished()) {
				return 1;
			}
			if (!lhs.isFinished() && rhs.isFinished()) {
				return -1;
			}

			if (lhs.isCancelled() && !rhs.isCancelled()) {
				return 1;
			}
			if (!lhs.isCancelled() && rhs.isCancelled()) {
				return -1;
			}

			// Later pickup dates come first: pickups at 10:00 and 12:00 sort as 12:00, then 10:00.
			// A null pickupDate on either order throws here.
			return rhs.pickupDate.compareTo(lhs.pickupDate);
		}
	}

	/**
	 * Rebuilds the adapter from the order map on every call; null values are skipped, and an empty
	 * map or a map holding only nulls shows the empty text.
	 */
	private void refreshOrdersList() {
		ArrayList<Order> orders = new ArrayList<Order>();

		if (App.getInstance().getOrders().values().size() == 0) {
			ordersList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}

		for (Order order : App.getInstance().getOrders().values()) {
			if (order != null) {
				orders.add(order);
			}
		}

		if (orders.isEmpty()) {
			ordersList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}

		Collections.sort(orders, new OrderComparator());

		// Clearing first replaces the rows, so repeated refreshes from polling do not duplicate
		// them.
		ordersAdapter.clear();

		for (Order order : orders)
			ordersAdapter.add(order);

		ordersAdapter.notifyDataSetChanged();

		ordersList.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
	}

	@Override
	public void onActualizationRequired() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().showActualizationDialog(CurrentOrdersActivity.this);
			}
		});
	}

	@Override
	public void onNoActualizationRequired() {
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

		setContentView(R.layout.activity_current_orders);

		startWorker();

		paymentService = new PaymentServiceClient(this, null, "CurrentOrdersActivity");

		{
			View topBar = findViewById(R.id.top_bar_layout);
			topBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens MainAdvancedActivity unless the mode is 1 or hotel mode is on, in
					// which case it opens MainActivity; CLEAR_TOP closes the activities above that
					// screen if it is already in the task.
					startActivity(new Intent(CurrentOrdersActivity.this, App.getInstance().getMode()
							!= 1 && !App.getInstance().hasHotelMode()
							? MainAdvancedActivity.class : MainActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

					CurrentOrdersActivity.this.finish();
				}
			});
		}

		// The activity is passed as the CurrentOrderListener, so the adapter can call onCall,
		// onCancel, onMap and onDuplicate below.
		ordersAdapter = new CurrentOrderAdapter(this, this, new ArrayList<Order>());

		ordersList = (ListView) findViewById(R.id.orders_lv);
		ordersList.setAdapter(ordersAdapter);

		emptyView = (TextView) findViewById(R.id.empty_current_orders_tv);
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();

		stopWorker();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unbinds here to match the bindService call in onResume.
		paymentService.unbindService();

		stopStatusPolling();
	}

	@Override
	protected void onResume() {
		super.onResume();

		tracker.setScreenName("CurrentOrdersActivity");

		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		App.getInstance().restartIfNoSession();

		// Bound here and unbound in onPause, so the binding lasts only while the screen is
		// resumed.
		paymentService.bindService();

		NetworkUtils.ensureNetwork(this);

		// Refreshing before polling shows the stored states at once; the polls then update them.
		refreshOrdersList();

		startStatusPolling();

		App.getInstance().setActive(false);
	}

	@Override
	public void onDuplicate(Order order) {
		// Mode 2 opens MainAdvancedActivity and any other mode opens NewOrderActivity; both get
		// the order's from and to places as address_from and address_to.
		if (App.getInstance().getMode() == 2)
			startActivity(new Intent(this, MainAdvancedActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("address_from", order.getFromPlace()).putExtra("address_to", order.getToPlace()));
		else
			startActivity(new Intent(this, NewOrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.putExtra("address_from", order.getFromPlace()).putExtra("address_to", order.getToPlace()));
	}

	@Override
	public void onCall(LongPair order) {
		checkOrderStatus(order);
	}

	@Override
	public void onMap(LongPair order) {
		// Passes the map key, not the Order, as the order extra.
		startActivity(new Intent(CurrentOrdersActivity.this, WatchOrderActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("order", order));
	}

	@Override
	public void onCancel(final LongPair order) {
		MessageDialog dialog = new MessageDialog(this, getString(R.string.cancel_order),
				getString(R.string.are_tou_sure_to_cancel_order));
		// Only YES sends the state change; the NO handler is empty.
		dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setOrderState(order, new IdRef(9));
			}
		});
		dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}
}
