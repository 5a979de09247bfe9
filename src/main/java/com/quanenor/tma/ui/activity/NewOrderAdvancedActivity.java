/*
 * Drives the screen where a user reviews and places a taxi order, covering pickup and drop-off
 * places, pickup time, service options, payment method, comment and discount key. Each change to
 * these posts a price and arrival simulation. buildOrder copies the current fields into a fresh
 * Order for every simulation, validation and send. Network runnables run one at a time on a single
 * background HandlerThread, and their results return to the views through runOnUiThread. A sent
 * order is confirmed (or recovered through a last-order lookup after an error), saved locally and
 * remotely, and then polled every 3000 ms while orderId is non-zero. onCreate must start the
 * worker thread before any refresh, and onDestroy quits it.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import api.HttpApiConnection;

import app.net.OrderServerClient;

import com.quanenor.tma.application.App;
import com.quanenor.tma.service.PaymentServiceClient;
import com.quanenor.tma.taxifixy.R;

import model.Discount;
import model.IdRef;
import model.Order;
import model.TaxiInfo;

import app.dialog.CallDialog;
import app.dialog.CommentDialog;
import app.dialog.DateTimePickerDialog;
import app.dialog.DiscountKeyDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.OrderDialog;
import app.dialog.PaymentMethodDialog;
import app.dialog.PreferencesPickerDialog;

import format.MoneyFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.model.LongPair;
import app.model.PaymentCard;
import app.model.Place;
import app.model.ServiceOption;

import billing.json.PaymentOption;

import protocol.EntryReply;
import protocol.IntPacket;
import protocol.LastOrderReply;
import protocol.OrderListReply;
import protocol.OrderStatusReply;
import protocol.SimulationReply;
import protocol.StatusReply;

import app.api.ApiResponse;
import app.api.CardListResponse;

import app.order.CheckDiscountKeyRunnable;
import app.order.GetOrdersRunnable;
import app.order.OrderStatusTask;
import app.order.SetOrderStateTask;

import app.geo.DateUtils;
import app.geo.GeoUtils;
import app.geo.NetworkUtils;

import app.voucher.api.VoucherApi;

/**
 * Implements OrderServerClient.Listener only to show the actualization dialog when asked; the
 * no-actualization callback does nothing.
 */
public class NewOrderAdvancedActivity extends Activity implements OrderServerClient.Listener {

    /**
     * Inline comment box used in guest mode; when the order button is pressed there, its text
     * replaces comment.
     */
    private EditText commentEt;

    /**
     * Fetches the saved payment cards off the main thread when the screen opens and picks the
     * default payment method from them. cardTimeoutRunnable, posted for 5 seconds, races this
     * task, and whichever path finishes re-enables the payment button.
     */
    private class CardsLoaderTask extends AsyncTask<Void, Void, CardListResponse> {

        @Override
        protected CardListResponse doInBackground(Void... params) {
            // A new connection is built for each call from the current credentials and API URL, as
            // the other direct HTTP calls in this class do.
            HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(),
                    App.getInstance().getApiUrl());
            return connection.getEspagoClients();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(CardListResponse espagoClients) {
            super.onPostExecute(espagoClients);

            // The card list has arrived, so the pending 5-second timeout is withdrawn.
            if (uiHandler != null) {
                uiHandler.removeCallbacks(cardTimeoutRunnable);
            }

            PaymentCard paymentCard = null;

            // A null reply or an empty list leaves paymentCard null and falls through to the
            // defaults below. A non-null reply is read as carrying a non-null card list.
            if (espagoClients != null && !espagoClients.cards.isEmpty()) {
                // The loop has no break, so if several cards share the remembered id, the last one
                // wins.
                for (PaymentCard card : espagoClients.cards) {
                    if (card.id.equals(App.getInstance().getLastEspagoClientId())) {
                        paymentCard = card;
                    }
                }

                // No card matched the remembered id, so the first card becomes the default and its
                // id is stored for next time. Example: cards [A, B] with remembered id C select A
                // and store A's id.
                if (paymentCard == null) {
                    paymentCard = espagoClients.cards.get(0);
                    App.getInstance().saveLastEspagoClientId(paymentCard.id);
                }
            }

            // A card was found, so payment type 3 is set with the card id in cardNumber. Voucher
            // and cashless fields are cleared so buildOrder carries only this method.
            if (paymentCard != null) {
                paymentType = 3;
                paymentMethodTv.setText(paymentCard.getBrand() + " " + getString(R.string.card_number_prefix) + paymentCard.lastDigits);
                cardNumber = paymentCard.id;
                voucherNumber = null;
                cashlessCard = null;
            } else {
                // With priceMode 2 and no card, the type becomes 0 (none), which the order button
                // rejects with a warning until the user picks a method. Otherwise cash (1) is the
                // fallback.
                if (priceMode == 2) {
                    paymentType = 0;
                    paymentMethodTv.setText(R.string.none);
                    voucherNumber = null;
                    cardNumber = null;
                    cashlessCard = null;
                } else {
                    paymentType = 1;
                    paymentMethodTv.setText(R.string.cash);
                    voucherNumber = null;
                    cardNumber = null;
                    cashlessCard = null;
                }
            }

            // onCreate disabled the button while the list loaded; it is enabled again only here or
            // in the timeout.
            paymentMethodBtn.setEnabled(true);
        }

    }

    /**
     * Hidden together with disabling preferencesBtn when a specific taxi is chosen.
     */
    private ImageView preferencesIv;

    private View additionalOptionHeader;

    private View addressToBlock;

    /**
     * Created lazily by showProgress and set to null by dismissProgress, so null means no loading
     * dialog is up.
     */
    private LoadingDialog progressDialog;

    /**
     * Shows the progress of a placed order. Its dismiss listener either reports a lost connection
     * or sends state 13 for orderId.
     */
    private OrderDialog orderDialog;

    private TextView fromToHeaderTv;

    private TextView addressFromTv;

    private TextView addressToTv;

    private TextView pickupDateTv;

    private TextView preferencesTv;

    private TextView paymentMethodTv;

    private TextView commentTv;

    private TextView discountKeyTv;

    private TextView selectionTypeTv;

    private TextView arrivalTimeTv;

    private TextView priceTv;

    private TextView estimatedPriceTv;

    /**
     * Shown while a simulation runs. refreshPrice and the SimulateRunnable callbacks toggle it
     * with arrivalTimeTv, priceTv, estimatedPriceTv and the two message labels, so only the labels
     * for the current outcome are visible.
     */
    private LinearLayout simulateProgressBar;

    private TextView simulateConnectionErrorTv;

    private TextView simulateEnterAddressTv;

    private View pickupDateBtn;

    private View preferencesBtn;

    private View paymentMethodBtn;

    private View commentBtn;

    private View additionalOptionBlock;

    private View additionalOptionSimpleBlock;

    private TextView summaryMessageTv;

    private View selectionTypeBtn;

    private View discountKeyBtn;

    /**
     * Posts network runnables onto handlerThread. It is null until startWorkerThread runs in
     * onCreate, so every refresh and send depends on that call having happened first.
     */
    private Handler handler = null;

    private HandlerThread handlerThread = null;

    /**
     * Starts as an empty Place so hasLocation checks work before any address arrives.
     * setFromAddress replaces it.
     */
    private Place fromAddress = new Place();

    /**
     * Also an empty Place at first. setToAddress replaces it, and it may stay without a location,
     * which hides the destination row.
     */
    private Place toAddress = new Place();

    /**
     * setSelectionType labels 1 as nearest taxi and 3 with a given taxi as that taxi; any other
     * value is labelled cheapest. sendOrder sends it as the order type unless it overrides it.
     */
    private int selectionType = 1;

    /**
     * Taxi picked for the order. With isFixyEnabled on, successful simulations can replace it
     * unless selectionType is 3.
     */
    private TaxiInfo selectedTaxi = null;

    /**
     * Price from the last simulation. sendOrder sends it for immediate orders when isFixyEnabled
     * is on.
     */
    private double estimatedPrice = 0.0;

    /**
     * Computed by GeoUtils.calculatePrice from the simulated price and rate when priceMode is 2.
     * In that mode sendOrder sends it as the order price.
     */
    private double guaranteedPrice = 0.0;

    /**
     * Status of the last simulation reply, stored whatever its value. For immediate orders with
     * isFixyEnabled on, validateOrder accepts only 1, so it stays 0 and blocks such orders until a
     * simulation succeeds.
     */
    private int taxiStatus = 0;

    /**
     * Set from the fixy_mode extra, defaulting to 1. Mode 2 shows one price with rate and sends it
     * as type 4, mode 1 shows a range using rangeRate, and 0 shows a plain range. It is 0 until
     * onCreate reads the extra.
     */
    private int priceMode = 0;

