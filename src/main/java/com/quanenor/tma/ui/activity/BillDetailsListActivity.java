/*
 * Lists the user's bills between two dates, newest first, and opens a detail dialog for a tapped
 * bill. Each resume resets the range to default dates and loads. The date buttons change only the
 * range and its labels, and the filter button loads again. Loading runs on a private
 * HandlerThread: loadBills shows a loading dialog and posts a LoadBillsTask, whose onSuccess moves
 * back to the UI thread to dismiss the dialog and fill the adapter. The worker is started in
 * onCreate, before any load can be posted, and is quit in onDestroy.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import adapter.BillDetailsAdapter;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import app.net.OrderServerClient;
import app.dialog.BillDetailsDialog;
import app.dialog.DatePickerDialog;
import app.dialog.LoadingDialog;
import model.Bill;
import app.geo.DateUtils;
import app.model.AppConfig;
import app.order.BaseBillsTask;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BillDetailsListActivity extends Activity implements OrderServerClient.Listener {
    /**
     * Puts the newest bills first; bills with the same date compare as equal.
     */
    public static class BillDateComparator implements Comparator<Bill> {
        /**
         * A null date on either bill makes compareTo throw, so every bill sorted here needs a
         * date.
         */
        @Override
        public int compare(Bill lhs, Bill rhs) {
            // Positive when lhs is earlier, which places lhs after rhs in the sorted order.
            return rhs.date.compareTo(lhs.date);
        }
    }

    class LoadBillsTask extends BaseBillsTask {
        /**
         * The activity itself is passed as the last argument, the same object that implements
         * OrderServerClient.Listener.
         */
        public LoadBillsTask(ArrayList<AppConfig> corporates, String account, Date fromDate, Date toDate) {
            super(corporates, account, fromDate, toDate, BillDetailsListActivity.this);
        }

        @Override
        public void onSuccess(final ArrayList<Bill> bills) {
            // onSuccess is called from the worker thread, and views and the adapter may only
            // be changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    Collections.sort(bills, new BillDateComparator());
                    // Clearing before adding replaces the rows, so a second load does not add to
                    // the rows of the first one.
                    billsAdapter.clear();
                    billsAdapter.addAll(bills);
                    billsAdapter.notifyDataSetChanged();

                    // An empty result shows the empty text instead of the list; both views stay
                    // hidden from onCreate until the first result arrives.
                    if (bills.isEmpty()) {
                        billsList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        billsList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private Button filterButton;
    private TextView fromDateView;

	private TextView toDateView;
	private BillDetailsAdapter billsAdapter;

	private ListView billsList;

	private TextView emptyView;

	private Tracker tracker;

	private View progressBar;

    /**
     * Both bounds are set by onResume before the first load; while a bound is null its label shows
     * "-".
     */
    private Date fromDate = null;
    private Date toDate = null;

	/**
	 * Created by startWorker in onCreate; loadBills posts onto it, so a load must not be started
	 * before onCreate has run.
	 */
	private Handler workerHandler = null;
	private HandlerThread workerThread = null;

	private LoadingDialog progressDialog;

	/**
	 * Tasks posted to the handler run one at a time, in posting order, on this background-priority
	 * thread.
	 */
	private void startWorker() {
		workerThread = new HandlerThread("BillsActivity", Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}

	/**
	 * quit discards tasks still queued; a task already running is not interrupted and can still
	 * deliver onSuccess.
	 */
	private void stopWorker() {
		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
	}

	/**
	 * Nulling the field after dismiss makes the next showProgress build a fresh dialog.
	 */
	private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
    		progressDialog = null;
        }
	}

    /**
     * Sets the time to 0, 0, 0 here and to 23, 59, 59 in setToDate, so choosing the same day for
     * both bounds covers that whole day.
     */
    private void setFromDate(Date date) {
        fromDate = DateUtils.withTime(date, 0, 0, 0);
    }

    private void setToDate(Date date) {
        toDate = DateUtils.withTime(date, 23, 59, 59);
    }

	/**
	 * When a dialog already exists it is reused and only its message changes, so repeated loads do
	 * not stack dialogs.
	 */
	private void showProgress(int resId) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
		progressDialog.setMessage(getString(resId));
        progressDialog.show();
	}


	/**
	 * Reads the corporates, the account and both bounds at call time, so the task gets the values
	 * as they are when the filter is pressed.
	 */
	private void loadBills() {
		showProgress(R.string.please_wait);

		LoadBillsTask task = new LoadBillsTask(App.getInstance().getCorporates(),
				App.getInstance().getCredentials().account, fromDate, toDate);
		workerHandler.post(task);
	}

	private void refreshDateLabels() {
        refreshFromLabel();
        refreshToLabel();
    }

    private void refreshFromLabel() {
        if (fromDate == null) {
            fromDateView.setText("-");
        } else {
            fromDateView.setText(DateUtils.format(fromDate, "yyyy-MM-dd"));
        }
    }

    private void refreshToLabel() {
        if (toDate == null) {
            toDateView.setText("-");
        } else {
            toDateView.setText(DateUtils.format(toDate, "yyyy-MM-dd"));
        }
	}

	/**
	 * Posts to the UI thread so the dialog is shown there, whichever thread calls this.
	 */
	@Override
	public void onActualizationRequired() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getInstance().showActualizationDialog(BillDetailsListActivity.this);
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

		startWorker();

		setContentView(R.layout.activity_bill_details_list);

		{
			// Tapping anywhere on the top bar closes this screen.
			View topBar = findViewById(R.id.top_bar_layout);
			topBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		billsAdapter = new BillDetailsAdapter(this, new ArrayList<Bill>());

        fromDateView = (TextView) findViewById(R.id.from_date_tv);
        View fromDateButton = findViewById(R.id.from_date);
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker on the current bound; choosing a date only updates that bound
                // and its label, and the list reloads only when the filter button is pressed.
                DatePickerDialog dialog = new DatePickerDialog(BillDetailsListActivity.this,
                        fromDate, getString(R.string.from_date));
                dialog.setListener(new DatePickerDialog.DateListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        setFromDate(date);
                        refreshFromLabel();
                    }
                });

                dialog.show();
            }
        });

        toDateView = (TextView) findViewById(R.id.to_date_tv);
        View toDateButton = findViewById(R.id.to_date);
        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dialog = new DatePickerDialog(BillDetailsListActivity.this,
                		BillDetailsListActivity.this.toDate, getString(R.string.to_date));
                dialog.setListener(new DatePickerDialog.DateListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        setToDate(date);
                        refreshToLabel();
                    }
                });

                dialog.show();
            }
        });

        filterButton = (Button) findViewById(R.id.filter_btn);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadBills();
			}
		});

		billsList = (ListView) findViewById(R.id.bills_lv);
		billsList.setAdapter(billsAdapter);
		billsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// position indexes the adapter's sorted rows, so the dialog gets the bill shown at
				// the tapped row.
				Bill bill = billsAdapter.getItem(position);
				Dialog dialog = new BillDetailsDialog(BillDetailsListActivity.this, bill);
				dialog.show();
			}
		});

		progressBar = findViewById(R.id.loading_progress_bar);
		View progressIcon = findViewById(R.id.loading_progress_iv);
		progressIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotation));

		emptyView = (TextView) findViewById(R.id.empty_bills_tv);

		// All three start hidden; the list or the empty text appears once the first load returns.
		billsList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the loading dialog while the activity's window still exists, then quits the
		// worker after the base teardown.
		hideProgress();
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

		tracker.setScreenName("BillsActivity");

		tracker.send(new HitBuilders.ScreenViewBuilder()
				.build());

		App.getInstance().restartIfNoSession();

        // Each resume resets both bounds to the defaults and reloads, so dates picked before
        // leaving the screen are not kept.
        setFromDate(DateUtils.getDefaultFromDate());
        setToDate(DateUtils.getDefaultToDate());

        refreshDateLabels();

		loadBills();
	}
}
