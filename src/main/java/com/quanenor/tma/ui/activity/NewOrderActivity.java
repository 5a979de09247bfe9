/*
 * Collects the details of a taxi order on one screen, shows a live price and arrival estimate,
 * submits the order and then follows its status. Addresses, pickup date, options, comment, phone
 * and payment choice are gathered through dialogs and child screens. buildOrderRequest turns these
 * fields into an Order whenever a price check, a validation or a submission needs one. Network
 * work runs as tasks posted to a single background HandlerThread, and their callbacks switch back
 * with runOnUiThread before touching views or fields. After an accepted submission the order is
 * recorded and its status is polled every three seconds until handleOrderStatus clears orderId.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import app.api.ApiResponse;
import app.api.CardListResponse;

import billing.json.PaymentOption;

import app.dialog.CallDialog;
import app.dialog.CommentDialog;
import app.dialog.DateTimePickerDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.OrderDialog;
import app.dialog.PaymentMethodDialog;
import app.dialog.PhoneNumberDialog;
import app.dialog.PreferencesPickerDialog;
import app.dialog.RefineAddressDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.service.PaymentServiceClient;
import com.quanenor.tma.taxifixy.R;

import app.net.OrderServerClient;

import format.MoneyFormat;

import api.HttpApiConnection;

import app.model.LongPair;
import app.model.PaymentCard;
import app.model.Place;
import app.model.ServiceOption;

import model.IdRef;
import model.Order;

import protocol.IntPacket;
import protocol.OrderStatusReply;
import protocol.SimulationReply;
import protocol.StatusReply;

import app.order.OrderStatusTask;
import app.order.SetOrderStateTask;

import app.geo.DateUtils;
import app.geo.GeoUtils;
import app.geo.NetworkUtils;

import app.voucher.api.VoucherApi;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements OrderServerClient.Listener so that actualization requests can open the app's
 * actualization dialog over this screen.
 */
public class NewOrderActivity extends Activity implements OrderServerClient.Listener {
	
	/**
	 * Passed to SimulateRunnable and AddOrderRunnable; zero is sent as an empty string and any
	 * other value as its decimal text, e.g. 42 as "42". Nothing in this class changes it from 0.
	 */
	private int sessionCode = 0;
	/**
	 * Bound to workerThread's looper, so tasks posted here run one at a time, in posting order,
	 * off the UI thread. startWorker creates it in onCreate, so nothing may post to it before
	 * that.
	 */
	private Handler workerHandler = null;
	private HandlerThread workerThread = null;

	private TextView addressFromTextView;
	private TextView addressToTextView;

	private LinearLayout progressBar;
	private TextView arrivalTimeTextView;
	private TextView priceTextView;
	private TextView connectionErrorTextView;
	private TextView enterAddressTextView;
	private TextView estimatedPriceTextView;
	private LoadingDialog waitDialog;
	private OrderDialog statusDialog;


	/**
	 * Start as empty Place objects rather than null, so buildOrderRequest and the hasLocation
	 * checks can read them before the user picks anything.
	 */
	private Place fromAddress = new Place();
	private Place toAddress = new Place();
	/**
	 * Server id of the order last returned by AddOrderRunnable. 0 means no order is being
	 * followed, and both scheduleStatusPoll and OrderStatusRunnable check for it before posting
	 * another poll.
	 */
	private long orderId = 0;
	/**
	 * null means as soon as possible; buildOrderRequest then uses one Date object for both the
	 * creation and the pickup time.
	 */
	private Date pickupDate = null;
	private ArrayList<ServiceOption> selectedOptions = new ArrayList<ServiceOption>();
	private String comment = null;
	private String phoneNumber = null;
	// 0 - not selected, 1 - cash, 2 - voucher, 3 - saved card, 4 - card in taxi, 5 - cashless
	private int paymentType = 0;
	/**
	 * At most one of voucherNumber, cardNumber and cashlessAccount is non-null, matching
	 * paymentType; every payment branch below clears the other two, and buildOrderRequest copies
	 * whichever is set.
	 */
	private String voucherNumber = null;
	private String cardNumber = null;
	private PaymentOption cashlessAccount = null;

	private TextView refineAddressFromTextView;
	private TextView refineAddressToTextView;
	private TextView pickupDateTextView;

	private TextView preferencesTextView;

	private TextView paymentMethodTextView;
	private View paymentMethodButton;

	private TextView commentTextView;

	private TextView phoneNumberTextView;
	private Tracker analytics;

	/**
	 * Bound in onResume and unbound in onPause, so it is only bound while the screen is in the
	 * foreground.
	 */
	private PaymentServiceClient paymentServiceClient = null;