    /**
     * 0 means no extra service. Values 1 to 4 choose the service label in onCreate. Requests carry
     * the value as its decimal string, and 0 as an empty string.
     */
    private int serviceType = 0;

    private String serviceDetails = "";

    /**
     * Set when a status poll fails with error 2 and cleared by the next successful poll. The order
     * dialog's dismiss listener reads it to decide between a connection error and state 13.
     */
    private boolean connectionFailed = false;

    /**
     * Attempt budget for GetLastOrderRunnable, set to 2 by an add error. Each lookup error
     * decrements it, and at 0 the connection error is shown. Trace: 2, then the first error gives
     * 1 and retries, then the second gives 0 and stops.
     */
    private int retryCount = 0;

    /**
     * Id of the order being tracked, where 0 means none. Status polling reschedules only while
     * this is non-zero.
     */
    private long orderId = 0;

    /**
     * null means an immediate order, for which buildOrder puts the same Date object in createdDate
     * and pickupDate.
     */
    private Date pickupDate = null;

    /**
     * Options sent as preferences. Entries whose selected flag is true are the option added for
     * card-in-taxi payment; they are left out of the text and removed when another method is
     * picked.
     */
    private ArrayList<ServiceOption> selectedOptions = new ArrayList<ServiceOption>();

    private String comment = null;

    /**
     * An empty Discount until a key is accepted, and reset to one when a key is rejected. Every
     * simulation and add request carries it.
     */
    private Discount discountCard = new Discount();

    // 0 none, 1 cash, 2 voucher account, 3 payment card, 4 card in taxi, 5 cashless
    private int paymentType = 0;

    /**
     * Voucher code used with type 2. Every payment choice clears the fields of the other methods,
     * so at most one is set.
     */
    private String voucherNumber = null;

    /**
     * Saved card id used with type 3.
     */
    private String cardNumber = null;

    /**
     * Cashless option used with type 5. buildOrder serializes it to JSON and takes its parent id
     * as the cashless type.
     */
    private PaymentOption cashlessCard = null;

    /**
     * Bound in onResume and unbound in onPause, which keeps binding tied to the foreground state.
     */
    private PaymentServiceClient serviceClient = null;

    private Tracker analytics;