    /**
     * Fetches saved payment cards in the background when card payment is enabled and preselects one,
     * falling back to cash when none arrive.
     */
    private class LoadCardsTask extends AsyncTask<Void, Void, CardListResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CardListResponse doInBackground(Void... params) {
            // Runs on the AsyncTask's background thread and builds a fresh connection from the
            // app's credentials and API address for this one call.
            HttpApiConnection conn = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance()
                    .getApiUrl());
            return conn.getEspagoClients();
        }

        @Override
        protected void onPostExecute(CardListResponse extras) {
            super.onPostExecute(extras);
            // The card list has arrived, so the 5-second fallback posted in onCreate must not fire
            // later and overwrite this choice.
            if(timeoutHandler != null)
                timeoutHandler.removeCallbacks(loadCardsTimeout);
            PaymentCard card = null;
            if(extras != null && !extras.cards.isEmpty()) {

                // Prefers the card whose id equals the last saved one; if several match, the
                // loop keeps the last match.
                for(PaymentCard listedCard: extras.cards)
                    if(listedCard.id.equals(App.getInstance().getLastEspagoClientId()))
                        card = listedCard;
                // No saved card matched, so the first card is chosen and remembered. For example,
                // cards A and B with no saved id select A and store A's id for the next
                // visit.
                if(card == null) {
                    card = extras.cards.get(0);
                    App.getInstance().saveLastEspagoClientId(card.id);
                }
            }
            // A null or empty result leaves card null and lands in the cash branch.
            if(card != null) {
                paymentType = 3;
                paymentMethodTextView.setText(card.getBrand() + " " + getString(R.string.card_number_prefix) + card.lastDigits);
                cardNumber = card.id;
                voucherNumber = null;
                cashlessAccount = null;
            } else {
                paymentType = 1;
                paymentMethodTextView.setText(R.string.cash);
                voucherNumber = null;
                cardNumber = null;
                cashlessAccount = null;
            }
            // onCreate disabled the button while the cards load; re-enabling it here lets the user
            // change the preselected method.
            paymentMethodButton.setEnabled(true);
        }

    }

    private LoadCardsTask loadCardsTask = null;
    private Handler timeoutHandler = new Handler();
    /**
     * Posted with a 5000 ms delay in onCreate. When loadCardsTask is set and still pending or
     * running, it cancels the task and switches to cash. A cancelled AsyncTask does not deliver
     * onPostExecute, so this branch then decides the payment method.
     */
    private Runnable loadCardsTimeout = new Runnable() {
        @Override
        public void run() {
            if(loadCardsTask != null &&
                    (loadCardsTask.getStatus() == AsyncTask.Status.PENDING || loadCardsTask.getStatus() == AsyncTask.Status.RUNNING)) {
                loadCardsTask.cancel(true);
                paymentType = 1;
                paymentMethodTextView.setText(R.string.cash);
                cardNumber = null;
                voucherNumber = null;
                cashlessAccount = null;
                paymentMethodButton.setEnabled(true);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.getInstance().isScreenOrientationSensor()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		// Hotel mode runs full screen and keeps the display on.
		if (App.getInstance().hasHotelMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
					  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		analytics = App.getInstance().getAnalyticsTracker();
		setContentView(R.layout.activity_new_order);
		// The worker must exist before any listener or price refresh posts to workerHandler.
		startWorker();

        paymentServiceClient = new PaymentServiceClient(this, null, "NewOrderActivity");
		
		findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button orderBtn = (Button) findViewById(R.id.order_btn);
		orderBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: a missing payment method first, then field validation, then
				// connectivity. submitOrder runs only if all three pass. paymentType stays 0 while
				// cards are still loading in pickup mode.
				if(paymentType == 0) {
					showMessage(R.string.select_payment_method_warning);
					return;
				}
				if(!validateOrder()) return;
				if(!NetworkUtils.ensureNetwork(NewOrderActivity.this)) return;
				submitOrder();
			}
			
		});
		
		statusDialog = new OrderDialog(this);
		statusDialog.setOrdersListClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing CurrentOrdersActivity instead of
				// stacking a new one, and finish removes this screen.
				startActivity(new Intent(NewOrderActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		});
		statusDialog.setMapClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The order is handed over as a LongPair of orderId and the current corporate id,
				// the same key shape used for App's orders map.
				startActivity(new Intent(NewOrderActivity.this, WatchOrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("order", new LongPair(orderId, App.getInstance().getCorporateId())));
				finish();
			}
		});
		statusDialog.setDismissListener(new OrderDialog.OrderDialogListener() {
			
			@Override
			public void onDismiss() {
				// Closing the status dialog posts state 13 for whatever orderId holds at that
				// moment.
				setOrderState(new IdRef(13));
			}
			
		});
		
		addressFromTextView = (TextView) findViewById(R.id.address_from_tv);
		addressFromTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 ties the result to the pickup address in onActivityResult. The
				// current Place is passed in so the picker can start from it.
				startActivityForResult(new Intent(NewOrderActivity.this, SelectAddressActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.setAction("ActionAddressFrom")
					.putExtra("address", fromAddress),
					1);
			}
		});
		addressToTextView = (TextView) findViewById(R.id.address_to_tv);
		addressToTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2 is the destination counterpart of the pickup picker.
				startActivityForResult(new Intent(NewOrderActivity.this, SelectAddressActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.setAction("ActionAddressTo")
						.putExtra("address", toAddress),
						2);
			}
		});
		
		refineAddressFromTextView = (TextView) findViewById(R.id.refine_address_from_tv);
		refineAddressFromTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming goes through setFromAddress, so the corporate check in
				// updateAddressFields runs again for the refined Place.
				RefineAddressDialog dialog = new RefineAddressDialog(NewOrderActivity.this, fromAddress);
				dialog.setListener(new RefineAddressDialog.OnAddressConfirmListener() {
					
					@Override
					public void onConfirm(Place address) {
						setFromAddress(address);
					}
				});
				dialog.show();
			}
		});
		// Stays hidden until setFromAddress receives a Place with a location.
		refineAddressFromTextView.setVisibility(View.GONE);
		
		refineAddressToTextView = (TextView) findViewById(R.id.refine_address_to_tv);
		refineAddressToTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefineAddressDialog dialog = new RefineAddressDialog(NewOrderActivity.this, toAddress);
				dialog.setListener(new RefineAddressDialog.OnAddressConfirmListener() {
					
					@Override
					public void onConfirm(Place address) {
						setToAddress(address);
					}
				});
				dialog.show();
			}
		});
		refineAddressToTextView.setVisibility(View.GONE);
		
		
		pickupDateTextView = (TextView) findViewById(R.id.pickup_date_tv);
		findViewById(R.id.pickup_date_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 is passed when no pickup date has been chosen yet.
				DateTimePickerDialog dialog = new DateTimePickerDialog(NewOrderActivity.this, pickupDate != null ? pickupDate.getTime() : 0);
				dialog.setListener(new DateTimePickerDialog.DateTimeListener() {
					@Override
					public void onDateSelected(Date selectedDate) {
						// A null selection means as soon as possible and shows that label. Either
						// way the price is simulated again, because buildOrderRequest uses the
						// date.
						pickupDate = selectedDate;
						if(pickupDate != null)
							pickupDateTextView.setText(DateUtils.formatDayTime(NewOrderActivity.this, pickupDate));
						else
							pickupDateTextView.setText(R.string.as_soon_as_possible);
						refreshPrice();
					}
				});
				dialog.show();
			}
		});
		
		preferencesTextView = (TextView) findViewById(R.id.preferences_tv);
		findViewById(R.id.preferences_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the current list, and its listener hands back a list for
				// setOptions.
				PreferencesPickerDialog dialog = new PreferencesPickerDialog(NewOrderActivity.this, selectedOptions);
				dialog.setListener(new PreferencesPickerDialog.PreferencesListener() {
					
					@Override
					public void onPreferencesSelected(ArrayList<ServiceOption> options) {
						setOptions(options);
					}
				});
				dialog.show();
			}
		});
		
		paymentMethodTextView = (TextView) findViewById(R.id.payment_method_tv);
		paymentMethodButton = findViewById(R.id.payment_method_btn);
		paymentMethodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the current type and pickup date. Each callback below sets
				// paymentType, its label and exactly one of voucherNumber, cardNumber and
				// cashlessAccount.
				PaymentMethodDialog dialog = new PaymentMethodDialog(NewOrderActivity.this,
						paymentType, pickupDate);
				dialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
					
					@Override
					public void onCardInTaxiSelected() {
						paymentType = 4;
						paymentMethodTextView.setText(R.string.payment_by_card_in_taxi);
						voucherNumber = null;
						cardNumber = null;
						cashlessAccount = null;
						// Card in taxi is the one method that adds the selected option from App; the
						// other methods drop hidden options instead.
						addSelectedOption();
					}
					
					@Override
					public void onCashSelected() {
						paymentType = 1;
						paymentMethodTextView.setText(R.string.cash);
						voucherNumber = null;
						cardNumber = null;
						cashlessAccount = null;
						removeDisabledOptions();
					}
					
					@Override
					public void onCashlessSelected(PaymentOption cashless) {
						paymentType = 5;
						paymentMethodTextView.setText(getString(R.string.cashless) + "\n" + cashless.getDisplayName());
						voucherNumber = null;
						cardNumber = null;
						cashlessAccount = cashless;
						removeDisabledOptions();
					}

                    @Override
                    public void onCardSelected(PaymentCard card) {
                        paymentType = 3;
                        paymentMethodTextView.setText(card.getBrand() + " " + getString(R.string.card_number_prefix) + card.lastDigits);
                        cardNumber = card.id;
                        voucherNumber = null;
                        cashlessAccount = null;
                        removeDisabledOptions();
                    }

                    @Override
					public void onVoucherSelected(VoucherApi.VerificationDetails details) {
						paymentType = 2;
						// qrCodeValue is both shown, formatted, and kept as the voucher sent with
						// the order.
						paymentMethodTextView.setText(getString(R.string.voucher_account) + "\n" + details.companyName + " " + GeoUtils.formatCardNumber(details.qrCodeValue));
						voucherNumber = details.qrCodeValue;
						cardNumber = null;
						cashlessAccount = null;
						removeDisabledOptions();
					}
				});
				dialog.show();
			}
		});
		// The payment button is shown only when at least one of voucher, cashless or card payment is
		// enabled.
		if(!App.getInstance().isPaymentMethodVoucherEnabled() && !App.getInstance().isPaymentMethodCashlessEnabled() && !App.getInstance().isPaymentMethodCardEnabled()) {
			paymentMethodButton.setVisibility(View.GONE);
		}


        commentTextView = (TextView) findViewById(R.id.comment_tv);
		findViewById(R.id.comment_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentDialog dialog = new CommentDialog(NewOrderActivity.this, comment);
				dialog.setListener(new CommentDialog.CommentCallback() {
					@Override
					public void onCommentEntered(String text) {
						// The entered text replaces the comment as given, and buildOrderRequest
						// copies it into the order when it is non-null.
						comment = text;
						commentTextView.setText(comment);
					}
				});
				dialog.show();
			}
		});
		
		
		phoneNumberTextView = (TextView) findViewById(R.id.phone_number_tv);

        View phoneNumberButton = findViewById(R.id.phone_number_btn);
		phoneNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneNumberDialog dialog = new PhoneNumberDialog(NewOrderActivity.this, phoneNumber);
				dialog.setListener(new PhoneNumberDialog.PhoneNumberCallback() {
					@Override
					public void onPhoneNumberEntered(String text) {
						// The phone goes straight to AddOrderRunnable rather than through
						// buildOrderRequest; its button is visible only in hotel mode.
						phoneNumber = text;
						phoneNumberTextView.setText(phoneNumber);
					}
				});
				dialog.show();
			}
		});

		progressBar = (LinearLayout) findViewById(R.id.simulate_progress_bar);
		// The spinner animation starts once here and keeps running; refreshPrice and the simulate
		// callbacks only toggle progressBar's visibility.
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
		findViewById(R.id.simulate_progress_iv).startAnimation(rotation);
		arrivalTimeTextView = (TextView) findViewById(R.id.arrival_time_tv);
		priceTextView = (TextView) findViewById(R.id.price_tv);
		estimatedPriceTextView = (TextView) findViewById(R.id.estimated_price_tv);
		connectionErrorTextView = (TextView) findViewById(R.id.simulate_connection_error_tv);
		enterAddressTextView = (TextView) findViewById(R.id.simulate_enter_address_tv);
		// Initial label only; updatePriceLabel overwrites it after each successful price result.
		if(App.getInstance().isGuaranteedPriceEnabled()) {
			estimatedPriceTextView.setText(R.string.price_guaranteed);
		}

        // Addresses passed in by the caller prefill the form. No price is requested here; onResume
        // does that once the pickup has a location.
        Place fromPlace = getIntent().getParcelableExtra("address_from");
        if(fromPlace != null)
        	setFromAddress(fromPlace);

        Place toPlace = getIntent().getParcelableExtra("address_to");
        if(toPlace != null)
        	setToAddress(toPlace);

        // With card payment enabled, no method is selected (0) and the button stays disabled until
        // LoadCardsTask or the 5-second timeout chooses one. Otherwise cash is preset.
        if(App.getInstance().isPaymentMethodCardEnabled()) {
            paymentType = 0;
            paymentMethodButton.setEnabled(false);
            timeoutHandler.postDelayed(loadCardsTimeout, 5000);
            loadCardsTask = new LoadCardsTask();
            loadCardsTask.execute();
        } else {
            paymentType = 1;
            paymentMethodTextView.setText(R.string.cash);
        }
        // Hotel mode hides the pickup block and the payment button and shows the phone entry
        // instead.
        if(App.getInstance().hasHotelMode()) {
            findViewById(R.id.address_from_block).setVisibility(View.GONE);
            paymentMethodButton.setVisibility(View.GONE);
            phoneNumberButton.setVisibility(View.VISIBLE);
        } else {
            phoneNumberButton.setVisibility(View.GONE);
        }
    }
	
	@Override
	protected void onDestroy() {
		dismissWaitDialog();
		super.onDestroy();
		// Quits the worker's looper, so tasks still queued on workerHandler are dropped.
		stopWorker();
	}
	
	/**
	 * Dismisses and forgets the wait dialog, so a later showWaitDialog creates a fresh one.
	 */
	private void dismissWaitDialog() {
		if(waitDialog !=  null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}
	
	private void startWorker() {
		// Background priority keeps the network work from competing with the UI thread.
		workerThread = new HandlerThread("NewOrderActivity", Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}
	
	private void stopWorker() {
		if(workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		workerThread = null;
	}
	
	/**
	 * Reuses one LoadingDialog and only replaces its message.
	 */
	private void showWaitDialog(int resourceId) {
		if(waitDialog == null)
			waitDialog = new LoadingDialog(this);
		waitDialog.setMessage(getString(resourceId));
		waitDialog.show();
	}
	
	private void showMessage(int resourceId) {
		new MessageDialog(this, getString(resourceId), null).show();
	}
	
	/**
	 * updateCurrentCorporate may switch the active corporate based on the address. When the id
	 * changes, e.g. from 4 to 7, the payment choice resets to cash and card, voucher and cashless
	 * data are cleared. An unchanged id keeps the choice.
	 */
	private void updateAddressFields(Place address) {
		long previousCorporateId = App.getInstance().getCorporateId();
		App.getInstance().updateCurrentCorporate(address.toLatLng());
		if(previousCorporateId != App.getInstance().getCorporateId()) {
			paymentType = 1;
			paymentMethodTextView.setText(R.string.cash);
			cardNumber = null;
			voucherNumber = null;
			cashlessAccount = null;
		}
	}
	
	/**
	 * Builds the label from the names of non-hidden options in list order.
	 */
	private void updateOptionsText() {
		String text = "";
		for (int i = 0; i < selectedOptions.size(); i++) {
			if(selectedOptions.get(i).selected) continue; //do not show hidden options
			if (!text.isEmpty())
				text += ", ";
			text += selectedOptions.get(i).label;
		}
		preferencesTextView.setText(text);
	}
	
	private void removeDisabledOptions() {
		// Iterates over a copy so entries can be removed from selectedOptions inside the loop
		// without a ConcurrentModificationException. The price is simulated again after each
		// removal.
		for(ServiceOption option : new ArrayList<ServiceOption>(selectedOptions)) {
			if(option.selected) {
				selectedOptions.remove(option);
				refreshPrice();
			}
		}
	}
	
	private void addSelectedOption() {
		// A null option changes nothing, and contains uses ServiceOption's equality to avoid
		// adding it twice.
		ServiceOption option = App.getInstance().getSelectedOption();
		if(option != null && !selectedOptions.contains(option)) {
			selectedOptions.add(option);
			refreshPrice();
		}
	}
	
	private void setFromAddress(Place address) {
		fromAddress = address;
		addressFromTextView.setText(address.toString());
		// The pickup refine link needs a location and is never shown in hotel mode.
		refineAddressFromTextView.setVisibility(fromAddress.hasLocation() && !App.getInstance().hasHotelMode() ? View.VISIBLE : View.GONE);
		updateAddressFields(address);
	}
	
	private void setToAddress(Place address) {
		toAddress = address;
		addressToTextView.setText(address.toString());
		// The destination refine link is shown only when the Place has a location.
		refineAddressToTextView.setVisibility(toAddress.hasLocation() ? View.VISIBLE : View.GONE);
	}
	
	private void resetOrderId() {
		// Zero makes scheduleStatusPoll and OrderStatusRunnable stop posting polls.
		orderId = 0;
	}
	
	private void updatePriceLabel() {
		// The price is labelled as guaranteed when the price is always guaranteed, or when the guaranteed price is enabled
		// and both addresses are complete; otherwise it is labelled as estimated.
		if((App.getInstance().isGuaranteedPriceEnabled() && hasValidAddresses()) || App.getInstance().isAlwaysGuaranteedPrice()) {
			estimatedPriceTextView.setText(R.string.price_guaranteed);
		} else {
			estimatedPriceTextView.setText(R.string.estimated_price);
		}	
	}
	
	private void setOrderState(IdRef status) {
		// orderId is read now, on the UI thread, not when the worker runs the task.
		workerHandler.post(new SetOrderStateRunnable(orderId, status));
	}
	
	private boolean validateOrder() {
		// A non-zero result is a string resource id describing the problem, which is shown to the
		// user; 0 means the order may proceed.
		int errorResourceId = GeoUtils.validateOrder(buildOrderRequest(), App.getInstance().isDestinationRequired());
		if(errorResourceId != 0) {
			showMessage(errorResourceId);
			return false;
		}
		return true;
	}
	
	private void setOptions(ArrayList<ServiceOption> options) {
		// The picker's list becomes the selection. If card in taxi (4) is active, the selected option
		// is appended again so that payment method keeps its option.
		selectedOptions = options;
		if(paymentType == 4) {
			ServiceOption creditOption = App.getInstance().getSelectedOption();
			if(creditOption != null)
				selectedOptions.add(creditOption);
		}
		updateOptionsText();
		refreshPrice();
	}
	
	/**
	 * Only a pickup with coordinates can be simulated. The price area becomes a spinner while
	 * SimulateRunnable runs on the worker, and its callbacks restore the views. Without a
	 * location, only the enter-address hint is shown.
	 */
	private void refreshPrice() {
		Order request = buildOrderRequest();
		Place fromPlace = request.getFromPlace();
		if(fromPlace.hasLocation()) {
			progressBar.setVisibility(View.VISIBLE);
			arrivalTimeTextView.setVisibility(View.GONE);
			priceTextView.setVisibility(View.GONE);
			estimatedPriceTextView.setVisibility(View.GONE);
			connectionErrorTextView.setVisibility(View.GONE);
			enterAddressTextView.setVisibility(View.GONE);
			workerHandler.post(new SimulateRunnable(request));
		} else {
			enterAddressTextView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onActualizationRequired() {
		// The dialog is shown through runOnUiThread, so this listener works whatever thread calls
		// it.
		runOnUiThread(new Runnable() {
			
			
			@Override
			public void run() {
				App.getInstance().showActualizationDialog(NewOrderActivity.this);
			}
		});
	}

	@Override
	public void onNoActualizationRequired() {
	}
	
	/**
	 * Queues one poll 3 seconds later, and only for a known order; OrderStatusRunnable keeps the
	 * cycle going afterwards.
	 */
	private void scheduleStatusPoll() {
		if(orderId != 0) {
			workerHandler.postDelayed(new OrderStatusRunnable(orderId), 3000);
		}
	}
	
	private void scheduleOrderCancel(long orderId) {
		workerHandler.post(new CancelOrderRunnable(orderId));
	}

	/**
	 * Statuses 1, 6 and 16 stop following the order, and 13 and 7 to 10 also post a cancel for it.
	 * The cancel must be scheduled before resetOrderId, which zeroes the id it reads. Any other
	 * status leaves orderId set, so polling continues. The dialog is updated in every case.
	 */
	private void handleOrderStatus(IdRef status) {
		//should we poll status again?
		switch (status.id) {
		case 1:
			resetOrderId();
			break;
		case 6:
			resetOrderId();
			break;
		case 13:
			scheduleOrderCancel(orderId);
			resetOrderId();
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			scheduleOrderCancel(orderId);
			resetOrderId();
			break;
		case 16:
			resetOrderId();
			break;
		default:
			break;
		}
		//update order dialog status
		statusDialog.updateState(status);
	}

	/**
	 * Both places must exist and report themselves complete. The result picks the price label and
	 * is sent with a new order.
	 */
	public boolean hasValidAddresses() {
		return fromAddress != null && fromAddress.hasContactInfo() && toAddress != null
				&& toAddress.hasContactInfo();
	}
	
	//workers 
	class AddOrderRunnable extends app.order.AddOrderRunnable {
		/**
		 * Kept so that onSuccess can stamp the server id on the order and record it.
		 */
		Order order;
		
		/**
		 * The parent constructor takes the email address before the validity flag, the reverse of
		 * this constructor's parameter order.
		 */
		public AddOrderRunnable(Order order, boolean validAddresses, String email, String phone) {
			super(order, email, validAddresses, phone, NewOrderActivity.this, App.getInstance().getCorporateLocation(),
					sessionCode==0?"":Integer.toString(sessionCode));
			this.order = order;
		}

		@Override
		public void onError(int errorCode) {
			Log.i("AddOrderRunnable", "onError " + errorCode);
			
			// A failed submission only closes the wait dialog and shows a connection error;
			// orderId is not touched.
			runOnUiThread(new Runnable() { 
				public void run() { 
					dismissWaitDialog();
					new MessageDialog(NewOrderActivity.this, getString(R.string.connection_error), null).show();
				} 
			});
		}
		
		@Override
		public void onSuccess(final StatusReply reply) {
			Log.i("AddOrderRunnable", "m_status = " + reply.statusCode);
			runOnUiThread(new Runnable() { 
				public void run() { 
					dismissWaitDialog();
					// orderId takes reply.orderId for every status code, including the failure
					// cases.
					orderId = reply.orderId;
					switch(reply.statusCode) {
					// Accepted: the dialog shows state 3 and sendOrder records the order in App.
					// The pickup and creation dates are compared by reference. buildOrderRequest
					// gives an immediate order one shared Date, so different objects mean a
					// scheduled order, which gets a confirmation instead of status polling.
					case 1: {
						statusDialog.show();
						statusDialog.updateState(new IdRef(3));
						order.id = reply.orderId;
						sendOrder(order);
						
						if(order.pickupDate != order.createdDate) {
							//pre order (not for now)
							statusDialog.dismiss();
							MessageDialog msgDialog = new MessageDialog(NewOrderActivity.this, getString(R.string.add_order_replay_term_order_added), null);
							msgDialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(NewOrderActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();
								}
							});
							msgDialog.setCancelable(false);
							msgDialog.show();
						} else {
							scheduleStatusPoll();
						}
						break;
					}
					// Shown with state 2 and recorded like an accepted order; status polling is
					// skipped when discounts are enabled.
					case 3: {
						statusDialog.show();
						statusDialog.updateState(new IdRef(2));
						if(!App.getInstance().hasDiscountEnabled())
						    scheduleStatusPoll();
						order.id = reply.orderId;
						sendOrder(order);
						break;
					}
					case 2:
						new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_failed_to_add_order)).show();
						break;
					case 4:
						new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_wrong_preference)).show();
						break;
					case 5: {
						// Integer division by 60 feeds the message, e.g. a duration of 7200 gives
						// "120" and 90 gives "1".
						String errorMsg = String.format(
								getString(R.string.add_order_replay_wrong_pickup_date), 
								String.valueOf(App.getInstance().getMinPickupAdvanceTime()/60));
						new MessageDialog(NewOrderActivity.this, getString(R.string.failure), errorMsg).show();
						break;
					}
					case 6: {
						MessageDialog msgDialog = new MessageDialog(NewOrderActivity.this,
								getString(R.string.failure), getString(R.string.add_order_replay_application_disabled));
						// CALL goes through callCorporatePhone; OK only closes the dialog.
						msgDialog.setPositiveButton(R.string.CALL, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callCorporatePhone();
							}
						});
						msgDialog.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								//nothing here
							}
						});
						msgDialog.show();
						break;
					}
					case 7:
						new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_missing_taxi)).show();
						break;
					case 8: {
						// Not cancelable and with only a positive button, so the way out is the
						// orders list, which also finishes this screen.
						MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.add_order_replay_existing), null);
						dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(NewOrderActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								finish();
							}
						});
						dialog.setCancelable(false);
						dialog.show();
						break;
					}
					case 9:
						new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.selected_taxi_not_available)).show();
						break;
					}
				} 
			});
		}
	}
	
	/**
	 * Asks for the price and arrival estimate of an order without placing it; the kept order tells
	 * immediate orders from scheduled ones.
	 */
	class SimulateRunnable extends app.order.SimulateRunnable {
		Order order;
		
		public SimulateRunnable(Order order) {
			super(order, NewOrderActivity.this, App.getInstance().getCorporateLocation(),
					sessionCode==0?"":Integer.toString(sessionCode));
			this.order = order;
		}
		
		/**
		 * On failure the spinner and estimate views are hidden and the connection error text is
		 * shown.
		 */
		public void onError(int errorCode) {
			Log.i("SimulateRunnable", "onError " + errorCode);
			
			runOnUiThread(new Runnable() { 
				public void run() { 
					progressBar.setVisibility(View.GONE);
					arrivalTimeTextView.setVisibility(View.GONE);
					priceTextView.setVisibility(View.GONE);
					estimatedPriceTextView.setVisibility(View.GONE);
					connectionErrorTextView.setVisibility(View.VISIBLE);
				} 
			});
		}

		@Override
		public void onSuccess(final SimulationReply packet) {
			Log.i("SimulateRunnable", packet.toString());
			runOnUiThread(new Runnable() { 
				public void run() { 
					progressBar.setVisibility(View.GONE);
					connectionErrorTextView.setVisibility(View.GONE);
					// Statuses 1 and 3 can show a price, and 2 and 4 show the wrong-preference
					// text. Any other status only hides the spinner.
					switch(packet.status) {
						case 1: {
							arrivalTimeTextView.setVisibility(View.VISIBLE);
							// The same reference comparison as in AddOrderRunnable: one shared
							// Date means an immediate order, which shows the time left; otherwise
							// the term-order text is shown.
							if(order.pickupDate == order.createdDate) {
								arrivalTimeTextView.setText(getString(R.string.arrival_time)
										+ DateUtils.formatTimeLeft(NewOrderActivity.this, packet.arrivalTime));
							} else {
								arrivalTimeTextView.setText(getString(R.string.term_order));
							}
							// The text is set either way; the reservation check before the break
							// hides the line unless reservation is enabled.
							arrivalTimeTextView.setSelected(true);
							//update price
							if(packet.price > 0.0) {
								if(packet.price > 500) {
									priceTextView.setText(getString(R.string.to_determine));
								} else {
									priceTextView.setText(MoneyFormat.format(GeoUtils.formatPrice(packet.price)));
								}
								priceTextView.setVisibility(View.VISIBLE);

								updatePriceLabel();

								estimatedPriceTextView.setVisibility(View.VISIBLE);
							}
							//hide arrival time from the user
                            if(!App.getInstance().isAsapOrderEnabled())
                                arrivalTimeTextView.setVisibility(View.GONE);
							break;
						}
						case 3:
							// Status 3 reports a missing taxi in the arrival line but still shows
							// a positive price the same way as status 1.
							arrivalTimeTextView.setVisibility(View.VISIBLE);
							arrivalTimeTextView.setText(getString(R.string.missing_taxi));
							arrivalTimeTextView.setSelected(true);
							//update price
							if(packet.price > 0.0) {
								if(packet.price > 500) {
                                    priceTextView.setText(getString(R.string.to_determine));
                                } else {
                                    priceTextView.setText(MoneyFormat.format(GeoUtils.formatPrice(packet.price)));
                                }
                                priceTextView.setVisibility(View.VISIBLE);

								updatePriceLabel();

								estimatedPriceTextView.setVisibility(View.VISIBLE);
							}
                            //hide arrival time from the user
                            if(!App.getInstance().isAsapOrderEnabled())
                                arrivalTimeTextView.setVisibility(View.GONE);
							break;
						case 2:
						case 4:
							arrivalTimeTextView.setVisibility(View.VISIBLE);
							arrivalTimeTextView.setText(getString(R.string.wrong_preference_error));
							arrivalTimeTextView.setSelected(true);
							break;
					}
				}
			});
		}
	}
	
	/**
	 * Polls one order's status, and each result decides whether another poll is queued.
	 */
	class OrderStatusRunnable extends OrderStatusTask {
		public OrderStatusRunnable(long id) {
			super(id, NewOrderActivity.this, App.getInstance().getCorporateLocation());
		}
		
		@Override
		public void onSuccess(final OrderStatusReply reply) {
			runOnUiThread(new Runnable() { 
				public void run() { 
					Log.i("GetOrderStatusRunnable", "GetOrderStatusTask m_status="+ reply.id);
					// reply.id 1 carries a status in ref. 2 is handled as status 10, which posts a
					// cancel and stops polling. Other values change nothing here.
					if(reply.id == 1) {
						handleOrderStatus(reply.ref);
					} else if(reply.id == 2) {
						handleOrderStatus(new IdRef(10));
					}
					// Checked after handleOrderStatus, so a status that zeroed orderId ends the
					// loop; otherwise the next poll follows in 3 seconds.
					if(orderId != 0) {
						workerHandler.postDelayed(new OrderStatusRunnable(orderId), 3000);
					}
				} 
			});
		}
		
	}
	
	class SetOrderStateRunnable extends SetOrderStateTask {
		public SetOrderStateRunnable(long orderId, IdRef status) {
			super(orderId, status, NewOrderActivity.this, App.getInstance().getCorporateLocation());
		}

		@Override
		public void onSuccess(final IntPacket reply) {
			// The server's answer is only logged; nothing on screen depends on it.
			Log.i("SetOrderStateRunnable", "SetOrderStateTask m_status="+ reply.value);
		}
	}
	
	/**
	 * Runs on the worker and calls addOrRemoveOrder with 2 and no addresses for the pair of
	 * timestamp and current corporate id. Only a successful reply removes the same pair from App's
	 * orders, on the UI thread.
	 */
	class CancelOrderRunnable implements Runnable {
		long timestamp;
		public CancelOrderRunnable(long timestamp) {
			this.timestamp = timestamp;
		}
		@Override
		public void run() {
			HttpApiConnection conn = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
			final LongPair pair = new LongPair(timestamp, App.getInstance().getCorporateId());
			ApiResponse reply = conn.addOrRemoveOrder(pair, 
					2, null, null, null, null);
			
			if(reply != null && reply.isSucceeded()) {
				runOnUiThread(new Runnable() { 
					public void run() { 
						App.getInstance().getOrders().remove(pair);
					} 
				});
			}
		}
	}

	/**
	 * Calls addOrRemoveOrder with 1 plus the order's places and dates. The order is then stored in
	 * App's orders whatever the call returned, unlike cancellation.
	 */
	class SendOrderRunnable implements Runnable {
		Order order;

		public SendOrderRunnable(Order order) {
			this.order = order;
		}

		@Override
		public void run() {
			HttpApiConnection conn = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
			final LongPair pair = new LongPair(order.id, App.getInstance().getCorporateId());
			conn.addOrRemoveOrder(pair,
					1, order.getFromPlace(), order.getToPlace(), order.pickupDate, order.createdDate);

			runOnUiThread(new Runnable() {
				public void run() {
					App.getInstance().getOrders().put(pair, order);
				}
			});
		}
	}

	/**
	 * If App reports unfinished orders and hotel mode is off, the user must confirm first: YES
	 * builds the order at that moment and NO does nothing. Both paths show the wait dialog before
	 * posting AddOrderRunnable.
	 */
	private void submitOrder() {
		if(App.getInstance().countUnfinishedOrders() > 0 && !App.getInstance().hasHotelMode()) {
            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.active_orders_info), null);
            dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	showWaitDialog(R.string.please_wait);
            		workerHandler.post(new AddOrderRunnable(buildOrderRequest(), hasValidAddresses(), App.getInstance().getEmailAddress(), phoneNumber));
                }
            });
            dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showWaitDialog(R.string.please_wait);
    		workerHandler.post(new AddOrderRunnable(buildOrderRequest(), hasValidAddresses(), App.getInstance().getEmailAddress(), phoneNumber));
        }
    }

	private void sendOrder(Order order) {
		workerHandler.post(new SendOrderRunnable(order));
	}
	
	private Order buildOrderRequest() {
		// A new Order is built on every call, so each price check and submission reflects the
		// fields as they are now.
		Order request = new Order();
		request.login = App.getInstance().getCredentials().login;
		request.fromAddress = fromAddress.address;
		request.fromLatitude = fromAddress.latitude;
		request.fromLongitude = fromAddress.longitude;
		request.fromCity = fromAddress.name;
        request.fromHouseNumber = fromAddress.city;
		
		request.toAddress = toAddress.address;
		request.toLatitude = toAddress.latitude;
		request.toLongitude = toAddress.longitude;
		request.toCity = toAddress.name;
        request.toHouseNumber = toAddress.city;

		request.corporateId = App.getInstance().getCorporateId();
		// With a pickup date, createdDate is now and pickupDate is the chosen Date. Without one,
		// both fields get the same Date object, and the reference comparisons in the callbacks
		// depend on this.
		if(pickupDate != null) {
			request.createdDate = DateUtils.now();
			request.pickupDate = pickupDate;
		} else {
			request.createdDate = request.pickupDate = DateUtils.now();
		}
		// Each option id is appended followed by a space, e.g. ids 3 and 8 add "3 8 ".
		for (ServiceOption option : selectedOptions) {
			request.preferences += option.code + " ";
		}
		if(comment != null)
			request.comment = comment;
		
		if(voucherNumber != null)
			request.voucherNumber = voucherNumber;

		if(cardNumber != null)
		    request.cardNumber = cardNumber;

		if(cashlessAccount != null) {
			request.cashlessId = cashlessAccount.toJson();
			// A null parent id is sent as 0.
			request.cashlessType = cashlessAccount.getParentId() != null ? cashlessAccount.getParentId().intValue() : 0;
		}
		
		return request;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The codes match the pickers started in onCreate, and cancelled results are ignored.
        // After either address changes, the price is simulated again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setFromAddress((Place) data.getParcelableExtra("address"));
            refreshPrice();
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setToAddress((Place) data.getParcelableExtra("address"));
            refreshPrice();
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		analytics.setScreenName("NewOrderActivity");
		analytics.send(new HitBuilders.ScreenViewBuilder().build());
		App.getInstance().restartIfNoSession();
		paymentServiceClient.bindService();
		
		// Returning to the screen applies the pickup's corporate again and refreshes the price,
		// only when the pickup has a location. This path skips updateAddressFields, so the payment
		// choice is kept.
		if(fromAddress.hasLocation()) {
			App.getInstance().updateCurrentCorporate(fromAddress.toLatLng());
			refreshPrice();
		} 
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with bindService in onResume.
        paymentServiceClient.unbindService();
    }

	private void callCorporatePhone() {
		// With more than one corporate, CallDialog lets the user choose. Otherwise the value from
		// getCorporatePhone is dialed, or a toast is shown when it is null or empty.
		if(App.getInstance().getCorporates().size() > 1) {
			new CallDialog(this).show();
		} else {
			String phone = App.getInstance().getCorporatePhone();
			if(phone != null && !phone.isEmpty()) {
				App.getInstance().dialPhone(phone);
			} else {
				App.getInstance().showToast(
					R.string.corporate_phone_number_not_set);
			}
		}
	}
}