    /**
     * Kept so the timeout can check whether the card request is still pending or running.
     */
    private CardsLoaderTask cardsTask = null;
    /**
     * Created with the activity on the main thread, so cardTimeoutRunnable runs where touching
     * views is allowed.
     */
    private Handler uiHandler = new Handler();
    /**
     * Fires 5 seconds after the card request starts. If the request is still pending or running,
     * it cancels it, which stops AsyncTask from calling onPostExecute, and falls back to cash
     * whatever priceMode is.
     */
    private Runnable cardTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (cardsTask != null && (cardsTask.getStatus() == AsyncTask.Status.PENDING || cardsTask.getStatus() == AsyncTask.Status.RUNNING)) {
                cardsTask.cancel(true);
                paymentType = 1;
                paymentMethodTv.setText(R.string.cash);
                voucherNumber = null;
                cardNumber = null;
                cashlessCard = null;
                paymentMethodBtn.setEnabled(true);
            }
        }
    };

    /**
     * Set in AddOrderRunnable's constructor and never cleared here, so simple mode's automatic
     * send in onResume happens at most once per activity instance.
     */
    private boolean orderInProgress = false;

    /**
     * Message dialog with the given text and no second text.
     */
    private void showErrorMessage(final int resId) {
        MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this, getString(resId), null);
        dialog.show();
    }

    /**
     * Builds an Order from the current fields and posts a simulation to the worker thread; results
     * arrive in SimulateRunnable. Without a start location, it only shows the enter-address hint.
     * Address, date, option and discount changes and onResume all call it.
     */
    private void refreshPrice() {
        Order order = buildOrder();

        if (order.getFromPlace().hasLocation()) {
            // Hides every result label and shows the spinner, so stale prices are not visible
            // while the request runs.
            simulateProgressBar.setVisibility(View.VISIBLE);
            arrivalTimeTv.setVisibility(View.GONE);
            priceTv.setVisibility(View.GONE);
            estimatedPriceTv.setVisibility(View.GONE);
            simulateConnectionErrorTv.setVisibility(View.GONE);
            simulateEnterAddressTv.setVisibility(View.GONE);

            handler.post(new SimulateRunnable(order));
        } else {
            // Only the hint is shown; the other labels keep whatever visibility they had.
            simulateEnterAddressTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the poll loop. Each successful GetOrderStatusRunnable reposts itself 3000 ms later
     * while orderId is non-zero. With orderId 0 nothing is scheduled.
     */
    private void scheduleOrderStatusPoll() {
        if (orderId != 0) {
            handler.postDelayed(new GetOrderStatusRunnable(orderId), 3000L);
        }
    }

    /**
     * Clearing the id ends the poll loop and stops later status retries.
     */
    private void resetOrderId() {
        orderId = 0;
    }

    /**
     * Chooses the caption under the price. Example: priceMode 0 with the guaranteed-price setting
     * on shows guaranteed only when both addresses have contact info, and estimated otherwise;
     * priceMode 2 or the always-guaranteed setting always shows guaranteed.
     */
    private void updatePriceLabel() {
        if (priceMode == 2 || App.getInstance().isAlwaysGuaranteedPrice()) {
            estimatedPriceTv.setText(R.string.price_guaranteed);
        } else if (priceMode == 1) {
            estimatedPriceTv.setText(R.string.estimated_price);
        } else {
            if (App.getInstance().isGuaranteedPriceEnabled() && isAddressComplete()) {
                estimatedPriceTv.setText(R.string.price_guaranteed);
            } else {
                estimatedPriceTv.setText(R.string.estimated_price);
            }
        }
    }

    /**
     * Maps the tracked order's status to cleanup and passes the status on to the order dialog.
     */
    private void handleOrderStatus(final IdRef status) {
        switch (status.id) {
            // Statuses 7, 8, 9, 10 and 13 remove the order remotely and, on success, locally. The
            // removal is queued with the id before resetOrderId clears it; in the reverse order it
            // would be queued for id 0.
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                scheduleRemoveOrder(orderId);
                resetOrderId();
                break;

            // Statuses 1, 6 and 16 stop tracking but keep the order in both lists. Any other
            // status keeps polling.
            case 1:
            case 6:
            case 16:
                resetOrderId();
                break;

            default:
                break;
        }

        // The dialog is updated for every status, including those that end tracking.
        if (orderDialog != null) {
            orderDialog.updateState(status);
        }
    }

    /**
     * null shows the as-soon-as-possible text when ASAP ordering is enabled, or a select prompt
     * when it is not. The price is simulated again because immediate and scheduled orders show
     * different labels.
     */
    private void setPickupDate(final Date date) {
        pickupDate = date;

        if (pickupDate != null) {
            pickupDateTv.setText(DateUtils.formatPickupDate(this, date));
        } else {
            if (App.getInstance().isAsapOrderEnabled()) {
                pickupDateTv.setText(R.string.as_soon_as_possible);
            } else {
                pickupDateTv.setText(R.string.select);
            }
        }

        refreshPrice();
    }

    /**
     * The picker's list is stored as-is and the card-in-taxi selected option is appended to it. The
     * picker returns a new list without the options marked selected, so that option is added once.
     */
    private void setSelectedOptions(final ArrayList<ServiceOption> options) {
        // The picker's list becomes the working list, and later adds or removals act on it.
        selectedOptions = options;

        // The card-in-taxi option is added back only while the payment type is 4.
        if (paymentType == 4) {
            ServiceOption serviceOption = App.getInstance().getSelectedOption();
            if (serviceOption != null) {
                selectedOptions.add(serviceOption);
            }
        }

        // The text is updated first, then a new simulation is posted with the new options.
        refreshOptionsText();
        refreshPrice();
    }

    /**
     * Only options whose selected flag is false are listed, with ", " between them.
     */
    private void refreshOptionsText() {
        // Example: options A (unselected), B (selected) and C (unselected) give the text "A, C";
        // an empty list gives an empty label.
        String preferencesString = "";

        for (int i = 0; i < selectedOptions.size(); i++) {
            if (!selectedOptions.get(i).selected) {
                if (!preferencesString.isEmpty()) {
                    preferencesString += ", ";
                }

                preferencesString += selectedOptions.get(i).label;
            }
        }

        preferencesTv.setText(preferencesString);
    }

    /**
     * Runs its checks in order; the first failure shows its message and returns false. An order
     * counts as immediate when createdDate and pickupDate are the same object.
     */
    private boolean validateOrder() {
        Order order = buildOrder();

        // check if the order is valid.
        if (App.getInstance().isFixyEnabled() && order.createdDate == order.pickupDate) {
            // Reads taxiStatus from the last simulation, so a status other than 1 rejects an
            // immediate order when isFixyEnabled is on.
            if (taxiStatus != 1) {
                showErrorMessage(R.string.selected_taxi_not_available_warning);
                return false;
            }
        }

        // A start location is always required.
        if (!order.getFromPlace().hasLocation()) {
            showErrorMessage(R.string.start_address_is_incorrect);
            return false;
        } else if (!App.getInstance().isAsapOrderEnabled() && order.createdDate == order.pickupDate) {
            showErrorMessage(R.string.select_pickup_date);
            return false;
        }

        return true;
    }

    /**
     * Expects validateOrder to have passed. Shows the loading dialog and posts AddOrderRunnable,
     * whose constructor sets orderInProgress.
     */
    private void sendOrder() {
        Order order = buildOrder();
        String email = App.getInstance().getEmailAddress();
        int type = selectionType;
        int selectedTaxiId = 0;
        double price = 0.0;
        // With Fixy enabled an immediate order is sent as type 3 with the simulated price and the taxi
        // from the last simulation. That taxi id stays 0 if no simulation returned one.
        if (App.getInstance().isFixyEnabled() && order.createdDate == order.pickupDate) {
            type = 3;
            price = estimatedPrice;
            if (selectedTaxi != null) {
                selectedTaxiId = selectedTaxi.id;
            }
        }

        // priceMode 2 overrides the branch above with type 4 and guaranteedPrice. Example:
        // isFixyEnabled on, immediate order and priceMode 2 give type 4 and guaranteedPrice, while
        // the taxi id still comes from the last simulation.
        if (priceMode == 2) {
            price = guaranteedPrice;
            type = 4;
        }

        showProgress(R.string.please_wait);

        // isAddressComplete fills the isRegisteredUser parameter. serviceType 0 is sent as an
        // empty string and 2 as the string 2.
        handler.post(new AddOrderRunnable(
                order,
                email,
                type,
                selectedTaxiId,
                price,
                isAddressComplete(),
                discountCard,
                serviceType == 0 ? "" : Integer.toString(serviceType),
                serviceDetails,
                order.cashlessId,
                order.cashlessType,
                order.cashlessSubtype));
    }

    /**
     * Saves an order the server accepted. order.id must already hold the server id, because
     * SaveOrderRunnable keys the entry by it.
     */
    private void postAddOrder(final Order order) {
        handler.post(new SaveOrderRunnable(order));
    }

    /**
     * Adds the selected option once, guarded by contains, and re-simulates because options affect the
     * price.
     */
    private void addCardInTaxiOption() {
        // Skipped when no option is configured or it is already in the list.
        ServiceOption serviceOption = App.getInstance().getSelectedOption();
        if (serviceOption != null && !selectedOptions.contains(serviceOption)) {
            selectedOptions.add(serviceOption);
            refreshPrice();
        }
    }

    /**
     * With more than one corporate, a dialog lets the user choose whom to call. Otherwise the
     * single phone is dialled, or a toast says none is set.
     */
    private void callCorporatePhone() {
        if (App.getInstance().getCorporates().size() > 1) {
            new CallDialog(this).show();
        } else {
            String phone = App.getInstance().getCorporatePhone();
            if (phone != null && !phone.isEmpty()) {
                App.getInstance().dialPhone(phone);
            } else {
                App.getInstance().showToast(R.string.corporate_phone_number_not_set);
            }
        }
    }

    /**
     * Background-priority looper thread. Runnables posted to handler run on it one at a time in
     * post order. It must start before anything uses handler.
     */
    private void startWorkerThread() {
        handlerThread = new HandlerThread("NewOrderAdvancedActivity", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }

    /**
     * Quitting the looper drops messages not yet run, so pending polls and retries are discarded.
     */
    private void stopWorkerThread() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        handlerThread = null;
    }

    /**
     * Copies the screen state into a new Order. Every refresh, validation and send calls it, so
     * each gets fresh timestamps.
     */
    private Order buildOrder() {
        Order order = new Order();
        order.login = App.getInstance().getCredentials().login;

        Place from = fromAddress;
        order.fromCity = from.name;
        order.fromAddress = from.address;
        order.fromHouseNumber = from.city;
        order.fromLatitude = from.latitude;
        order.fromLongitude = from.longitude;

        Place to = toAddress;
        order.toCity = to.name;
        order.toAddress = to.address;
        order.toHouseNumber = to.city;
        order.toLatitude = to.latitude;
        order.toLongitude = to.longitude;

        order.corporateId = App.getInstance().getCorporateId();

        // the same date object in both fields marks an immediate order
        if (pickupDate != null) {
            // A chosen date gets a separate now() object, so the two fields differ by identity and
            // every == check treats the order as scheduled.
            order.createdDate = DateUtils.now();
            order.pickupDate = pickupDate;
        } else {
            order.pickupDate = order.createdDate = DateUtils.now();
        }

        // Each option code is appended to whatever preferences already holds, followed by a space.
        for (ServiceOption option : selectedOptions) {
            order.preferences = order.preferences + option.code + " ";
        }

        // Comment and payment fields are copied only when set; otherwise the Order keeps its own
        // default.
        if (comment != null) {
            order.comment = comment;
        }

        if (voucherNumber != null) {
            order.voucherNumber = voucherNumber;
        }

        if (cardNumber != null) {
            order.cardNumber = cardNumber;
        }

        // cashlessType falls back to 0 when the option has no parent id.
        if (cashlessCard != null) {
            order.cashlessId = cashlessCard.toJson();
            order.cashlessType = cashlessCard.getParentId() != null ? cashlessCard.getParentId().intValue() : 0;
        }

        return order;
    }

    /**
     * Used in simple mode. Hides the header, the date, comment, preferences and payment rows, and
     * the summary message.
     */
    protected void hideExtraOptions() {
        additionalOptionHeader.setVisibility(View.GONE);
        pickupDateBtn.setVisibility(View.GONE);
        commentBtn.setVisibility(View.GONE);
        preferencesBtn.setVisibility(View.GONE);
        paymentMethodBtn.setVisibility(View.GONE);
        summaryMessageTv.setVisibility(View.GONE);
    }

    /**
     * Request code 1 returns the pickup place and 2 the destination, both under the address extra.
     * A result other than RESULT_OK changes nothing, and each accepted place is simulated again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setFromAddress((Place) data.getParcelableExtra("address"));
            refreshPrice();
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            setToAddress((Place) data.getParcelableExtra("address"));
            refreshPrice();
        }

    }

    /**
     * Order of steps matters. The worker thread starts before any setter that calls refreshPrice,
     * and all views are looked up before the intent extras are applied, because setPickupDate and
     * setSelectionType write to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation follows the sensor only when the app setting asks for it.
        if (App.getInstance().isScreenOrientationSensor()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Hotel mode runs full screen and keeps the screen on.
        if (App.getInstance().hasHotelMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        analytics = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_new_order_advanced);

        // Started before setPickupDate below, which posts a simulation through handler.
        startWorkerThread();
        // Created here; onResume binds it and onPause unbinds it.
        serviceClient = new PaymentServiceClient(this, null, "NewOrderAdvancedActivity");


        // Tapping the top bar closes the screen.
        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewOrderAdvancedActivity.this.finish();
            }
        });

        View orderBtnLl = findViewById(R.id.bottom_bar_layout);
        Button orderBtn = (Button) findViewById(R.id.order_btn);

        // The whole bottom bar takes the tap, while the button inside it is made non-clickable
        // below.
        orderBtnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest mode takes the comment from the inline box and always pays cash.
                if (App.getInstance().isGuestEnabled()) {
                    comment = commentEt.getText().toString();
                    paymentType = 1;
                }

                // Type 0 is present while cards load, or when priceMode 2 found no card.
                if (paymentType == 0) {
                    showErrorMessage(R.string.select_payment_method_warning);
                    return;
                }
                // The order is sent only when validation passes and the network check succeeds.
                if (validateOrder() && NetworkUtils.ensureNetwork(NewOrderAdvancedActivity.this)) {
                    sendOrder();
                }
            }
        });

        orderBtn.setClickable(false);

        // Both dialog buttons close this screen after opening either the orders list or the live
        // view of orderId.
        orderDialog = new OrderDialog(this);
        orderDialog.setOrdersListClickListener(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        orderDialog.setMapClickListener(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The order id paired with the current corporate id tells the watch screen which
                // order to show.
                startActivity(new Intent(NewOrderAdvancedActivity.this, WatchOrderActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("order", new LongPair(orderId, App.getInstance().getCorporateId())));
                finish();
            }
        });

        // On dismiss, if the last status poll failed, a connection error is shown and tracking
        // stops, and its OK button marks the app active and closes the screen. Otherwise state 13
        // is sent for orderId.
        orderDialog.setDismissListener(new OrderDialog.OrderDialogListener() {

            @Override
            public void onDismiss() {
                if (connectionFailed) {

                    if (orderDialog != null) {
                        orderDialog.dismiss();
                    }
                    MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this,
                            NewOrderAdvancedActivity.this.getString(R.string.connection_error), null);
                    dialog.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.getInstance().setActive(true);
                            NewOrderAdvancedActivity.this.finish();
                        }

                    });
                    dialog.show();
                    resetOrderId();
                } else {
                    // Queued on the worker thread with the orderId current at this moment.
                    postSetOrderState(new IdRef(13));
                }
            }
        });

        additionalOptionBlock = findViewById(R.id.additional_option_block);
        additionalOptionSimpleBlock = findViewById(R.id.additional_option_simple_block);

        // Guest mode shows only the simple option block, and other users see only the full one.
        if (App.getInstance().isGuestEnabled()) {
            additionalOptionBlock.setVisibility(View.GONE);
            additionalOptionSimpleBlock.setVisibility(View.VISIBLE);
        } else {
            additionalOptionBlock.setVisibility(View.VISIBLE);
            additionalOptionSimpleBlock.setVisibility(View.GONE);
        }

        additionalOptionHeader = findViewById(R.id.additional_option_header);

        fromToHeaderTv = (TextView) findViewById(R.id.from_to_header_tv);
        addressFromTv = (TextView) findViewById(R.id.address_from_tv);
        addressToTv = (TextView) findViewById(R.id.address_to_tv);
        addressToBlock = findViewById(R.id.address_to_block);
        commentEt = (EditText) findViewById(R.id.comment_et);
        additionalOptionSimpleBlock.requestFocus();

        selectionTypeBtn = findViewById(R.id.selection_type_btn);

        // The selection type row is shown only when isFixyEnabled is on.
        if (!App.getInstance().isFixyEnabled()) {
            selectionTypeBtn.setVisibility(View.GONE);
        }


        summaryMessageTv = (TextView) findViewById(R.id.summary_message_tv);
        // The summary message row appears only when a message is configured.
        if (!App.getInstance().getOrderSummaryMessage().isEmpty()) {
            summaryMessageTv.setVisibility(View.VISIBLE);
            summaryMessageTv.setText(App.getInstance().getOrderSummaryMessage());
        } else {
            summaryMessageTv.setVisibility(View.GONE);
        }
        pickupDateTv = (TextView) findViewById(R.id.pickup_date_tv);
        pickupDateBtn = findViewById(R.id.pickup_date_btn);

        ImageView pickupDateIcon = (ImageView) findViewById(R.id.pickup_date_icon);
        // Online booking hides the date picker. Fixy shows the row without an icon or click
        // handler, so the date cannot be changed there.
        if (App.getInstance().isOnlineBookingEnabled()) {
            pickupDateBtn.setVisibility(View.GONE);
        } else if (App.getInstance().isFixyEnabled()) {
            pickupDateIcon.setImageDrawable(null);
            pickupDateBtn.setVisibility(View.VISIBLE);
        } else {
            pickupDateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateTimePickerDialog dialog = new DateTimePickerDialog(NewOrderAdvancedActivity.this,
                            pickupDate != null ? pickupDate.getTime() : 0);

                    dialog.setListener(new DateTimePickerDialog.DateTimeListener() {
                        @Override
                        public void onDateSelected(Date date) {
                            setPickupDate(date);
                        }
                    });

                    dialog.show();
                }
            });
            pickupDateIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action));
            pickupDateBtn.setVisibility(View.VISIBLE);
        }

        preferencesTv = (TextView) findViewById(R.id.preferences_tv);
        preferencesBtn = findViewById(R.id.preferences_btn);
        preferencesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the current options, and its result goes through
                // setSelectedOptions.
                PreferencesPickerDialog dialog = new PreferencesPickerDialog(NewOrderAdvancedActivity.this, selectedOptions);

                dialog.setListener(new PreferencesPickerDialog.PreferencesListener() {
                    @Override
                    public void onPreferencesSelected(ArrayList<ServiceOption> options) {
                        setSelectedOptions(options);
                    }
                });

                dialog.show();
            }
        });
        preferencesIv = (ImageView) findViewById(R.id.preferences_iv);

        paymentMethodTv = (TextView) findViewById(R.id.payment_method_tv);
        paymentMethodBtn = findViewById(R.id.payment_method_btn);
        paymentMethodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current type, date and priceMode to decide which methods it
                // offers.
                PaymentMethodDialog dialog = new PaymentMethodDialog(NewOrderAdvancedActivity.this,
                        paymentType, pickupDate, priceMode);

                dialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
                    @Override
                    public void onVoucherSelected(VoucherApi.VerificationDetails details) {
                        paymentType = 2;
                        paymentMethodTv.setText(
                                getString(R.string.voucher_account) + "\n" + details.companyName + " " + GeoUtils.formatCardNumber(details.qrCodeValue));
                        voucherNumber = details.qrCodeValue;
                        cardNumber = null;
                        cashlessCard = null;
                        removeSelectedOptions();
                    }

                    @Override
                    public void onCardInTaxiSelected() {
                        paymentType = 4;
                        paymentMethodTv.setText(R.string.payment_by_card_in_taxi);
                        voucherNumber = null;
                        cardNumber = null;
                        cashlessCard = null;
                        addCardInTaxiOption();
                    }

                    @Override
                    public void onCashSelected() {
                        paymentType = 1;
                        paymentMethodTv.setText(R.string.cash);
                        voucherNumber = null;
                        cardNumber = null;
                        cashlessCard = null;
                        removeSelectedOptions();
                    }

                    @Override
                    public void onCashlessSelected(PaymentOption card) {
                        paymentType = 5;
                        paymentMethodTv.setText(getString(R.string.cashless) + "\n" + card.getDisplayName());
                        voucherNumber = null;
                        cardNumber = null;
                        cashlessCard = card;
                        removeSelectedOptions();
                    }

                    @Override
                    public void onCardSelected(PaymentCard card) {
                        paymentType = 3;
                        paymentMethodTv.setText(card.getBrand() + " " + getString(R.string.card_number_prefix) +
                                card.lastDigits);
                        cardNumber = card.id;
                        cashlessCard = null;
                        voucherNumber = null;
                        removeSelectedOptions();
                    }
                });

                dialog.show();
            }
        });

        // The payment row stays visible only when one of these features is on or a selected option
        // exists.
        if (App.getInstance().isSelfService()
                || App.getInstance().isPaymentMethodCashlessEnabled()
                || App.getInstance().isPaymentMethodCardEnabled()
                || App.getInstance().getSelectedOption() != null) {
        } else {
            // Reached only when none of the four conditions above holds.
            paymentMethodBtn.setVisibility(View.GONE);
        }
        commentTv = (TextView) findViewById(R.id.comment_tv);
        commentBtn = findViewById(R.id.comment_btn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the current comment; the entered text replaces it and is
                // shown in commentTv.
                CommentDialog dialog = new CommentDialog(NewOrderAdvancedActivity.this, comment);
                dialog.setListener(new CommentDialog.CommentCallback() {
                    @Override
                    public void onCommentEntered(String comment) {
                        NewOrderAdvancedActivity.this.comment = comment;
                        commentTv.setText(NewOrderAdvancedActivity.this.comment);
                    }
                });

                dialog.show();
            }
        });

        discountKeyTv = (TextView) findViewById(R.id.discount_key_tv);
        discountKeyBtn = findViewById(R.id.discount_key_btn);

        // The discount key row exists only when the feature is enabled, with a click handler that
        // checks the key.
        if (App.getInstance().isDiscountKeyEnabled()) {
            discountKeyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiscountKeyDialog dialog = new DiscountKeyDialog(NewOrderAdvancedActivity.this);

                    dialog.setListener(new DiscountKeyDialog.DiscountKeyCallback() {
                        @Override
                        public void onDiscountKeyEntered(String key) {
                            // The loading dialog stays up until CheckDiscountKeyTask closes it in
                            // either callback.
                            showProgress(R.string.please_wait);
                            handler.post(new CheckDiscountKeyTask(key));
                        }
                    });

                    dialog.show();
                }
            });

            discountKeyBtn.setVisibility(View.VISIBLE);
        } else {
            discountKeyBtn.setVisibility(View.GONE);
        }
        selectionTypeTv = (TextView) findViewById(R.id.selection_type_tv);

        simulateProgressBar = (LinearLayout) findViewById(R.id.simulate_progress_bar);
        View simulateProgressIv = findViewById(R.id.simulate_progress_iv);
        // The spinner animation starts once here and keeps running while the bar is hidden or
        // shown.
        Animation progressRotation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
        simulateProgressIv.startAnimation(progressRotation);

        arrivalTimeTv = (TextView) findViewById(R.id.arrival_time_tv);
        priceTv = (TextView) findViewById(R.id.price_tv);
        priceTv.setSelected(true);
        estimatedPriceTv = (TextView) findViewById(R.id.estimated_price_tv);
        simulateConnectionErrorTv = (TextView) findViewById(R.id.simulate_connection_error_tv);
        simulateEnterAddressTv = (TextView) findViewById(R.id.simulate_enter_address_tv);
        // Initial caption only; updatePriceLabel may change it after simulations.
        if (App.getInstance().isGuaranteedPriceEnabled()) {

            estimatedPriceTv.setText(R.string.price_guaranteed);
        }

        // Places passed in by the caller are applied without a refresh; setPickupDate below posts
        // the first simulation.
        Place addressFrom = getIntent().getParcelableExtra("address_from");
        if (addressFrom != null) {
            setFromAddress(addressFrom);
        }

        Place addressTo = getIntent().getParcelableExtra("address_to");
        if (addressTo != null) {
            setToAddress(addressTo);
        }

        // pickup_date holds epoch milliseconds. A value of 0 or a missing extra means an immediate
        // order, handled by setPickupDate(null).
        long pickupTime = getIntent().getLongExtra("pickup_date", 0);
        if (pickupTime > 0) {
            Date date = new Date();
            date.setTime(pickupTime);
            setPickupDate(date);
        } else {
            setPickupDate(null);
        }

        // A missing selection_type gives 0, which setSelectionType labels as cheapest.
        int type = getIntent().getIntExtra("selection_type", 0);
        TaxiInfo taxi = getIntent().getParcelableExtra("selected_taxi");
        setSelectionType(type, taxi);

        priceMode = getIntent().getIntExtra("fixy_mode", 1);

        // With card payment or priceMode 2, the type is 0 and the button disabled while the card
        // list loads. The timeout is posted before execute, so a fallback is in place whatever the
        // task does.
        if (App.getInstance().isPaymentMethodCardEnabled() || priceMode == 2) {
            paymentType = 0;
            paymentMethodBtn.setEnabled(false);
            uiHandler.postDelayed(cardTimeoutRunnable, 5000L);
            cardsTask = new CardsLoaderTask();
            cardsTask.execute();
        } else {
            paymentType = 1;
            paymentMethodTv.setText(R.string.cash);
        }

        serviceType = getIntent().getIntExtra("service_type", 0);
        // getStringExtra returns null when the extra is absent, and that value is then sent with
        // requests.
        serviceDetails = getIntent().getStringExtra("service_details");

        View serviceBlock = findViewById(R.id.service_block);

        // Services 1 and 2 show their details line, and 3 and 4 hide it. Any other non-zero value
        // leaves the type label unset but still shows the block.
        if (serviceType == 0) {
            serviceBlock.setVisibility(View.GONE);
        } else {
            TextView serviceTypeTv = (TextView) findViewById(R.id.service_type_tv);
            TextView serviceDetailsTv = (TextView) findViewById(R.id.service_details_tv);

            if (serviceType == 1) {
                serviceTypeTv.setText(R.string.shopping);
                serviceDetailsTv.setText(serviceDetails);
                serviceDetailsTv.setVisibility(View.VISIBLE);
            } else if (serviceType == 2) {
                serviceTypeTv.setText(R.string.medicines);
                serviceDetailsTv.setText(serviceDetails);
                serviceDetailsTv.setVisibility(View.VISIBLE);
            } else if (serviceType == 3) {
                serviceTypeTv.setText(R.string.parcel);
                serviceDetailsTv.setVisibility(View.GONE);
            } else if (serviceType == 4) {
                serviceTypeTv.setText(R.string.premium);
                serviceDetailsTv.setVisibility(View.GONE);
            }
            serviceBlock.setVisibility(View.VISIBLE);
        }

        // Simple mode hides the extra rows; onResume may then send the order without user action.
        if (App.getInstance().isSimpleMode()) {
            hideExtraOptions();
        }

    }

    /**
     * The loading dialog is dismissed first so its window does not outlive the activity. The
     * worker thread quits last.
     */
    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
        stopWorkerThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding here pairs with the bind in onResume.
        serviceClient.unbindService();
    }

    /**
     * Each resume records a screen view, checks the session, binds the payment service, simulates
     * again, may auto-send in simple mode and fetches the server's order list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        analytics.setScreenName("NewOrderAdvancedActivity");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
        App.getInstance().restartIfNoSession();

        serviceClient.bindService();

        if (fromAddress.hasLocation()) {
            // The current corporate is updated from the pickup point before the simulation is
            // posted.
            App.getInstance().updateCurrentCorporate(fromAddress.toLatLng());
            // No new simulation is posted while the order dialog is showing.
            if (orderDialog == null || !orderDialog.isShowing()) {
                refreshPrice();
            }
        }

        // Simple mode sends without user action. orderInProgress stops later resumes from sending
        // again.
        if (App.getInstance().isSimpleMode() &&
                !orderInProgress &&
                validateOrder() &&
                NetworkUtils.ensureNetwork(this)) {
            sendOrder();
        }

        // isActive decides whether a non-empty server list opens CurrentOrdersActivity.
        handler.post((new GetOrdersTask(App.getInstance().getCredentials().login, App.getInstance().isActive())));

    }

    /**
     * Fetches the user's orders from the order server, adds any that App's map lacks, and sends
     * those to the HTTP API.
     */
    class GetOrdersTask extends GetOrdersRunnable {
        public final String tag = "GetOrdersTask";

        /**
         * key is the login that onResume passes in; showListOnSuccess decides whether a non-empty
         * reply opens the orders list.
         */
        public GetOrdersTask(String key, boolean showListOnSuccess) {
            super(key, NewOrderAdvancedActivity.this, App.getInstance().getCorporateLocation());
            userKey = key;
            showOrdersOnSuccess = showListOnSuccess;
            Log.i(tag, "GetOrdersTask" + " " + userKey);
        }

        String userKey;

        boolean showOrdersOnSuccess;

        @Override
        public void onSuccess(final OrderListReply reply) {
            Log.i(tag, "onResult = " + reply.id + " orders size " + reply.orders.size());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Order> missingOrders = new ArrayList<Order>();
                    // An order counts as known when some entry in App matches both corporateId and
                    // id. Example: a reply with (corp 5, id 10) and (5, 11) against App holding
                    // (5, 10) adds and syncs only (5, 11).
                    for (Order profile : reply.orders) {
                        boolean isFound = false;

                        for (Order knownOrder : App.getInstance().getOrders().values()) {
                            if (profile != null && knownOrder != null && profile.corporateId == knownOrder.corporateId && profile.id == knownOrder.id) {
                                isFound = true;
                            }
                        }
                        if (!isFound) {
                            Log.i(tag, "missing orderId = " + profile.id + " street name :" + profile.fromAddress);
                            missingOrders.add(profile);
                        }

                    }

                    for (Order order : missingOrders) {
                        LongPair key = new LongPair(order.id, order.corporateId);
                        App.getInstance().addOrder(key, order);
                        // Each missing order is stored in App on the main thread, then registered
                        // remotely on the worker thread.
                        handler.post(new SyncOrderRunnable(order));
                    }
                    // The check uses the size of the whole reply, not only the missing orders, so
                    // any order on the server opens the list when requested.
                    if (reply.orders.size() > 0) {
                        if (showOrdersOnSuccess) {
                            startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    }
                }
            });

        }

        /**
         * Only error 2 is retried, 2000 ms later, with the login and isActive read again. Other
         * errors end the fetch without a message.
         */
        @Override
        public void onError(final int error) {
            if (error == 2) {

                Log.e(tag, "Failed to get orders data . Try again!");
                handler.postDelayed(new GetOrdersTask(App.getInstance().getCredentials().login, App.getInstance().isActive()),
                        2 * 1000);
            }
        }

        /**
         * Registers one newly found order with the HTTP API using action code 1, the same code
         * SaveOrderRunnable uses. Runs on the worker thread.
         */
        class SyncOrderRunnable implements Runnable {
            Order order;

            public SyncOrderRunnable(Order order) {
                this.order = order;
            }

            @Override
            public void run() {
                HttpApiConnection connection = new HttpApiConnection(
                        App.getInstance().getCredentials(),
                        App.getInstance().getApiUrl());

                LongPair orderKey = new LongPair(order.id, order.corporateId);

                Place fromPlace = order.getFromPlace();
                Place toPlace = order.getToPlace();

                Date pickupDate = order.pickupDate;
                Date createdDate = order.pickupDate;
                connection.addOrRemoveOrder(orderKey, 1, fromPlace, toPlace, pickupDate, createdDate);

            }
        }
    }

    /**
     * True only when both places are non-null and have contact info. It feeds the guaranteed
     * caption and is sent with each new order.
     */
    public boolean isAddressComplete() {
        if (fromAddress != null && fromAddress.hasContactInfo()) {
            if (toAddress != null && toAddress.hasContactInfo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a discount key on the order server. Both callbacks close the loading dialog on the
     * main thread.
     */
    class CheckDiscountKeyTask extends CheckDiscountKeyRunnable {
        String key;

        public CheckDiscountKeyTask(String key) {
            super(key, NewOrderAdvancedActivity.this, App.getInstance().getCorporateLocation());
            this.key = key;
        }

        @Override
        public void onSuccess(final EntryReply reply) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    final String tag = "CheckDiscountKeyRunnable";
                    Log.i(tag, "CheckDiscountKeyTask m_status = " + reply.code);

                    // Code 1 accepts the key, which is kept and shown as its name followed by a
                    // minus and the amount. Any other code resets it.
                    if (reply.code == 1) {
                        discountCard = reply.discount;
                        discountKeyTv.setText(discountCard.name + " -" + discountCard.getAmount());
                        App.getInstance().showToast(R.string.discount_key_set);
                    } else {
                        showKeyNotSet();
                    }

                    // Simulated again after either reply code, since the discount feeds the price;
                    // the error path keeps the old price text.
                    refreshPrice();
                }
            });
        }

        @Override
        public void onError(final int error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    final String tag = "CheckDiscountKeyRunnable";
                    Log.e(tag, "CheckDiscountKeyTask error");
                    showKeyNotSet();
                }
            });
        }

        /**
         * Resets to an empty Discount so later requests carry none, clears the label and shows a
         * message.
         */
        private void showKeyNotSet() {
            discountCard = new Discount();
            discountKeyTv.setText("");
            MessageDialog messageDialog = new MessageDialog(NewOrderAdvancedActivity.this,
                    getString(R.string.discount_key_not_set), null);
            messageDialog.show();
        }
    }

    /**
     * Sends a new order. Building it sets orderInProgress.
     */
    class AddOrderRunnable extends app.order.AddOrderRunnable {
        Order order;

        public AddOrderRunnable(Order order, String email, int type, int selectedTaxiId, double price,
                                boolean isRegisteredUser, Discount discountCard, String serviceType, String serviceDetails,
                                String espagoClientId, int espagoClientType, int espagoClientOption) {
            super(order, email, type, selectedTaxiId, price, isRegisteredUser, discountCard, serviceType,
                    serviceDetails, espagoClientId, espagoClientType, espagoClientOption, NewOrderAdvancedActivity.this,
                    App.getInstance().getCorporateLocation());
            orderInProgress = true;
            this.order = order;
        }

        @Override
        public void onSuccess(final StatusReply reply) {
            final String tag = "AddOrderRunnable";
            Log.i(tag, "m_status = " + reply.statusCode);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // The reply's order id is stored, and the status poll relies on
                    // it.
                    orderId = reply.orderId;

                    // Status 1 shows the dialog in state 3 and status 3 in state 2, and both then
                    // save the order. Status 8 offers the orders list. Codes 2, 4, 5, 6, 7 and 9
                    // show a message, and any other code does nothing beyond closing the loading
                    // dialog.
                    switch (reply.statusCode) {
                        case 1:
                            orderDialog.show();
                            orderDialog.updateState(new IdRef(3));
                            order.id = reply.orderId;
                            postAddOrder(order);
                            // Separate date objects mean a chosen pickup time, so the dialog
                            // closes and a non-cancelable message offers the orders list. An
                            // immediate order keeps the dialog and starts polling.
                            if (order.pickupDate != order.createdDate) {
                                orderDialog.dismiss();
                                MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this,
                                        NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_term_order_added), null);
                                dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        finish();
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                scheduleOrderStatusPoll();
                            }
                            break;

                        case 2:
                            MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this,
                                    NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_failed_to_add_order), null);
                            dialog.show();
                            break;

                        case 4:
                            MessageDialog messageDialog = new MessageDialog(
                                    NewOrderAdvancedActivity.this,
                                    NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_wrong_preference), null);
                            messageDialog.show();
                            break;

                        case 5:
                            // The minimum advance time is divided by 60 before it fills the
                            // message.
                            String message = String.format(
                                    NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_wrong_pickup_date),
                                    String.valueOf(App.getInstance().getMinPickupAdvanceTime() / 60));

                            MessageDialog lowNoticeDialog = new MessageDialog(
                                    NewOrderAdvancedActivity.this,
                                    message, null);
                            lowNoticeDialog.show();
                            break;

                        case 6:
                            MessageDialog failedDialog = new MessageDialog(
                                    NewOrderAdvancedActivity.this,
                                    NewOrderAdvancedActivity.this.getString(R.string.failure),
                                    NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_application_disabled));

                            // Call opens the corporate phone flow, and OK only closes the dialog.
                            failedDialog.setPositiveButton(R.string.CALL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callCorporatePhone();
                                }
                            });

                            failedDialog.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            failedDialog.show();
                            break;

                        case 7:
                            MessageDialog taxiNotAvailableDialog = new MessageDialog(
                                    NewOrderAdvancedActivity.this,
                                    NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_missing_taxi), null);
                            taxiNotAvailableDialog.show();
                            break;

                        case 9:
                            MessageDialog alert = new MessageDialog(
                                    NewOrderAdvancedActivity.this,
                                    NewOrderAdvancedActivity.this.getString(R.string.selected_taxi_not_available_warning),
                                    null);
                            alert.show();
                            break;

                        case 3:
                            orderDialog.show();
                            orderDialog.updateState(new IdRef(2));

                            // With discounts enabled, this path shows the dialog without starting
                            // a poll.
                            if (!App.getInstance().isDiscountEnabled()) {
                                scheduleOrderStatusPoll();
                            }

                            // The server id is set before saving, because SaveOrderRunnable keys
                            // the entry by it.
                            order.id = reply.orderId;
                            postAddOrder(order);
                            break;

                        case 8:
                            MessageDialog existingDialog = new MessageDialog(NewOrderAdvancedActivity.this,
                                    NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_existing), null);
                            // The existing-order message is non-cancelable; its button opens the
                            // orders list and closes this screen.
                            existingDialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                                }
                            });
                            existingDialog.setCancelable(false);
                            existingDialog.show();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * An add error starts a last-order lookup, with retryCount allowing two attempts, instead
         * of showing an error at once.
         */
        @Override
        public void onError(final int error) {
            final String tag = "AddOrderRunnable";
            Log.i(tag, "onError " + error);
            retryCount = 2;
            handler.post(new GetLastOrderRunnable(order));
        }
    }

    /**
     * Runs on the worker thread. It queues the local insert on the main thread, then registers the
     * order with the HTTP API using action code 1. The key uses the current corporate id.
     */
    public class SaveOrderRunnable implements Runnable {
        Order order;

        public SaveOrderRunnable(Order order) {
            this.order = order;
        }

        @Override
        public void run() {

            HttpApiConnection connection = new HttpApiConnection(
                    App.getInstance().getCredentials(),
                    App.getInstance().getApiUrl());

            final LongPair orderKey = new LongPair(order.id, App.getInstance().getCorporateId());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // App's order map is written on the main thread.
                    App.getInstance().addOrder(orderKey, order);
                }
            });

            Place fromPlace = order.getFromPlace();
            Place toPlace = order.getToPlace();
            connection.addOrRemoveOrder(
                    orderKey,
                    1,
                    fromPlace,
                    toPlace,
                    order.pickupDate,
                    order.createdDate);
        }
    }

    /**
     * Deletes with action code 2 and no places or dates. The local entry is removed only when the
     * response reports success, so a failed call leaves it in App's map.
     */
    class RemoveOrderRunnable implements Runnable {

        long orderId;

        public RemoveOrderRunnable(long orderId) {
            this.orderId = orderId;
        }

        @Override
        public void run() {

            HttpApiConnection connection = new HttpApiConnection(
                    App.getInstance().getCredentials(),
                    App.getInstance().getApiUrl());

            final LongPair key = new LongPair(orderId, App.getInstance().getCorporateId());
            ApiResponse response = connection.addOrRemoveOrder(key, 2, null, null, null, null);

            if (response != null && response.isSucceeded()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getOrders().remove(key);
                    }
                });
            }
        }
    }

    /**
     * Recovers after an add error by asking the server for the user's last order, then continues
     * as the add reply would.
     */
    class GetLastOrderRunnable extends app.order.GetLastOrderRunnable {
        Order order;

        public GetLastOrderRunnable(Order order) {
            super(order, NewOrderAdvancedActivity.this, App.getInstance().getCorporateLocation());

            this.order = order;
        }

        @Override
        public void onSuccess(final LastOrderReply ack) {
            final String tag = "GetLastOrderRunnable";
            Log.i(tag, "m_status = " + ack.status + " orederId = " + ack.orderId);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog alert;
                    dismissProgress();
                    orderId = ack.orderId;

                    // Status 2 mirrors status 3 of the add reply, and status 1 mirrors status
                    // 1. Any other value is reported as a failed add.
                    switch (ack.status) {
                        // Unlike status 3 of the add reply, this always starts polling, whether or
                        // not discounts are enabled.
                        case 2:
                            orderDialog.show();
                            orderDialog.updateState(new IdRef(2));
                            scheduleOrderStatusPoll();
                            order.id = ack.orderId;
                            postAddOrder(order);
                            break;

                        case 1:
                            orderDialog.show();
                            orderDialog.updateState(new IdRef(3));
                            if (order.pickupDate != order.createdDate) {
                                orderDialog.dismiss();
                                MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this,
                                        NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_term_order_added), null);
                                dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        finish();
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                scheduleOrderStatusPoll();
                            }
                            // The id is stored and the order saved in both the scheduled and the
                            // immediate branch.
                            order.id = ack.orderId;
                            postAddOrder(order);
                            break;

                        default:
                            alert = new MessageDialog(NewOrderAdvancedActivity.this,
                                    NewOrderAdvancedActivity.this.getString(R.string.add_order_replay_failed_to_add_order), null);
                            alert.show();
                            break;
                    }

                }
            });
        }

        /**
         * Each error uses up one attempt. While attempts remain, the lookup is posted again with
         * no delay; at 0 a connection error is shown, and its OK button marks the app active and
         * closes the screen.
         */
        @Override
        public void onError(final int error) {
            final String tag = "GetLastOrderRunnable";
            Log.i(tag, "onError " + error);
            retryCount--;
            if (retryCount <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();

                        MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this,
                                NewOrderAdvancedActivity.this.getString(R.string.connection_error), null);
                        dialog.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.getInstance().setActive(true);
                                NewOrderAdvancedActivity.this.finish();
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                handler.post(new GetLastOrderRunnable(order));
            }
        }
    }

    /**
     * Simulates the order for arrival time and price. The reply status is stored in taxiStatus,
     * which the Fixy check in validateOrder reads.
     */
    class SimulateRunnable extends app.order.SimulateRunnable {
        /**
         * The order the simulation was built from. Its date identity decides immediate versus
         * scheduled display when the reply arrives.
         */
        Order order;

        /**
         * Takes selectionType, the taxi id (0 when none), discount and service at construction, so
         * later changes do not affect this request.
         */
        public SimulateRunnable(Order order) {
            super(
                    order,
                    selectionType,
                    selectedTaxi == null ? 0 : selectedTaxi.id,
                    discountCard,
                    serviceType == 0 ? "" : Integer.toString(serviceType),
                    serviceDetails,
                    order.cashlessId,
                    order.cashlessType,
                    order.cashlessSubtype,
                    NewOrderAdvancedActivity.this,
                    App.getInstance().getCorporateLocation());
            this.order = order;
        }

        @Override
        public void onSuccess(final SimulationReply reply) {
            final String tag = "SimulateRunnable";
            Log.i(tag, reply.toString());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Spinner and error are hidden. estimatedPriceTv is hidden here, and only
                    // branches that show a price make it visible again.
                    simulateProgressBar.setVisibility(View.GONE);
                    simulateConnectionErrorTv.setVisibility(View.GONE);
                    estimatedPriceTv.setVisibility(View.GONE);
                    taxiStatus = reply.status;

                    // By the labels shown, status 1 is a taxi found, 5 no taxi available, 2 and 4
                    // a wrong preference and 3 a missing taxi. Any other status only clears the
                    // spinner.
                    switch (reply.status) {
                        case 1:
                            // With support enabled, arrival time goes to arrivalTimeTv and price
                            // to priceTv. Without it, priceTv shows the arrival time and no price
                            // is shown.
                            if (App.getInstance().isSupportEnabled()) {
                                arrivalTimeTv.setVisibility(View.VISIBLE);

                                if (order.pickupDate == order.createdDate) {
                                    arrivalTimeTv.setText(getString(R.string.arrival_time) +
                                            DateUtils.formatArrivalTime(NewOrderAdvancedActivity.this, reply.arrivalTime));

                                } else {
                                    arrivalTimeTv.setText(getString(R.string.term_order));
                                }

                                arrivalTimeTv.setSelected(true);
                                priceTv.setVisibility(View.GONE);
                                // A service order with a positive price shows it through
                                // formatDistance; the caption stays visible only for service 4.
                                if (reply.price > 0 && serviceType != 0) {
                                    priceTv.setText(MoneyFormat.format(GeoUtils.formatDistance(reply.price)));
                                    priceTv.setVisibility(View.VISIBLE);
                                    if (serviceType != 4) {
                                        estimatedPriceTv.setVisibility(View.GONE);
                                    } else {
                                        estimatedPriceTv.setVisibility(View.VISIBLE);
                                    }
                                } else if ((reply.price > 0) && order.getToPlace().hasLocation()) {
                                    // A price above the max estimated price is shown as to be
                                    // determined.
                                    if (reply.price > App.getInstance().getMaxEstimatedPrice()) {
                                        priceTv.setText(getString(R.string.to_determine));
                                    } else {
                                        // In priceMode 2, guaranteedPrice is also stored for
                                        // sendOrder.
                                        if (priceMode == 2) {
                                            guaranteedPrice = GeoUtils.calculatePrice(reply.price, reply.rate);
                                            priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceWithRate(reply.price, reply.rate)));
                                        } else if (priceMode == 1) {
                                            priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceRangeWithRate(reply.price, reply.rangeRate)));
                                        } else {
                                            priceTv.setText(
                                                    MoneyFormat.format(GeoUtils.formatPriceRange(reply.price,
                                                            order.createdDate == order.pickupDate ? false : true)));
                                        }
                                    }
                                    priceTv.setVisibility(View.VISIBLE);
                                    updatePriceLabel();
                                    estimatedPriceTv.setVisibility(View.VISIBLE);
                                }
                                // Stored even when the price is 0 or above the maximum.
                                estimatedPrice = reply.price;
                            } else {
                                if (order.pickupDate == order.createdDate) {
                                    String arrivalTimeStr = DateUtils.formatArrivalTime(NewOrderAdvancedActivity.this,
                                            reply.arrivalTime);

                                    // A time that formats as the unknown string is shown as a
                                    // missing taxi, and priceTv stays hidden.
                                    if (arrivalTimeStr.equalsIgnoreCase(getString(R.string.unknown))) {
                                        arrivalTimeTv.setText(getString(R.string.missing_taxi));
                                        arrivalTimeTv.setVisibility(View.VISIBLE);
                                    } else {
                                        priceTv.setText(arrivalTimeStr);
                                        arrivalTimeTv.setText(getString(R.string.arrival_time_small));
                                        arrivalTimeTv.setVisibility(View.VISIBLE);
                                        priceTv.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    priceTv.setText(getString(R.string.term_order));
                                    priceTv.setVisibility(View.VISIBLE);
                                }

                                arrivalTimeTv.setSelected(true);
                            }

                            // With Fixy enabled the simulated taxi replaces the selection unless the
                            // user fixed a taxi with selection type 3.
                            if (App.getInstance().isFixyEnabled() && selectionType != 3) {
                                if (reply.taxi != null) {
                                    selectedTaxi = reply.taxi;
                                }
                            }

                            // Hides the arrival line when ASAP ordering is off, after the branches
                            // above may have shown it.
                            if (!App.getInstance().isAsapOrderEnabled()) {
                                arrivalTimeTv.setVisibility(View.GONE);
                            }
                            break;

                        // The taxi is not available; the popup appears only for immediate orders
                        // when isFixyEnabled is on, matching validateOrder.
                        case 5:
                            arrivalTimeTv.setVisibility(View.VISIBLE);
                            arrivalTimeTv.setText(getString(R.string.taxi_not_available));
                            arrivalTimeTv.setSelected(true);
                            if (App.getInstance().isFixyEnabled() && order.pickupDate == order.createdDate) {
                                showErrorMessage(R.string.selected_taxi_not_available_warning);
                            }
                            break;

                        case 2:
                        case 4:
                            arrivalTimeTv.setVisibility(View.VISIBLE);
                            arrivalTimeTv.setText(getString(R.string.wrong_preference_error));
                            arrivalTimeTv.setSelected(true);
                            if (App.getInstance().isFixyEnabled() && order.pickupDate == order.createdDate) {
                                showErrorMessage(R.string.selected_taxi_not_available_warning);
                            }
                            break;

                        // An immediate order shows missing taxi. A scheduled one shows the
                        // term-order text in the arrival line with support enabled, or in the
                        // price line without it.
                        case 3:
                            if (order.pickupDate == order.createdDate) {
                                arrivalTimeTv.setText(getString(R.string.missing_taxi));
                                arrivalTimeTv.setVisibility(View.VISIBLE);

                                if (App.getInstance().isFixyEnabled()) {
                                    showErrorMessage(R.string.selected_taxi_not_available_warning);
                                }
                            } else if (App.getInstance().isSupportEnabled()) {
                                arrivalTimeTv.setText(getString(R.string.term_order));
                                arrivalTimeTv.setVisibility(View.VISIBLE);
                            } else {
                                priceTv.setText(getString(R.string.term_order));
                                priceTv.setVisibility(View.VISIBLE);
                            }

                            arrivalTimeTv.setSelected(true);
                            // Price display follows the same rules as status 1.
                            if (reply.price > 0 && serviceType != 0) {
                                priceTv.setText(MoneyFormat.format(GeoUtils.formatDistance(reply.price)));
                                priceTv.setVisibility(View.VISIBLE);
                                if (serviceType != 4) {
                                    estimatedPriceTv.setVisibility(View.GONE);
                                } else {
                                    estimatedPriceTv.setVisibility(View.VISIBLE);
                                }
                            } else if (reply.price > 0 && (order.getToPlace().hasLocation() || serviceType != 0)) {
                                if (reply.price > App.getInstance().getMaxEstimatedPrice()) {
                                    priceTv.setText(getString(R.string.to_determine));
                                } else {
                                    if (priceMode == 2) {
                                        guaranteedPrice = GeoUtils.calculatePrice(reply.price, reply.rate);
                                        priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceWithRate(reply.price, reply.rate)));
                                    } else if (priceMode == 1) {
                                        priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceRangeWithRate(reply.price, reply.rangeRate)));
                                    } else {
                                        priceTv.setText(
                                                MoneyFormat.format(GeoUtils.formatPriceRange(reply.price,
                                                        order.createdDate == order.pickupDate ? false : true)));
                                    }
                                }
                                if (serviceType == 4) {
                                    estimatedPriceTv.setVisibility(View.VISIBLE);
                                }
                                priceTv.setVisibility(View.VISIBLE);
                                updatePriceLabel();
                                estimatedPriceTv.setVisibility(View.VISIBLE);
                            }

                            // On this path estimatedPrice changes only when priceMode is not 0;
                            // status 1 always updates it.
                            if (priceMode != 0) {
                                estimatedPrice = reply.price;
                            }

                            if (!App.getInstance().isAsapOrderEnabled()) {
                                arrivalTimeTv.setVisibility(View.GONE);
                            }
                            break;
                        default:
                    }

                }
            });
        }

        /**
         * A failed simulation leaves taxiStatus and prices unchanged and shows only the connection
         * error label.
         */
        @Override
        public void onError(final int error) {
            final String tag = "SimulateRunnable";
            Log.i(tag, "onError " + error);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    simulateProgressBar.setVisibility(View.GONE);
                    arrivalTimeTv.setVisibility(View.GONE);
                    priceTv.setVisibility(View.GONE);
                    estimatedPriceTv.setVisibility(View.GONE);
                    simulateConnectionErrorTv.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * One status poll for an order id fixed at construction; each poll schedules the next.
     */
    class GetOrderStatusRunnable extends OrderStatusTask {

        public GetOrderStatusRunnable(long orderId) {
            super(orderId, NewOrderAdvancedActivity.this, App.getInstance().getCorporateLocation());

        }

        @Override
        public void onSuccess(final OrderStatusReply reply) {
            // Cleared before the UI work is queued, so a dismiss after a successful poll sends
            // state 13.
            connectionFailed = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String tag = "GetOrderStatusRunnable";

                    Log.i(tag, "GetOrderStatusTask m_status=" + reply.id);

                    // Reply 1 carries the real status in ref. Reply 2 is handled as status 10,
                    // which removes the order and stops tracking.
                    switch (reply.id) {
                        case 1:
                            handleOrderStatus(reply.ref);
                            break;

                        case 2:
                            handleOrderStatus(new IdRef(10));
                            break;

                        default:

                    }

                    // Runs after handleOrderStatus could reset orderId, and the next poll uses the
                    // current orderId.
                    if (orderId != 0) {
                        handler.postDelayed(new GetOrderStatusRunnable(orderId), 3000L);
                    }
                }
            });
        }

        @Override
        public void onError(final int error) {
            // Only error 2 with a tracked order retries after 3000 ms and sets connectionFailed.
            // Other errors end the loop.
            if (error == 2 && orderId != 0) {
                final String tag = "GetOrderStatusRunnable";
                Log.e(tag, "Failed to get orders m_status . Try again!");

                handler.postDelayed(new GetOrderStatusRunnable(orderId), 3000L);
                connectionFailed = true;
            }
        }
    }

    /**
     * Sends a state for an order; the result value is only logged.
     */
    class SetOrderStateRunnable extends SetOrderStateTask {
        public SetOrderStateRunnable(long orderId, IdRef status) {

            super(orderId, status, NewOrderAdvancedActivity.this, App.getInstance().getCorporateLocation());

        }

        @Override
        public void onSuccess(final IntPacket result) {
            final String tag = "SetOrderStateRunnable";
            Log.i(tag, "SetOrderStateTask m_status=" + result.value);
        }
    }

    @Override
    public void onActualizationRequired() {
        // The dialog is shown through runOnUiThread, so this callback may arrive on any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(NewOrderAdvancedActivity.this);
            }
        });
    }

    /**
     * Setting the field to null lets showProgress create a new dialog next time.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reads orderId when called, so the state goes to the order tracked at that moment.
     */
    private void postSetOrderState(final IdRef status) {
        handler.post(new SetOrderStateRunnable(orderId, status));
    }

    private void scheduleRemoveOrder(final long id) {
        handler.post(new RemoveOrderRunnable(id));
    }

    /**
     * Iterator.remove avoids ConcurrentModificationException. One simulation is posted for each
     * removed option, and none when nothing is removed.
     */
    private void removeSelectedOptions() {
        Iterator<ServiceOption> iterator = selectedOptions.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().selected) {
                iterator.remove();
                refreshPrice();
            }
        }
    }

    /**
     * address must be non-null, since its text and coordinates are read. The current corporate
     * follows the pickup point, and callers refresh the price themselves.
     */
    private void setFromAddress(final Place address) {
        fromAddress = address;
        addressFromTv.setText(address.toString());

        App.getInstance().updateCurrentCorporate(fromAddress.toLatLng());
    }

    /**
     * A place without a location hides the destination row and switches the header to from-only.
     */
    private void setToAddress(final Place address) {
        toAddress = address;

        if (toAddress.hasLocation()) {
            addressToTv.setText(toAddress.toString());
            addressToBlock.setVisibility(View.VISIBLE);
            fromToHeaderTv.setText(R.string.address_from_and_to);
        } else {
            addressToBlock.setVisibility(View.GONE);
            fromToHeaderTv.setText(R.string.address_from);
        }
    }

    /**
     * Type 3 needs a taxi and also disables preferences. Type 3 without a taxi reaches the last
     * branch, which keeps the value 3 with the cheapest label.
     */
    private void setSelectionType(final int selectionType, final TaxiInfo selectedTaxi) {
        if (selectionType == 3 && selectedTaxi != null) {
            this.selectionType = selectionType;
            this.selectedTaxi = selectedTaxi;
            selectionTypeTv.setText(selectedTaxi.name);

            preferencesBtn.setEnabled(false);
            preferencesIv.setVisibility(View.GONE);

        } else if (selectionType == 1) {
            this.selectionType = selectionType;
            selectionTypeTv.setText(getString(R.string.nearest_taxi));
            this.selectedTaxi = null;
        } else {
            this.selectionType = selectionType;
            selectionTypeTv.setText(getString(R.string.cheapest_taxi));
            this.selectedTaxi = null;
        }
    }

    /**
     * Reuses the open dialog if there is one, updating its message.
     */
    private void showProgress(final int id) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }

        progressDialog.setMessage(getString(id));
        progressDialog.show();
    }

    @Override
    public void onNoActualizationRequired() {
    }
}
