/*
 * Runs the main ordering screen. The user picks a pickup point and an optional destination on a
 * map or through address search, then sets payment, preferences, pickup date, comment and
 * discount, and the backend returns a simulated price and arrival time for each change. Network
 * calls are Runnables posted to two background HandlerThreads, one for order and pricing requests
 * and one for polling taxi positions, and their callbacks use runOnUiThread to update fields and
 * views. Each input change rebuilds an Order from the shared fields in buildOrderRequest and posts
 * a new SimulateTask. Placing an order runs AddOrderTask, falls back to GetLastOrderTask on error,
 * and then polls GetOrderStatusTask every 3 seconds while orderId is non-zero.
 */
package com.quanenor.tma.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import api.HttpApiConnection;
import cache.StopZones;
import app.net.CorporateAddress;
import app.net.OrderServerClient;
import cart.model.Corporate;
import model.Discount;
import model.IdRef;
import model.Order;
import model.TaxiInfo;
import model.TaxiPosition;
import app.dialog.AddressListDialog;
import app.dialog.CallDialog;
import app.dialog.CommentDialog;
import app.dialog.CorporatesDialog;
import app.dialog.DateTimePickerDialog;
import app.dialog.DiscountKeyDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.dialog.OrderDialog;
import app.dialog.PaymentMethodDialog;
import app.dialog.PreferencesPickerDialog;
import app.dialog.RefineAddressDialog;
import format.MoneyFormat;
import geocoder.ReverseGeocoder;
import listener.ResultListener;
import app.model.AppConfig;
import app.model.LongPair;
import app.model.PaymentCard;
import app.model.Place;
import app.model.SearchFilter;
import app.model.ServiceOption;
import billing.json.PaymentOption;
import protocol.EntryReply;
import protocol.IntPacket;
import protocol.ItemListReply;
import protocol.LastOrderReply;
import protocol.OrderDataReply;
import protocol.OrderListReply;
import protocol.OrderStatusReply;
import protocol.SimulationReply;
import protocol.StatusReply;
import task.CheckTask;
import app.api.ApiResponse;
import app.api.CardListResponse;
import app.order.AddOrderRunnable;
import app.order.CheckDiscountKeyRunnable;
import app.order.GetLastOrderRunnable;
import app.order.GetOrderDataRunnable;
import app.order.OrderStatusTask;
import app.order.GetOrdersRunnable;
import app.order.GetTaxiPositionListRunnable;
import app.order.SimulateRunnable;
import app.tasks.AddVoucherAccountsTask;
import task.FreeTicketsTask;
import task.VoucherAccountsTask;
import app.geo.DateUtils;
import app.geo.Coordinates;
import app.geo.ErrorLogger;
import app.geo.GeoUtils;
import app.geo.LastLocationStore;
import app.geo.NetworkUtils;
import app.geo.OrderConfirmFlow;
import app.voucher.api.VoucherApi;
import zones.Stop;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.quanenor.tma.application.App;
import com.quanenor.tma.service.GpsServiceClient;
import com.quanenor.tma.service.PaymentServiceClient;
import com.quanenor.tma.taxifixy.R;
import com.quanenor.tma.ui.view.Drawer;
import com.quanenor.tma.ui.view.EditAddressView;
import com.quanenor.tma.ui.view.FixyView;
import com.quanenor.tma.ui.view.OtherServicesView;
import com.quanenor.tma.ui.view.TaxiInfoView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OrderServerClient.Listener so it can pass itself to GetTaxisTask as the listener.
 * onActualizationRequired and onNoActualizationRequired are the callbacks it receives.
 */
public class MainAdvancedActivity extends FragmentActivity implements OrderServerClient.Listener {
    private static final String TAG = "MainAdvancedActivity";

    /**
     * Image names registered with the map style in addMapIcons. SymbolOptions in setupMapSymbols
     * and updateTaxiMarkers refer to the icons only by these strings, so the names must match in
     * both places.
     */
    private static final String ICON_ADDRESS_FROM = "icon-image-address-from";
    private static final String ICON_ADDRESS_TO = "icon-image-address-to";
    private static final String ICON_TAXI = "icon-image-taxi";

    // Address tabs
    private static final int FROM_ADDRESS = 1;
    /**
     * Values of addressMode. They decide whether applyAddress and showAddressHint write to the
     * pickup fields or the destination fields.
     */
    private static final int TO_ADDRESS = 2;

    // Payment types
    private static final int PAYMENT_TYPE_NONE = 0;
    /**
     * Values of paymentType. While PAYMENT_TYPE_NONE is set, the order click listener refuses to
     * continue and asks the user to choose a payment method, unless the app is cash-only, which
     * forces cash first.
     */
    private static final int PAYMENT_TYPE_CASH = 1;
    private static final int PAYMENT_TYPE_VOUCHER = 2;
    private static final int PAYMENT_TYPE_CARD = 3;
    private static final int PAYMENT_TYPE_IN_TAXI = 4;
    private static final int PAYMENT_TYPE_CASHLESS = 5;

    // Price states
    private static final int PRICE_STATE_NONE = 1;
    private static final int PRICE_STATE_ESTIMATED = 2;
    private static final int PRICE_STATE_GUARANTEED = 3;

    // Handler of the background task thread.
    private Handler handler = null;
    // Handler of the taxi positions thread.
    private Handler taxiHandler = null;
    /**
     * Quit in onDestroy. Pending and delayed messages on a quit looper are dropped, so retry
     * chains that are still scheduled stop at that point.
     */
    private HandlerThread handlerThread = null;
    private HandlerThread taxiHandlerThread = null;
    /**
     * Bound in onResume and unbound in onPause, so they are only bound while the screen is in the
     * foreground.
     */
    private GpsServiceClient gpsServiceClient = null;
    private PaymentServiceClient paymentServiceClient = null;
    private int priceState = PRICE_STATE_NONE;
    // Order comment.
    private String comment = null;
    // Order discount
    private Discount discount = new Discount();
    // Map with drivers' IDs as keys and their last known coordinates.
    private Map<Integer, LatLng> taxiPositions = new HashMap<>();
    /**
     * 0 means no service is selected and is sent as an empty string. Any other id is sent as its
     * decimal text, for example 12 becomes "12", in both SimulateTask and AddOrderTask.
     */
    private int selectedServiceId = 0;
    private String selectedServices = "";
    private Place fromAddress = new Place();
    private Place toAddress = new Place();
    private Date pickupDate = null;
    /**
     * Sent as the order type unless sendOrder overrides it. validateOrder rejects a scheduled
     * pickup date when this equals 3.
     */
    private int orderType = 1;

    /**
     * Only its id is sent. When it is null, SimulateTask and sendOrder send tariff id 0.
     */
    private TaxiInfo tariff = null;

    /**
     * Set from the FixyView tab. The value 2 requires a destination in validateOrder, makes
     * sendOrder use type 4 with estimatedPrice, forces a guaranteed price state, and leaves
     * payment at NONE when no card loads.
     */
    private int preferenceType = 0;
    private ArrayList<ServiceOption> preferences = new ArrayList<>();
    /**
     * guaranteedPrice goes into the type-3 ASAP branch of sendOrder. estimatedPrice is filled
     * by SimulateTask only in the booking branch (preferenceType 2) and is sent for type-4 orders.
     */
    private double guaranteedPrice = 0.0;
    private double estimatedPrice = 0.0;

    /**
     * AddOrderTask.onError sets this to 2, and GetLastOrderTask.onError pre-decrements it. The
     * first failure leaves 1, which is above 0, so the lookup is reposted. The second failure
     * leaves 0 and shows the connection error. That makes two lookups at most.
     */
    private int addOrderRetries = 0;

    /**
     * The order whose status is being polled. 0 means none; GetOrderStatusTask reschedules itself
     * only while this is non-zero, so clearOrderId ends the polling loop.
     */
    private long orderId = 0L;

    /**
     * Set when a status poll fails with code 2 and cleared by the next successful poll. The
     * OrderDialog timeout reads it to choose between a connection-error exit and sending a state
     * change to the server.
     */
    private boolean orderRetryPending = false;
    private int addressMode = FROM_ADDRESS;
    /**
     * Cleared in onPause and set in onResume. GetTaxisTask checks it before scheduling the next
     * poll.
     */
    private boolean taxiPolling = false;
    private LocationListener locationListener = null;
    private LocationManager locationManager = null;
    private Tracker analyticsTracker;

    private LoadingDialog loadingDialog;
    private OrderDialog orderStatusDialog;
    private EditAddressView editAddressView;
    private TaxiInfoView taxiInfoView = null;
    private int pendingCount = 0;
    /**
     * Stays non-null once the dialog has been built, so this activity shows it at most once. The
     * app-wide flag is set only when the user presses OK.
     */
    private MessageDialog newAddressDialog = null;
    private Animation fadeLoopAnimation;

    /**
     * Loaded with the app's stops in onCreate. applyAddress and reverseGeocode ask it whether a
     * place is accepted and, when it is not, offer the stops as a list of choices.
     */
    private StopZones stopZones = null;

    /**
     * At most one of voucherAccountNumber, cardNumber and cashlessCard is non-null, and it matches
     * paymentType. Every selection path sets one of them and nulls the other two before
     * buildOrderRequest copies them into the Order.
     */
    private int paymentType = PAYMENT_TYPE_NONE;
    private String voucherAccountNumber = null;
    private String cardNumber = null;
    private PaymentOption cashlessCard = null;

    /**
     * Started in onCreate when card payment is enabled. timeoutHandler runs timeoutRunnable 5
     * seconds later unless the task's onPostExecute removes it first.
     */
    private LoadPaymentMethodTask paymentLoadTask = null;
    private Handler timeoutHandler = new Handler();
    // Falls back to cash when the payment cards don't load in time.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the task is still pending or running. Cancelling it means its
            // onPostExecute will not run later and overwrite the cash choice made here.
            if (paymentLoadTask != null && (paymentLoadTask.getStatus() == AsyncTask.Status.PENDING
                    || paymentLoadTask.getStatus() == AsyncTask.Status.RUNNING)) {
                paymentLoadTask.cancel(true);
                paymentType = PAYMENT_TYPE_CASH;
                paymentMethodTv.setText(R.string.cash);
                voucherAccountNumber = null;
                cardNumber = null;
                cashlessCard = null;
                paymentMethodBlock.setEnabled(true);
            }
        }
    };

    // Map stuff
    private MapView mapView;
    private MapboxMap mapboxMap;

    /**
     * Looked up in onCreate. initMap uses mapView, mapBlock, addressBlock, footerBlock and
     * mapErrorBlock, so it must run after these lookups.
     */
    private ImageView addressFromIv;
    private ImageView addressToIv;
    private View addressToBlock;
    private TextView addressFromTv;
    private TextView addressToTv;
    private TextView gpsDisabledTv;
    private View myLocationView;
    private View mapBlock;
    private View mapErrorBlock;
    private DrawerLayout drawerLayout;
    private Drawer drawer;
    private OtherServicesView otherServicesView;
    private FixyView fixyView;
    private View addressBlock;
    private View destContainer;
    private Button setDestBtn;
    private Button skipDestBtn;
    private TextView infoMessageTv;
    private TextView orderTv;
    private View orderBlock;
    private View orderContainer;
    private View pickupDateBlock;
    private TextView pickupDateTv;
    private View paymentMethodBlock;
    private TextView paymentMethodTv;
    private View footerBlock;

    private ImageView discountIv;
    private TextView priceTv;
    private TextView preferencesTv;
    private View preferencesBlock;

    private ImageView commentIv;
    private View commentBlock;

    private View discountBlock;
    private View simulateProgressBar;
    private TextView enterAddressPromptTv;
    private TextView addressFromArrivalTimeTv;
    private TextView addressToArrivalTimeTv;

    private View topBarLayout;

    /**
     * Created only once the map style has loaded, in setupMapSymbols. Until then they stay null,
     * and updateFromMarker, updateToMarker and updateTaxiMarkers return without drawing.
     */
    private SymbolManager symbolManager;
    private Symbol fromSymbol;
    private Symbol toSymbol;
    private List<Symbol> taxiSymbols;
    private LocationComponent locationComponent;

    private boolean addOrderStarted = false;

    //region Map
    private void initMap(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);

        // The callback runs later. mapboxMap stays null until then, which is why moveCamera and
        // updateTaxiMarkers check it before use.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                mapboxMap = map;
                // The location component, icons and address symbols can only be set up inside this
                // style callback. An address applied before it fires leaves its marker hidden
                // until that address is applied again.
                map.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {
                        Log.i(TAG, "Mapbox is ready!");
                        UiSettings uiSettings = map.getUiSettings();
                        uiSettings.n0(false);
                        uiSettings.B0(Gravity.TOP | Gravity.RIGHT);

                        LocationComponentOptions locationComponentOptions = LocationComponentOptions.builder(MainAdvancedActivity.this).build();
                        LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(MainAdvancedActivity.this, style).locationComponentOptions(locationComponentOptions).build();
                        locationComponent = map.getLocationComponent();
                        locationComponent.activateLocationComponent(locationComponentActivationOptions);
                        locationComponent.setLocationComponentEnabled(true);
                        // Compass render mode
                        locationComponent.setRenderMode(RenderMode.COMPASS);

                        // Add custom icons
                        addMapIcons(style);
                        // Must follow addMapIcons, because the symbols created there name icons
                        // that have to exist in the style already.
                        setupMapSymbols(mapView, map, style);

                        // Move camera to the default center
                        moveCamera(App.getInstance().getDefaultRegion().getCenter(), 11.0, false);
                    }
                });
                // Both listeners registered on the map pass the given point to reverseGeocode and
                // return true.
                map.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(LatLng latLng) {
                        reverseGeocode(latLng);
                        return true;
                    }
                });
                map.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
                    @Override
                    public boolean onMapLongClick(LatLng latLng) {
                        reverseGeocode(latLng);
                        return true;
                    }
                });
            }
        });

        // Runs right after the map request, before the map is ready. The footer appears only when
        // neither the footer nor the pickup date is disabled.
        mapBlock.setVisibility(View.VISIBLE);
        addressBlock.setVisibility(View.VISIBLE);
        if (!App.getInstance().isFooterDisabled() && !App.getInstance().isPickupDateDisabled()) {
            footerBlock.setVisibility(View.VISIBLE);
        }
        mapErrorBlock.setVisibility(View.GONE);
    }

    //endregion

    private void showAddressBlock() {
        // Visibility is set when the fade starts, so the block appears as the animation begins.
        // The hide methods instead set INVISIBLE when the fade ends.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                addressBlock.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        addressBlock.startAnimation(animation);
    }

    private void showFooterBlock() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                footerBlock.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        footerBlock.startAnimation(animation);
    }

    private void showEditAddress() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                editAddressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        editAddressView.startAnimation(animation);
    }

    private void showNewAddressDialog() {
        // Both the field and the app-wide flag must allow it. Dismissing the dialog any way other
        // than OK leaves the flag unset, so another activity instance shows the dialog again.
        if (newAddressDialog == null && !App.getInstance().isNewAddressInfoShown()) {
            newAddressDialog = new MessageDialog(this, getString(R.string.new_address_selection), getString(R.string.new_address_selection_info));
            newAddressDialog.setPositiveButton(R.string.OK, (dialog, which) -> App.getInstance().setNewAddressInfoShown(true));
            newAddressDialog.show();
        }
    }

    private void showGpsDisabledDialog() {
        MessageDialog dialog = new MessageDialog(this, getString(R.string.gps_is_disabled), null);
        // The only button opens the system location settings, where the user can turn GPS on.
        dialog.setPositiveButton(R.string.OK, (dialog1, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        dialog.show();
    }

    private void showPickupDateBlock() {
        // The block is shown only when the footer and the pickup date are both enabled and
        // ASAP orders are allowed. Any one of these switches returns before the animation starts.
        if (App.getInstance().isFooterDisabled() || App.getInstance().isPickupDateDisabled() || !App.getInstance().isAsapOrderEnabled()) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pickupDateBlock.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        pickupDateBlock.startAnimation(animation);
    }

    /**
     * Disables the order button while a price request is in flight. SimulateTask reverses this
     * through hideSimulating in both onSuccess and onError.
     */
    private void showSimulating() {
        orderTv.setVisibility(View.GONE);
        orderBlock.setEnabled(false);
        simulateProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses a single LoadingDialog. dismissProgressDialog nulls the field, so the next call
     * builds a new dialog.
     */
    private void showProgressDialog(int resId) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(getString(resId));
        loadingDialog.show();
    }

    /**
     * Converts each stop into a Place for the list. Closing the dialog clears the current tab's
     * address through applyAddress(null, false). Picking a place applies it with addToCache true,
     * which also centers the camera.
     */
    private void showAddressChoiceDialog(List<Stop> stops) {
        final ArrayList<Place> addresses = new ArrayList<>();
        for (Stop stop : stops) {
            addresses.add(new Place(stop));
        }

        AddressListDialog dialog = new AddressListDialog(this, addresses);
        dialog.setListener(new AddressListDialog.AddressSelectListener() {
            @Override
            public void onClose() {
                applyAddress(null, false);
            }

            @Override
            public void onAddressSelected(Place address) {
                applyAddress(address, true);
            }
        });
        dialog.show();
    }

    private void showTopBar() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                topBarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        topBarLayout.startAnimation(animation);
    }

    /**
     * The count selects the plural form and also fills the message's format argument, so 3 tickets
     * gives the plural form formatted with 3. When the count is zero or less, nothing is shown.
     */
    private void loadFreeTicketsInfo() {
        new FreeTicketsTask(new FreeTicketsTask.Callback() {
            @Override
            public void onResult(Integer ticketsCount) {
                if (ticketsCount > 0) {
                    MessageDialog dialog = new MessageDialog(
                            MainAdvancedActivity.this,
                            MainAdvancedActivity.this.getString(R.string.free_tickets_dialog_header),
                            MainAdvancedActivity.this.getResources().getQuantityString(R.plurals.free_tickets_dialog_msg, ticketsCount, ticketsCount));
                    dialog.setPositiveButton(R.string.OK, (dialog1, which) -> {
                    });
                    dialog.show();
                }
            }
        }).execute();
    }

    //region Handler thread
    private void startHandlerThread() {
        // Background priority. Every Runnable on this looper runs one after another, so a slow
        // order call delays the price simulations posted after it.
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Kept separate so that taxi polling every 5 seconds never waits behind order and pricing
     * requests on the main worker.
     */
    private void startTaxiHandlerThread() {
        taxiHandlerThread = new HandlerThread(TAG + "TaxisTask", Process.THREAD_PRIORITY_BACKGROUND);
        taxiHandlerThread.start();

        taxiHandler = new Handler(taxiHandlerThread.getLooper());
    }

    /**
     * quit() discards messages that are still queued. The handler field keeps its reference, but
     * anything posted to it afterwards is never run.
     */
    private void stopHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    private void stopTaxiHandlerThread() {
        if (taxiHandlerThread != null) {
            taxiHandlerThread.quit();
            taxiHandlerThread = null;
        }
    }
    //endregion

    private void applyAddress(Place place, boolean addToCache) {
        // A place rejected by the cache (unless its source is 5) opens the stop list when stops
        // exist, and returns without changing the address. A rejected place with no stops, and a
        // null place, go straight to the current tab.
        Log.i(TAG, "setAddress " + (place != null ? place.toString() : "null"));
        if (place != null && place.source != 5 && !stopZones.accepts(place)) {
            List<Stop> stops = stopZones.getStops();
            if (stops != null && !stops.isEmpty()) {
                showAddressChoiceDialog(stops);
                return;
            }
        }

        if (addressMode == FROM_ADDRESS) {
            applyFromAddress(place, addToCache);
        } else {
            applyToAddress(place, addToCache);
        }
    }

    /**
     * Besides storing the place, it records the pickup as the app's last pickup and search point.
     * Without call corporates it re-prices; with them the button turns into "show" instead.
     */
    private void applyFromAddress(Place place, boolean addToCache) {
        fromAddress = place;
        if (place != null) {
            addressFromTv.setText(place.toString());
            updateFromMarker(place);
            if (addToCache) {
                centerOnAddress(place);
            }
            App.getInstance().updateCurrentCorporate(fromAddress.toLatLng());
            App.getInstance().setSearchPoint(fromAddress.toLatLng());
            if (App.getInstance().getCallCorporates() == null) {
                updateOrderButton(false);
                simulatePrice();
            } else {
                updateOrderButton(true);
            }
        } else {
            // The empty-address hint depends on the network state. setFromAddressHint also
            // replaces the null with an empty Place, so later reads of fromAddress see an object
            // rather than null.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                setFromAddressHint(getString(R.string.address_no_http_connection));
            } else {
                setFromAddressHint(getString(R.string.address_from));
            }
        }

        // Evaluated after any hint call, so a cleared pickup has already been replaced by an empty
        // Place at this point.
        orderBlock.setEnabled(fromAddress != null);
    }

    /**
     * Unlike the pickup path, this never changes the order button label. It re-prices only when
     * there are no call corporates.
     */
    private void applyToAddress(Place place, boolean addToCache) {
        toAddress = place;
        if (place != null) {
            addressToTv.setText(place.toString());
            updateToMarker(place);
            if (addToCache) {
                centerOnAddress(place);
            }
            if (App.getInstance().getCallCorporates() == null) {
                simulatePrice();
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                setToAddressHint(getString(R.string.address_no_http_connection));
            } else {
                setToAddressHint(getString(R.string.address_to_optional));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Lets the screen follow the sensor orientation instead of the manifest default.
        if (App.getInstance().isRotationEnabled())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (App.getInstance().isScreenAlwaysOn()) {
            // The screen-always-on setting adds both the fullscreen flag and keep-screen-on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Mapbox setup
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        // Filled before any path can reach applyAddress or reverseGeocode, since both call
        // accepts() on it without a null check.
        stopZones = new StopZones();
        stopZones.setData(App.getInstance().getStopZones());
        analyticsTracker = App.getInstance().getAnalyticsTracker();
        setContentView(R.layout.activity_main_advanced);

        // Must come before the intent-extra handling below. applyFromAddress calls simulatePrice,
        // which posts to handler right away.
        startHandlerThread();
        startTaxiHandlerThread();

        gpsServiceClient = new GpsServiceClient(this, null, TAG);
        paymentServiceClient = new PaymentServiceClient(this, null, TAG);
        fadeLoopAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_loop);

        drawer = findViewById(R.id.drawer);
        // An empty listener still makes the drawer view clickable, so its touches are consumed and
        // do not fall through to the views behind it.
        drawer.setOnClickListener(v -> {
        });

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawer != null) {
                    // Shows the drawer's count as the sum of active and term orders, read again on
                    // every call.
                    drawer.setCurrentOrdersNumber(App.getInstance().getActiveOrdersCount() + App.getInstance().getTermOrdersCount());
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        topBarLayout = findViewById(R.id.top_bar_layout);
        fixyView = findViewById(R.id.lite_view);

        myLocationView = findViewById(R.id.my_location);
        myLocationView.setOnClickListener(v -> {
            Location coords = LastLocationStore.getInstance().getLastLocation();
            // Null or zero-coordinate fixes count as unknown and show a toast. A valid fix flies
            // to zoom 17 with animation.
            if (coords != null && coords.getLatitude() != 0.0 && coords.getLongitude() != 0.0) {
                moveCamera(new LatLng(coords.getLatitude(), coords.getLongitude()), 17.0, true);
            } else {
                App.getInstance().showToast(R.string.my_location_error);
            }
        });
        otherServicesView = findViewById(R.id.services_view);
        if (App.getInstance().isOtherServicesEnabled()) {
            // selectedServices is updated on every callback, but a new price is requested only
            // when the mode id changes. A change to the args alone keeps the old price.
            otherServicesView.setListener(new OtherServicesView.ModeListener() {
                @Override
                public void onModeChanged(int mode, String args) {
                    selectedServices = args;
                    if (selectedServiceId != mode) {
                        selectedServiceId = mode;
                        simulatePrice();
                    }
                }
            });
            otherServicesView.setVisibility(View.VISIBLE);
        } else {
            otherServicesView.setVisibility(View.GONE);
        }

        editAddressView = findViewById(R.id.edit_address);
        // Close discards the search. A chosen address is passed on and applied after the fade-out
        // ends.
        editAddressView.setOnCloseButtonClickListener(v -> closeEditAddress(null));
        editAddressView.setOnAddressChangeListener(address -> closeEditAddress(address));

        final ImageView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(view -> drawerLayout.openDrawer(Gravity.LEFT));

        // Has two modes. Without call corporates, the order is validated, network is checked, cash
        // is forced for cash-only apps, and OrderConfirmFlow starts. With call corporates, the
        // click opens a corporate picker instead. If validation or the network check fails,
        // nothing further happens.
        final View.OnClickListener orderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.getInstance().getCallCorporates() == null && validateOrder() && NetworkUtils.ensureNetwork(MainAdvancedActivity.this)) {
                    if (App.getInstance().isCashOnly()) {
                        paymentType = PAYMENT_TYPE_CASH;
                    }
                    if (paymentType == PAYMENT_TYPE_NONE) {
                        showMessage(R.string.select_payment_method_warning);
                        return;
                    }
                    new OrderConfirmFlow(MainAdvancedActivity.this).start();
                } else if (App.getInstance().getCallCorporates() != null) {
                    CorporatesDialog dialog = new CorporatesDialog(MainAdvancedActivity.this, App.getInstance().getCallCorporates());
                    dialog.setListener(new CorporatesDialog.CorporateListener() {
                        @Override
                        public void onCorporateSelected(Corporate corporate) {
                            new CheckTask(App.getInstance().getPhoneNumber(), corporate.id, "CALL_REQUEST", new CheckTask.ResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // A corporate label that is empty or the literal text
                                        // "null" falls back to the corporate code as the number to
                                        // dial.
                                        App.getInstance().callPhoneNumber(TextUtils.isEmpty(corporate.label) || corporate.label.equalsIgnoreCase("null") ? corporate.code : corporate.label);
                                    } else {
                                        App.getInstance().showToast(R.string.error_unknown);
                                    }
                                }
                            }).execute();
                        }
                    });
                    dialog.show();
                }
            }
        };

        orderTv = findViewById(R.id.order_tv);
        orderBlock = findViewById(R.id.order_block);
        orderBlock.setOnClickListener(orderClickListener);

        orderStatusDialog = new OrderDialog(this);
        orderStatusDialog.setOrdersListClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both dialog exits open another screen with CLEAR_TOP and finish this one. The
                // map exit passes the tracked orderId and the current corporation id as a
                // LongPair.
                startActivity(new Intent(MainAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        orderStatusDialog.setMapClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(MainAdvancedActivity.this, WatchOrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("order", new LongPair(orderId, App.getInstance().getCorporationId())));
                finish();
            }
        });
        orderStatusDialog.setDismissListener(new OrderDialog.OrderDialogListener() {
            @Override
            public void onDismiss() {
                // If the last status poll failed, the user is told about a connection error, and
                // clearOrderId stops further polling. Otherwise a state change with IdRef(13) is
                // sent for the current order.
                if (orderRetryPending) {
                    if (orderStatusDialog != null) {
                        orderStatusDialog.dismiss();
                    }
                    MessageDialog dialog = new MessageDialog(MainAdvancedActivity.this, MainAdvancedActivity.this.getString(R.string.connection_error), null);
                    dialog.setPositiveButton(R.string.OK, (dialog1, which) -> {
                        App.getInstance().setConnectionError(true);
                        MainAdvancedActivity.this.finish();
                    });
                    dialog.show();
                    clearOrderId();
                } else {
                    postOrderState(new IdRef(13));
                }
            }
        });

        addressBlock = findViewById(R.id.address_block);
        // Returning true consumes every touch on the address panel, so touches do not reach the
        // map underneath.
        addressBlock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        addressToBlock = findViewById(R.id.address_to_block);
        // The destination row starts hidden. The set-destination and skip buttons reveal it only
        // when destinations are enabled.
        addressToBlock.setVisibility(View.GONE);

        addressFromTv = findViewById(R.id.address_from_tv);
        // Switches to the pickup tab, fills the search with the current pickup, and starts
        // hideTopBar. That chain fades the other panels and shows the editor when its animation
        // ends.
        addressFromTv.setOnClickListener(v -> {
            switchAddressTab(FROM_ADDRESS);
            editAddressView.setSearchAddress(fromAddress);
            hideTopBar();
        });
        addressFromIv = findViewById(R.id.address_from_iv);
        addressFromIv.setOnClickListener(v -> switchAddressTab(FROM_ADDRESS));

        ImageView refineFromAddressIv = findViewById(R.id.refine_address_from_iv);
        // Hidden from the start. The click handler, shared in form with the destination one, lets
        // a valid address be refined and then reapplied without moving the camera.
        refineFromAddressIv.setVisibility(View.GONE);
        refineFromAddressIv.setOnClickListener(v -> {
            if (fromAddress != null && fromAddress.hasLocation()) {
                RefineAddressDialog refineAddressDialog = new RefineAddressDialog(this, fromAddress);
                refineAddressDialog.setListener(new RefineAddressDialog.OnAddressConfirmListener() {
                    @Override
                    public void onConfirm(Place place) {
                        applyFromAddress(place, false);
                    }
                });
                refineAddressDialog.show();
            } else {
                App.getInstance().showToast(R.string.enter_address);
            }
        });
        addressToTv = findViewById(R.id.address_to_tv);
        addressToTv.setOnClickListener(v -> {
            switchAddressTab(TO_ADDRESS);
            editAddressView.setSearchAddress(toAddress);
            hideTopBar();
            hideFooterBlock();
        });
        addressToIv = findViewById(R.id.address_to_iv);
        addressToIv.setOnClickListener(v -> switchAddressTab(TO_ADDRESS));

        ImageView refineToAddressIv = findViewById(R.id.refine_address_to_iv);
        refineToAddressIv.setVisibility(View.GONE);
        refineToAddressIv.setOnClickListener(v -> {
            if (toAddress != null && toAddress.hasLocation()) {
                RefineAddressDialog refineAddressDialog = new RefineAddressDialog(this, toAddress);
                refineAddressDialog.setListener(new RefineAddressDialog.OnAddressConfirmListener() {
                    @Override
                    public void onConfirm(Place place) {
                        applyToAddress(place, false);
                    }
                });
                refineAddressDialog.show();
            } else {
                App.getInstance().showToast(R.string.enter_address);
            }
        });

        addressFromArrivalTimeTv = findViewById(R.id.address_from_arrival_time);
        addressToArrivalTimeTv = findViewById(R.id.address_to_arrival_time);

        mapView = findViewById(R.id.mapbox_map_view);
        mapBlock = findViewById(R.id.map_block);
        mapErrorBlock = findViewById(R.id.map_error_block);
        footerBlock = findViewById(R.id.footer_block);

        orderContainer = findViewById(R.id.order_container);
        // Starting layout: the destination prompt is visible, and the order controls and FixyView
        // stay hidden until the user sets or skips a destination.
        orderContainer.setVisibility(View.GONE);

        destContainer = findViewById(R.id.dest_container);
        destContainer.setVisibility(View.VISIBLE);

        fixyView.setVisibility(View.GONE);

        setDestBtn = findViewById(R.id.set_dest_btn);
        // Opens the destination editor at once and reveals the order controls, including FixyView
        // when it is enabled.
        setDestBtn.setOnClickListener(view -> {
            destContainer.setVisibility(View.GONE);
            if (App.getInstance().isDestinationEnabled()) {
                addressToBlock.setVisibility(View.VISIBLE);
            }
            switchAddressTab(TO_ADDRESS);
            editAddressView.setSearchAddress(toAddress);
            hideTopBar();
            hideFooterBlock();
            orderContainer.setVisibility(View.VISIBLE);
            if (App.getInstance().isFixyEnabled()) {
                fixyView.setVisibility(View.VISIBLE);
            }
        });

        skipDestBtn = findViewById(R.id.skip_dest_btn);
        // Reveals the same controls as the set-destination button but leaves the editor closed, so
        // the order can be placed with only a pickup.
        skipDestBtn.setOnClickListener(view -> {
            orderContainer.setVisibility(View.VISIBLE);
            if (App.getInstance().isFixyEnabled()) {
                fixyView.setVisibility(View.VISIBLE);
            }
            destContainer.setVisibility(View.GONE);
            if (App.getInstance().isDestinationEnabled()) {
                addressToBlock.setVisibility(View.VISIBLE);
            }
        });
        // Placed after all view lookups, because initMap changes the visibility of the map,
        // address, footer and error blocks.
        initMap(savedInstanceState);

        pickupDateTv = findViewById(R.id.pickup_date_tv);
        pickupDateBlock = findViewById(R.id.pickup_date_block);
        // The date is editable when ASAP orders are on and the pickup date is not disabled, or
        // always when the always-enabled switch is set. The picker is seeded with 0 when no date
        // has been chosen yet.
        if ((App.getInstance().isAsapOrderEnabled() && !App.getInstance().isPickupDateDisabled()) || App.getInstance().isPickupDateAlwaysEnabled()) {
            pickupDateBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final DateTimePickerDialog dialog = new DateTimePickerDialog(
                            MainAdvancedActivity.this,
                            pickupDate != null ? pickupDate.getTime() : 0L);
                    dialog.setListener(new DateTimePickerDialog.DateTimeListener() {
                        @Override
                        public void onDateSelected(Date date) {
                            setPickupDate(date);
                        }
                    });
                    dialog.show();
                }
            });
            pickupDateBlock.setVisibility(View.VISIBLE);
        } else {
            pickupDateBlock.setVisibility(View.GONE);
        }

        paymentMethodTv = findViewById(R.id.payment_method_tv);
        paymentMethodBlock = findViewById(R.id.payment_method_block);
        paymentMethodBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gets the current payment type, pickup date and preferenceType. Each callback
                // below sets the type, the label and exactly one identifier, nulls the other two,
                // then adjusts preferences and requests a new price.
                final PaymentMethodDialog dialog = new PaymentMethodDialog(
                        MainAdvancedActivity.this,
                        paymentType,
                        pickupDate,
                        preferenceType);
                dialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
                    @Override
                    public void onVoucherSelected(VoucherApi.VerificationDetails voucher) {
                        paymentType = PAYMENT_TYPE_VOUCHER;
                        // The label shows the voucher name and account number, formatted by
                        // GeoUtils, on a second line.
                        paymentMethodTv.setText(getString(R.string.voucher_account) + "\n" + voucher.companyName + " " + GeoUtils.formatCardNumber(voucher.qrCodeValue));
                        voucherAccountNumber = voucher.qrCodeValue;
                        cardNumber = null;
                        cashlessCard = null;
                        removeSelectedPreferences();
                        simulatePrice();
                    }

                    @Override
                    public void onCardInTaxiSelected() {
                        paymentType = PAYMENT_TYPE_IN_TAXI;
                        paymentMethodTv.setText(R.string.payment_by_card_in_taxi);
                        voucherAccountNumber = null;
                        cardNumber = null;
                        cashlessCard = null;
                        // Paying by card in the taxi adds the configured card-in-taxi preference
                        // instead of removing selected preferences as the other choices do.
                        addCurrentPreference();
                        simulatePrice();
                    }

                    @Override
                    public void onCashSelected() {
                        paymentType = PAYMENT_TYPE_CASH;
                        paymentMethodTv.setText(R.string.cash);
                        voucherAccountNumber = null;
                        cardNumber = null;
                        cashlessCard = null;
                        removeSelectedPreferences();
                        simulatePrice();
                    }

                    @Override
                    public void onCashlessSelected(PaymentOption cashlessCardData) {
                        paymentType = PAYMENT_TYPE_CASHLESS;
                        paymentMethodTv.setText(getString(R.string.cashless) + "\n" + cashlessCardData.getDisplayName());
                        voucherAccountNumber = null;
                        cardNumber = null;
                        cashlessCard = cashlessCardData;
                        removeSelectedPreferences();
                        simulatePrice();
                    }

                    @Override
                    public void onCardSelected(PaymentCard card) {
                        paymentType = PAYMENT_TYPE_CARD;
                        paymentMethodTv.setText(card.getBrand() + " " + getString(R.string.card_number_prefix) + card.lastDigits);
                        cardNumber = card.id;
                        cashlessCard = null;
                        voucherAccountNumber = null;
                        removeSelectedPreferences();
                        simulatePrice();
                    }
                });
                dialog.show();
            }
        });
        // Hides the payment selector and its separator when there is nothing to choose besides
        // cash.
        if (!App.getInstance().isVoucherPaymentEnabled() && !App.getInstance().isCashlessPaymentEnabled() && !App.getInstance().isCardPaymentEnabled() && App.getInstance().getCardInTaxiPreference() == null) {
            paymentMethodBlock.setVisibility(View.GONE);
            findViewById(R.id.date_payment_separator).setVisibility(View.GONE);
        }

        priceTv = findViewById(R.id.price_tv);

        preferencesTv = findViewById(R.id.preferences_tv);
        preferencesBlock = findViewById(R.id.preferences_block);
        preferencesBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Receives the current preference list. setPreferences stores whatever list comes
                // back and appends the card-in-taxi option to it again when that payment is
                // active.
                final PreferencesPickerDialog dialog = new PreferencesPickerDialog(MainAdvancedActivity.this, preferences);
                dialog.setListener(new PreferencesPickerDialog.PreferencesListener() {
                    @Override
                    public void onPreferencesSelected(ArrayList<ServiceOption> prefs) {
                        setPreferences(prefs);
                    }
                });
                dialog.show();
            }
        });

        commentBlock = findViewById(R.id.comment_block);
        commentIv = findViewById(R.id.comment_iv);
        commentBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentDialog dialog = new CommentDialog(MainAdvancedActivity.this, comment);
                dialog.setListener(new CommentDialog.CommentCallback() {
                    @Override
                    public void onCommentEntered(String commentEntered) {
                        comment = commentEntered;
                        updateCommentButton();
                    }
                });
                dialog.show();
            }
        });

        discountBlock = findViewById(R.id.discount_block);
        discountIv = findViewById(R.id.discount_iv);
        if (App.getInstance().isDiscountEnabled()) {
            discountBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiscountKeyDialog dialog = new DiscountKeyDialog(MainAdvancedActivity.this);
                    dialog.setListener(new DiscountKeyDialog.DiscountKeyCallback() {
                        @Override
                        public void onDiscountKeyEntered(String discountKey) {
                            showProgressDialog(R.string.please_wait);
                            // The key is checked on the worker thread. The progress dialog opened
                            // just before it is closed in both callbacks of CheckDiscountKeyTask.
                            handler.post(new CheckDiscountKeyTask(discountKey));
                        }
                    });
                    dialog.show();
                }
            });
            discountBlock.setVisibility(View.VISIBLE);
        } else {
            discountBlock.setVisibility(View.GONE);
        }

        // At this point preferenceType still holds its initial 0, because the FixyView listener is
        // only registered further down. So the branch depends in practice on card payment being
        // enabled. The selector stays disabled until LoadPaymentMethodTask finishes or its timeout
        // falls back to cash.
        if (App.getInstance().isCardPaymentEnabled() || preferenceType == 2) {
            paymentType = PAYMENT_TYPE_NONE;
            paymentMethodBlock.setEnabled(false);
            timeoutHandler.postDelayed(timeoutRunnable, 5000L);
            paymentLoadTask = new LoadPaymentMethodTask();
            paymentLoadTask.execute();
        } else {
            paymentType = PAYMENT_TYPE_CASH;
            paymentMethodTv.setText(R.string.cash);
        }

        simulateProgressBar = findViewById(R.id.simulate_progress_bar);
        final View simulateProgressIv = findViewById(R.id.simulate_progress_iv);
        Animation simulateProgresAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_rotation);
        // The spinner keeps rotating from now on. showSimulating and hideSimulating only toggle
        // its container's visibility.
        simulateProgressIv.startAnimation(simulateProgresAnimation);

        enterAddressPromptTv = findViewById(R.id.enter_address_to_to_see_price_tv);
        // When the price must stay hidden until a destination is entered, the state starts as
        // GUARANTEED and a prompt is shown. The first simulatePrice call resets it to NONE.
        if (App.getInstance().isPriceHiddenWithoutDestination()) {
            priceState = PRICE_STATE_GUARANTEED;
            enterAddressPromptTv.setVisibility(View.VISIBLE);
        } else {
            enterAddressPromptTv.setVisibility(View.GONE);
        }

        infoMessageTv = findViewById(R.id.info_message_tv);
        if (TextUtils.isEmpty(App.getInstance().getInfoMessage())) {
            infoMessageTv.setVisibility(View.GONE);
        } else {
            infoMessageTv.setText(App.getInstance().getInfoMessage());
            infoMessageTv.setVisibility(View.VISIBLE);

            // The Timer runs its task on its own thread, so hiding the message has to go back
            // through runOnUiThread. The message stays for 5 seconds.
            Timer timer = new Timer();
            final TimerTask hideInfoMessage =
                    new TimerTask() {
                        @Override
                        public void run() {
                            MainAdvancedActivity.this.runOnUiThread(() -> infoMessageTv.setVisibility(View.GONE));
                        }
                    };
            timer.schedule(hideInfoMessage, 5000L);
        }

        gpsDisabledTv = findViewById(R.id.gps_disabled_tv);
        gpsDisabledTv.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

        // An address passed in the Intent becomes the pickup and centers the camera. A destination
        // extra is used only when destinations are enabled and a pickup was given.
        Place initialFromAddress = getIntent().getParcelableExtra("address_from");
        if (initialFromAddress != null) {
            applyFromAddress(initialFromAddress, true);
            if (App.getInstance().isDestinationEnabled()) {
                Place initialToAddress = getIntent().getParcelableExtra("address_to");
                if (initialToAddress != null) {
                    applyToAddress(initialToAddress, false);
                }
            }
        }

        if (App.getInstance().isFixyEnabled()) {
            fixyView.setVisibility(View.GONE);
            // Switching tabs changes the pricing mode and re-prices at once. Tab 2 is selected as
            // the starting mode.
            fixyView.setListener(new FixyView.OnTabSelectedListener() {
                @Override
                public void onTabSelected(int tab) {
                    preferenceType = tab;
                    simulatePrice();
                }
            });
            fixyView.setSelectedTab(2);
        } else {
            fixyView.setVisibility(View.GONE);
        }

        App.getInstance().startBackgroundSync();
    }

    /**
     * These names are the keys that the SymbolOptions in setupMapSymbols and updateTaxiMarkers use
     * to find their images.
     */
    private void addMapIcons(Style loadedMapStyle) {
        loadedMapStyle.addImage(ICON_ADDRESS_FROM, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_start)), false);
        loadedMapStyle.addImage(ICON_ADDRESS_TO, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_end)), false);
        loadedMapStyle.addImage(ICON_TAXI, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_taxi)), false);
    }

    /**
     * Both address markers are created once, at 0,0 and fully transparent. updateFromMarker and
     * updateToMarker move and reveal them instead of creating new symbols. Sort key 10 keeps them
     * above the taxi icons, which use 9.
     */
    private void setupMapSymbols(MapView mapView, MapboxMap mapboxMap, Style loadedMapStyle) {
        // Set up the SymbolManager that allows for symbol styling and customization
        symbolManager = new SymbolManager(mapView, mapboxMap, loadedMapStyle, null,
                new GeoJsonOptions().withTolerance(0.4f));
        symbolManager.setIconAllowOverlap(true);
        fromSymbol = symbolManager.create(new SymbolOptions()
                .withLatLng(new LatLng(0.0, 0.0))
                .withIconImage(ICON_ADDRESS_FROM)
                .withIconSize(1.1f)
                .withIconOpacity(0.0f)
                .withSymbolSortKey(10f)
        );
        toSymbol = symbolManager.create(new SymbolOptions()
                .withLatLng(new LatLng(0.0, 0.0))
                .withIconImage(ICON_ADDRESS_TO)
                .withIconSize(1.1f)
                .withIconOpacity(0.0f)
                .withSymbolSortKey(10f)
        );
    }

    /**
     * A null date means as soon as possible. The date decides whether buildOrderRequest shares one
     * Date object for created and pickup, so the price is requested again.
     */
    private void setPickupDate(Date date) {
        pickupDate = date;
        if (date != null) {
            pickupDateTv.setText(DateUtils.formatPickupDate(this, date));
        } else {
            pickupDateTv.setText(R.string.as_soon_as_possible);
        }
        simulatePrice();
    }

    /**
     * Adds the option only when the list does not already contain it, and re-prices only when
     * something was added.
     */
    private void addCurrentPreference() {
        ServiceOption pref = App.getInstance().getCardInTaxiPreference();
        if (pref != null && !preferences.contains(pref)) {
            preferences.add(pref);
            simulatePrice();
        }
    }

    /**
     * Keeps the list object returned by the dialog and appends the card-in-taxi option to it while
     * that payment is selected.
     */
    private void setPreferences(ArrayList<ServiceOption> prefs) {
        preferences = prefs;
        if (paymentType == PAYMENT_TYPE_IN_TAXI) {
            ServiceOption pref = App.getInstance().getCardInTaxiPreference();
            if (pref != null) {
                preferences.add(pref);
            }
        }
        updatePreferencesText();
        simulatePrice();
    }

    /**
     * The keyboard is hidden first. After the editor fades out, the top bar, footer, address block
     * and, if allowed, the pickup date fade back in. Only then is a chosen place applied.
     */
    private void closeEditAddress(Place place) {
        hideKeyboard();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                editAddressView.setVisibility(View.GONE);
                showTopBar();
                showFooterBlock();
                showAddressBlock();
                if (!App.getInstance().isFooterDisabled() && !App.getInstance().isPickupDateDisabled()) {
                    showPickupDateBlock();
                }

                if (place != null) {
                    applyAddress(place, true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        editAddressView.startAnimation(animation);
    }

    /**
     * Lists only options whose selected flag is false. A comma goes before every listed option
     * but the first, so two unselected options A and B give "A, B".
     */
    private void updatePreferencesText() {
        String text = "";
        for (int i = 0; i < preferences.size(); ++i) {
            if (!preferences.get(i).selected) {
                if (!text.isEmpty()) {
                    text += ", ";
                }
                text += preferences.get(i).label;
            }
        }
        preferencesTv.setText(text);
    }

    /**
     * Posts one GetOrderDataTask per known order key to the worker thread. Results are written
     * back into the app's order map.
     */
    private void updateOrderStatuses() {
        for (LongPair orderRef : App.getInstance().getOrders().keySet()) {
            Log.d(TAG, "Update orderId=" + orderRef.first);
            handler.post(new GetOrderDataTask(orderRef));
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the block keeps its space in the layout while the editor
     * is open.
     */
    private void hideAddressBlock() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                addressBlock.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        addressBlock.startAnimation(animation);
    }

    private void hideFooterBlock() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                footerBlock.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        footerBlock.startAnimation(animation);
    }

    /**
     * Returns at once when the footer is disabled. When the fade ends, the block is hidden only if
     * ASAP orders are enabled and the pickup date is not disabled.
     */
    private void hidePickupDateBlock() {
        if (App.getInstance().isFooterDisabled()) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (App.getInstance().isAsapOrderEnabled() && !App.getInstance().isPickupDateDisabled()) {
                    pickupDateBlock.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        pickupDateBlock.startAnimation(animation);
    }

    /**
     * Collects the category of every configured corporation and asks for voucher accounts for the
     * user's phone number. A non-empty result is passed to AddVoucherAccountsTask, whose completion
     * is only logged.
     */
    private void loadVouchers() {
        String phoneNumber = App.getInstance().getPhoneNumber();
        ArrayList<Integer> categories = new ArrayList<>();
        for (AppConfig appConfig : App.getInstance().getCorporations()) {
            categories.add(appConfig.category);
        }
        new VoucherAccountsTask(phoneNumber, categories, new VoucherAccountsTask.Callback() {
            @Override
            public void onResult(ArrayList<SearchFilter> searchFilters) {
                if (searchFilters.size() > 0) {
                    new AddVoucherAccountsTask(searchFilters, new AddVoucherAccountsTask.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            Log.d(TAG, "Vouchers accounts by phone number updated.");
                        }
                    }).execute();
                }
            }
        }).execute();
    }

    private void hideSimulating() {
        orderTv.setVisibility(View.VISIBLE);
        orderBlock.setEnabled(true);
        simulateProgressBar.setVisibility(View.GONE);
    }

    /**
     * Fading out the top bar also fades out the footer, address block and pickup date when the
     * animation starts. The address editor appears only after the top bar has finished fading.
     */
    private void hideTopBar() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hideFooterBlock();
                hideAddressBlock();
                hidePickupDateBlock();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topBarLayout.setVisibility(View.INVISIBLE);
                showEditAddress();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        topBarLayout.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        if (editAddressView.getVisibility() == View.VISIBLE) {
            closeEditAddress(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a new Order from the screen's current fields each time. It reads fromAddress and
     * toAddress without null checks, which the hint setters make possible by putting an empty
     * Place in place of a cleared address.
     */
    private Order buildOrderRequest() {
        Order request = new Order();
        request.login = App.getInstance().getCredentials().login;
        request.fromCity = fromAddress.name;
        request.fromAddress = fromAddress.address;
        request.fromHouseNumber = fromAddress.city;
        request.fromLatitude = fromAddress.latitude;
        request.fromLongitude = fromAddress.longitude;
        request.toCity = toAddress.name;
        request.toAddress = toAddress.address;
        request.toHouseNumber = toAddress.city;
        request.toLatitude = toAddress.latitude;
        request.toLongitude = toAddress.longitude;
        request.corporateId = App.getInstance().getCorporationId();
        // A scheduled order gets its own creation Date. validateOrder, sendOrder and SimulateTask
        // tell immediate orders apart by reference equality (==) of the two dates, so replacing
        // either Date with a copy would make an immediate order look scheduled.
        if (pickupDate != null) {
            request.createdDate = DateUtils.now();
            request.pickupDate = pickupDate;
        } else {
            // The same instance marks an order for as soon as possible
            request.pickupDate = request.createdDate = DateUtils.now();
        }
        for (ServiceOption option : preferences) {
            // Each option code is appended followed by a space, after whatever value the new Order
            // starts with.
            request.preferences = request.preferences + option.code + " ";
        }
        if (comment != null) {
            request.comment = comment;
        }
        if (voucherAccountNumber != null) {
            request.voucherNumber = voucherAccountNumber;
        }
        if (cardNumber != null) {
            request.cardNumber = cardNumber;
        }
        if (cashlessCard != null) {
            request.cashlessId = cashlessCard.toJson();
            // A cashless option without a type sends 0.
            request.cashlessType = cashlessCard.getParentId() != null ? cashlessCard.getParentId().intValue() : 0;
        }
        return request;
    }

    /**
     * Removes every option marked as selected and requests one new price for each removal.
     */
    private void removeSelectedPreferences() {
        Iterator<ServiceOption> iterator = preferences.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().selected) {
                iterator.remove();
                simulatePrice();
            }
        }
    }

    private boolean validateOrder() {
        Order order = buildOrderRequest();
        // GeoUtils returns 0 when the order is acceptable, or a message resource id. A destination
        // is required when the app demands one or when booking mode (preferenceType 2) is active.
        int res = GeoUtils.validateOrder(order, App.getInstance().isDestinationRequired() || preferenceType == 2);
        if (res != 0) {
            showMessage(res);
            return false;
        }
        // Reference comparison: a different pickup Date object means a scheduled order, which
        // order type 3 does not allow.
        if (order.pickupDate != order.createdDate && orderType == 3) {
            showMessage(R.string.cannot_select_taxi_for_term_order);
            return false;
        }
        return true;
    }

    private void dismissProgressDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void showMessage(int resId) {
        MessageDialog dialog = new MessageDialog(MainAdvancedActivity.this, getString(resId), null);
        dialog.show();
    }

    /**
     * Needs a valid pickup, otherwise it shows a toast and sends nothing. Each call posts a
     * snapshot Order to the serial worker. With several quick changes, the results arrive in the
     * order they were posted, so the last change sets the final price.
     */
    private void simulatePrice() {
        Order order = buildOrderRequest();
        if (order.getFromPlace().hasLocation()) {
            showSimulating();
            addressFromArrivalTimeTv.setText("-");
            addressToArrivalTimeTv.setText("-");
            priceTv.setText(null);
            priceState = PRICE_STATE_NONE;
            handler.post(new SimulateTask(order));
        } else {
            App.getInstance().showToast(R.string.enter_begin_address);
        }
    }

    /**
     * Does nothing before the style has loaded. A missing or invalid place hides the existing
     * symbol by setting its opacity to 0 instead of deleting it.
     */
    private void updateFromMarker(Place place) {
        if (fromSymbol == null) {
            return;
        }
        if (place != null && place.hasLocation()) {
            fromSymbol.setLatLng(new LatLng(place.latitude, place.longitude));
            fromSymbol.setIconOpacity(1.0f);
        } else {
            fromSymbol.setIconOpacity(0.0f);
        }
        symbolManager.update(fromSymbol);
    }

    private void updateToMarker(Place place) {
        if (toSymbol == null) {
            return;
        }
        if (place != null && place.hasLocation()) {
            toSymbol.setLatLng(new LatLng(place.latitude, place.longitude));
            toSymbol.setIconOpacity(1.0f);
        } else {
            toSymbol.setIconOpacity(0.0f);
        }
        symbolManager.update(toSymbol);
    }

    /**
     * Sets the flag before the first request so that its success callback schedules the next poll
     * 5 seconds later.
     */
    private void startTaxiPolling() {
        taxiPolling = true;
        taxiHandler.post(new GetTaxisTask(this, App.getInstance().getCorporateAddress()));
    }

    private void stopTaxiPolling() {
        // Clears the flag and the queued poll. A request already in flight still draws its
        // markers once but does not reschedule itself.
        taxiPolling = false;
        taxiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * AddRemoveOrderRunnable records the order locally at once and then syncs it to the server
     * with retries.
     */
    private void postAddOrder(Order order) {
        handler.post(new AddRemoveOrderRunnable(order));
    }

    private void removeOrder(long orderId) {
        handler.post(new RemoveOrderRunnable(orderId, App.getInstance().getCorporationId()));
    }

    /**
     * With several corporations the user picks one in CallDialog. Otherwise the single corporate
     * number is dialed, or a toast explains that it is not set.
     */
    private void callCorporatePhone() {
        if (App.getInstance().getCorporations().size() > 1) {
            new CallDialog(this).show();
        } else {
            String phoneNumber = App.getInstance().getCorporatePhone();
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                App.getInstance().callPhoneNumber(phoneNumber);
            } else {
                App.getInstance().showToast(R.string.corporate_phone_number_not_set);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
        // The worker threads are stopped after the map, which drops any delayed status, order or
        // taxi retries that are still queued.
        mapView.onDestroy();
        stopHandlerThread();
        stopTaxiHandlerThread();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Undoes everything onResume starts: service binding, GPS updates, the address editor and
        // taxi polling.
        gpsServiceClient.unbindService();
        paymentServiceClient.unbindService();
        stopLocationUpdates();
        if (editAddressView != null) {
            editAddressView.unregisterSelectionReceiver();
        }
        stopTaxiPolling();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // Location updates must start before updateGpsStatus, because it reads the locationManager
        // that startLocationUpdates assigns. Taxi polling restarts on every resume.
        super.onResume();
        mapView.onResume();

        App.getInstance().restartIfNoSession();

        analyticsTracker.setScreenName(TAG);
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        gpsServiceClient.bindService();
        paymentServiceClient.bindService();

        startLocationUpdates();
        updateGpsStatus();
        updateOrderStatuses();
        editAddressView.registerSelectionReceiver();

        // Re-selects the pickup tab. The camera recenters only if the destination tab was active
        // before.
        switchAddressTab(FROM_ADDRESS);

        startTaxiPolling();

        // Without a valid pickup, the last known location is reverse geocoded into one. A zero or
        // missing location leaves the pickup empty.
        if (fromAddress == null || !fromAddress.hasLocation()) {
            LastLocationStore.getInstance().requestLocation(new ResultListener<Location>() {
                @Override
                public void onResult(Location value) {
                    if (value != null && value.getLatitude() != 0.0 && value.getLongitude() != 0.0) {
                        reverseGeocode(new LatLng(value.getLatitude(), value.getLongitude()));
                    } else {
                        App.getInstance().getDefaultRegion().getCenter();
                    }
                }
            });
        }

        // Fetches the user's orders from the server to merge in any that are not yet known
        // locally. It may also open the orders screen, depending on the open-on-start setting.
        handler.post(new GetOrdersTask(App.getInstance().getCredentials().login, App.getInstance().isOpenOrdersOnStart()));

        showNewAddressDialog();

        // Both one-time checks set their app-wide flag before loading, so a failed load is not
        // tried again by later resumes.
        if (!App.getInstance().isFreeTicketsChecked()) {
            App.getInstance().setFreeTicketsChecked(true);
            loadFreeTicketsInfo();
        }

        if (!App.getInstance().isVouchersChecked()) {
            App.getInstance().setVouchersChecked(true);
            loadVouchers();
        }
    }

    protected void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The listener ignores location fixes and only switches the GPS-disabled banner and the
        // my-location button when the provider is turned off or on. A new listener is created on
        // every call.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                gpsDisabledTv.setVisibility(View.VISIBLE);
                myLocationView.setVisibility(View.GONE);
            }

            @Override
            public void onProviderEnabled(String provider) {
                gpsDisabledTv.setVisibility(View.INVISIBLE);
                myLocationView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        // Location permission is checked at runtime on Android >= 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without a location permission it returns after locationManager is assigned, so
                // updateGpsStatus can still read the provider state.
                return;
            }
        }
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            // Requests GPS fixes every 2000 ms with no minimum distance, and only when the device
            // has a GPS provider.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0.0f, locationListener);
        }
    }

    protected void stopLocationUpdates() {
        // Location permission is checked at runtime on Android >= 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Removes the listener created by the latest startLocationUpdates call, behind the same
        // permission check.
        locationManager.removeUpdates(locationListener);
    }

    protected void updateGpsStatus() {
        // A null manager counts as GPS off. The dialog that points to settings is shown at most
        // once while the app-wide shown flag stays set.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsDisabledTv.setVisibility(View.INVISIBLE);
            myLocationView.setVisibility(View.VISIBLE);
        } else {
            gpsDisabledTv.setVisibility(View.VISIBLE);
            myLocationView.setVisibility(View.GONE);
            if (App.getInstance().isGpsDialogEnabled() && !App.getInstance().isGpsDialogShown()) {
                App.getInstance().setGpsDialogShown(true);
                showGpsDisabledDialog();
            }
        }
    }

    private void moveCamera(LatLng latLng, double zoomLevel, boolean animate) {
        if (mapboxMap == null || mapView.isDestroyed()) {
            Log.e(TAG, "updateCameraPosition mMapboxMap == null or mMapView is destroyed");
        } else {
            // Points with a latitude or longitude of exactly 0 are ignored. An animated move takes
            // its duration from calculateCameraDuration.
            if (latLng != null && latLng.getLatitude() != 0.0 && latLng.getLongitude() != 0.0) {
                final CameraPosition position = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(zoomLevel)
                        .a(0.0)
                        .build();
                if (animate) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), calculateCameraDuration(mapboxMap.getCameraPosition().target, latLng));
                } else {
                    mapboxMap.setCameraPosition(position);
                }
            }
        }
    }

    /**
     * Both places must be exact, not just valid. It decides the guaranteed price state and is sent
     * as the offsite flag with the order.
     */
    public boolean hasBothAddresses() {
        return fromAddress != null && fromAddress.hasContactInfo() && toAddress != null && toAddress.hasContactInfo();
    }

    /**
     * Clearing the label is not enough: the address is replaced with an empty Place and its marker
     * is hidden, so buildOrderRequest and validation see no pickup.
     */
    private void setFromAddressHint(String hint) {
        fromAddress = new Place();
        addressFromTv.setText(null);
        addressFromTv.setHint(hint);
        updateFromMarker(null);
    }

    private void setToAddressHint(String hint) {
        toAddress = new Place();
        addressToTv.setText(null);
        addressToTv.setHint(hint);
        updateToMarker(null);
    }

    private void updatePriceState() {
        // Example: with preferenceType 0 and guaranteed prices enabled, two exact addresses give
        // GUARANTEED and an inexact destination gives ESTIMATED. Booking mode or the
        // always-guaranteed switch gives GUARANTEED directly. The toasts are skipped when FixyView
        // is enabled.
        if (preferenceType != 2 && !App.getInstance().isAlwaysGuaranteedPrice()) {
            if ((App.getInstance().isGuaranteedPriceEnabled() && hasBothAddresses()) || App.getInstance().isAlwaysGuaranteedPrice()) {
                if (!App.getInstance().isFixyEnabled()) {
                    App.getInstance().showToast(R.string.price_guaranteed);
                }
                priceState = PRICE_STATE_GUARANTEED;
            } else {
                if (!App.getInstance().isFixyEnabled()) {
                    App.getInstance().showToast(R.string.estimated_price);
                }
                priceState = PRICE_STATE_ESTIMATED;
            }
        } else {
            if (!App.getInstance().isFixyEnabled()) {
                App.getInstance().showToast(R.string.price_guaranteed);
            }
            priceState = PRICE_STATE_GUARANTEED;
        }
    }

    /**
     * Writes the hint, and the empty Place that comes with it, to whichever address tab is active.
     */
    private void showAddressHint(String addressFrom) {
        if (addressMode == FROM_ADDRESS) {
            setFromAddressHint(addressFrom);
        } else {
            setToAddressHint(addressFrom);
        }
    }

    /**
     * The highlight is refreshed every time, but the camera moves only when the tab actually
     * changes, and only to an address with non-zero coordinates.
     */
    private void switchAddressTab(int newTab) {
        highlightAddressTab(newTab);

        if (newTab != addressMode) {
            addressMode = newTab;
            centerOnAddress(newTab == FROM_ADDRESS ? fromAddress : toAddress);
        }
    }

    /**
     * The pulsing fade animation runs on the active tab's icon only, and the other icon's
     * animation is cleared.
     */
    private void highlightAddressTab(int newTab) {
        addressFromTv.setSelected(newTab == FROM_ADDRESS);
        if (newTab == FROM_ADDRESS) {
            addressFromIv.startAnimation(fadeLoopAnimation);
            addressToIv.clearAnimation();
        }
        addressToTv.setSelected(newTab == TO_ADDRESS);
        if (newTab == TO_ADDRESS) {
            addressToIv.startAnimation(fadeLoopAnimation);
            addressFromIv.clearAnimation();
        }
    }

    private void centerOnAddress(Place place) {
        if (place != null && place.latitude != 0.0 && place.longitude != 0.0) {
            moveCamera(new LatLng(place.latitude, place.longitude), 17.0, true);
        }
    }

    /**
     * A point outside the cache area opens the stop list when stops exist, and reverse geocoding
     * is skipped.
     */
    private void reverseGeocode(LatLng point) {
        if (point != null) {
            Coordinates location = new Coordinates(point.getLatitude(), point.getLongitude());
            if (!stopZones.accepts(new Place(location))) {
                List<Stop> stops = stopZones.getStops();
                if (stops != null && !stops.isEmpty()) {
                    // Show list of addresses before reverse geocoding
                    showAddressChoiceDialog(stops);
                    return;
                }
            }
            // Show reverse geocoded point
            new GetAddressFromLatLngTask().execute(location);
        }
    }

    /**
     * Reverse geocodes one point, retrying after 500 ms when no valid place is found. tryCounter
     * goes 0, 1, 2, 3, so the geocoder is asked four times before the address-missing hint is
     * shown.
     */
    private class GetAddressFromLatLngTask extends AsyncTask<Coordinates, Void, Place> {
        private int tryCounter = 0;
        private double latitude = 0.0;
        private double longitude = 0.0;

        @Override
        protected Place doInBackground(Coordinates... params) {
            // Returns the first valid place from the geocoder's list. It returns null when there
            // are no parameters, the list is empty, or none of the places is valid.
            if (params.length > 0) {
                ReverseGeocoder geocoder = new ReverseGeocoder(App.getInstance().getReverseGeocoderType());

                latitude = params[0].latitude;
                longitude = params[0].longitude;

                List<Place> list = geocoder.getAddresses(latitude, longitude);
                Log.i(TAG, "GetAddressFromLatLngTask  size :" + list.size() + " tryCounter :" + tryCounter);
                if (list.size() > 0) {
                    for (Place nextPlace : list) {
                        if (nextPlace.hasLocation()) {
                            return nextPlace;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Retries are started from a Timer thread, where onPreExecute runs on that calling
            // thread, so the loading hint is posted to the UI thread. Each attempt also replaces
            // the active address with an empty Place.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAddressHint(getString(R.string.address_loading));
                }
            });
        }

        @Override
        protected void onPostExecute(final Place place) {
            if (place != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Use the requested coordinates for the found address
                        if (latitude != 0.0 && longitude != 0.0) {
                            place.latitude = latitude;
                            place.longitude = longitude;
                        }
                        applyAddress(place, true);
                    }
                });
                tryCounter = 0;
            } else {
                if (tryCounter == 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAddressHint(getString(R.string.address_missing));
                            addressFromArrivalTimeTv.setText("-");
                            addressToArrivalTimeTv.setText("-");
                            priceTv.setText(null);
                        }
                    });
                    tryCounter = 0;
                } else {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Coordinates location = new Coordinates(latitude, longitude);
                            GetAddressFromLatLngTask retryTask = new GetAddressFromLatLngTask();
                            // The counter increases before the retry starts, so the fourth failed
                            // attempt sees 3 and stops.
                            retryTask.setTryCounter(++tryCounter);
                            retryTask.execute(location);
                        }
                    }, 500L);
                }
            }
        }

        public void setTryCounter(int tryCounter) {
            this.tryCounter = tryCounter;
        }
    }

    private int calculateCameraDuration(LatLng from, LatLng to) {
        // The raw distance is truncated to int and used as milliseconds: 500 gives 1200, 3000
        // gives 3000, and 20000 gives 6000.
        double dist = from.distanceTo(to);
        // Limit duration range between 1.2sec and 6sec
        return Math.min(Math.max((int) dist, 1200), 6000);
    }

    private void updateDiscountButton() {
        // A set discount switches the button to the second background and the white icon. An empty
        // discount restores the main style.
        if (discount.isSet()) {
            discountBlock.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_selector_second));
            discountIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_percent_w));
        } else {
            discountBlock.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_selector_main));
            discountIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_percent));
        }
    }

    /**
     * true is used in call-corporates mode: the button reads "show" and the price is cleared,
     * since there is nothing to price.
     */
    private void updateOrderButton(boolean showOrders) {
        if (showOrders) {
            orderTv.setText(R.string.show);
            priceTv.setText(null);
        } else {
            String text = getString(R.string.order);
            orderTv.setText(text);
        }
    }

    private void updateCommentButton() {
        if (comment == null || comment.isEmpty()) {
            commentBlock.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_selector_main));
            commentIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_comment));
        } else {
            commentBlock.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_selector_second));
            commentIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_comment_w));
        }
    }

    /**
     * May arrive off the main thread, so the session handling is moved onto the UI thread before
     * it can touch the activity.
     */
    @Override
    public void onActualizationRequired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().handleSessionExpired(MainAdvancedActivity.this);
            }
        });
    }

    /**
     * Left empty; taxi markers are refreshed from GetTaxisTask.onSuccess instead.
     */
    @Override
    public void onNoActualizationRequired() {
    }

    /**
     * At zoom 8.5 or more, each taxi with non-zero coordinates is drawn. When its id was seen
     * before, it is rotated by the bearing from that previous point. Below 8.5, one larger icon is
     * placed at each corporation's configured coordinates and no positions are stored. Sort key 9
     * keeps taxis below the address markers.
     */
    public void updateTaxiMarkers(ArrayList<TaxiPosition> list) {
        if (mapboxMap == null || symbolManager == null) return;
        clearTaxiSymbols();
        Map<Integer, LatLng> newTaxiPositions = new HashMap<>();
        List<SymbolOptions> newTaxis = new ArrayList<>();
        if (mapboxMap.getCameraPosition().zoom >= 8.5) {
            for (TaxiPosition item : list) {
                if (item.latitude != 0.0 && item.longitude != 0.0) {
                    LatLng coords = new LatLng(item.latitude, item.longitude);
                    newTaxiPositions.put(item.id, coords);
                    SymbolOptions symbol = new SymbolOptions()
                            .withLatLng(coords)
                            .withIconImage(ICON_TAXI)
                            .withIconSize(0.7f)
                            .withSymbolSortKey(9f);
                    // Calculate bearing by previous coordinates
                    if (taxiPositions.containsKey(item.id)) {
                        Float bearing = GeoUtils.bearingDegrees(coords, taxiPositions.get(item.id));
                        if (bearing != null) {
                            symbol.withIconRotate(bearing);
                        }
                    }
                    newTaxis.add(symbol);
                }
            }
        } else {
            for (AppConfig appConfig : App.getInstance().getCorporations()) {
                newTaxis.add(new SymbolOptions()
                        .withLatLng(new LatLng(appConfig.latitude, appConfig.longitude))
                        .withIconImage(ICON_TAXI)
                        .withIconSize(1.1f)
                        .withSymbolSortKey(9f));
            }
        }
        // Keeps the created symbols so that the next refresh can delete exactly these, and
        // replaces the position history used for bearings.
        taxiSymbols = symbolManager.create(newTaxis);
        taxiPositions = newTaxiPositions;
    }

    public void clearTaxiSymbols() {
        if (mapboxMap != null && symbolManager != null && taxiSymbols != null) {
            symbolManager.delete(taxiSymbols);
            taxiSymbols = null;
        }
    }

    /**
     * Uses orderId as it is at the time of the call, so it must run before anything that clears
     * the id.
     */
    private void postOrderState(IdRef state) {
        handler.post(new SetOrderStateTask(orderId, state));
    }

    private void handleOrderState(IdRef state) {
        // States 1, 6 and 16 only stop tracking. States 7, 8, 9, 10 and 13 also remove the order
        // on the server. Clearing orderId ends the polling loop in GetOrderStatusTask, and the
        // status dialog is updated for every state.
        switch (state.id) {
            case 1:
            case 6:
            case 16:
                clearOrderId();
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                removeOrder(orderId);
                clearOrderId();
                break;
            default:
                break;
        }

        if (orderStatusDialog != null) {
            orderStatusDialog.updateState(state);
        }
    }

    private void clearOrderId() {
        orderId = 0L;
    }

    /**
     * The first poll runs 3 seconds after acceptance. Without a tracked order nothing is
     * scheduled.
     */
    private void startGetOrderStatusTask() {
        if (orderId != 0L) {
            handler.postDelayed(new GetOrderStatusTask(orderId), 3000L);
        }
    }

    public int getPriceState() {
        return priceState;
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void sendOrder() {
        Order order = buildOrderRequest();
        String email = App.getInstance().getEmail();
        int type = orderType;
        double price = 0.0;
        int tariffId = 0;
        // Example: with ASAP orders enabled and an immediate pickup, type becomes 3 with
        // guaranteedPrice and the tariff id. If booking mode is also active, type becomes 4 and
        // the price becomes estimatedPrice, while the tariff id from the first branch is kept.
        if (App.getInstance().isAsapOrderEnabled() && order.createdDate == order.pickupDate) {
            type = 3;
            price = guaranteedPrice;
            tariffId = tariff != null ? tariff.id : 0;
        }
        if (preferenceType == 2) {
            price = estimatedPrice;
            type = 4;
        }
        showProgressDialog(R.string.please_wait);
        // The email is passed as the account id. The last three arguments carry the cashless id,
        // type and subtype.
        handler.post(new AddOrderTask(order, email, type, tariffId, price,
                hasBothAddresses(), discount,
                selectedServiceId == 0 ? "" : Integer.toString(selectedServiceId),
                selectedServices,
                order.cashlessId, order.cashlessType, order.cashlessSubtype));
    }

    /**
     * Loads the stored data of one known order from that order's own corporation. Status 1 updates
     * the app's order map, status 2 removes the order on the server, and error code 2 retries
     * after 5 seconds with no limit.
     */
    class GetOrderDataTask extends GetOrderDataRunnable {
        OrderDataReply orderData;
        LongPair orderRef;

        public GetOrderDataTask(LongPair orderRef) {
            super(orderRef.first, MainAdvancedActivity.this, App.getInstance().getCorporateAddressById(orderRef.second));
            this.orderRef = orderRef;
        }

        @Override
        public void onSuccess(final OrderDataReply result) {
            Log.d("GetOrderDataRunnable", "GetOrderDataReplay orderId=" + orderRef.first + " m_status=" + result.id);
            orderData = result;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (orderData.id == 1) {
                        App.getInstance().putOrder(orderRef, orderData.order);
                    }
                    if (orderData.id == 2) {
                        Log.d("GetOrderDataRunnable", "Remove order from http server orderId=" + orderRef);
                        handler.post(new RemoveOrderRunnable(orderRef.first, orderRef.second));
                    }
                }
            });
        }

        @Override
        public void onError(int result) {
            if (result == 2) {
                Log.e("GetOrderDataRunnable", "Failed to get order data for orderId=" + orderRef + ". Try again!");
                handler.postDelayed(new GetOrderDataTask(orderRef), 5000L);
            }
        }
    }

    /**
     * The constructor runs on the posting thread and marks the add as started. The callbacks
     * handle the server's answer or, on error, check whether the order got through anyway.
     */
    class AddOrderTask extends AddOrderRunnable {
        Order request;

        public AddOrderTask(Order request, String accountId, int type, int tariffId,
                            double price, boolean offsite, Discount discount, String option, String services, String cashlessId, int cashlessType, int cashlessSubtype) {
            super(request, accountId, type, tariffId, price, offsite, discount, option, services,
                    cashlessId, cashlessType, cashlessSubtype, MainAdvancedActivity.this, App.getInstance().getCorporateAddress());
            addOrderStarted = true;
            this.request = request;
        }

        @Override
        public void onSuccess(final StatusReply reply) {
            Log.i("AddOrderRunnable", "m_status = " + reply.statusCode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    // orderId is set from the reply for every status, but polling starts only for
                    // statuses 1 and 3.
                    orderId = reply.orderId;
                    switch (reply.statusCode) {
                        case 1: {
                            orderStatusDialog.show();
                            orderStatusDialog.updateState(new IdRef(3));
                            request.id = reply.orderId;
                            postAddOrder(request);
                            // Reference comparison: a scheduled order closes the status dialog and
                            // leads to the orders list through a dialog that cannot be cancelled.
                            // An immediate order starts status polling.
                            if (request.pickupDate != request.createdDate) {
                                orderStatusDialog.dismiss();
                                MessageDialog dialog = new MessageDialog(MainAdvancedActivity.this, getString(R.string.add_order_replay_term_order_added), null);
                                dialog.setPositiveButton(R.string.orders_list, (dialog1, which) -> {
                                    startActivity(new Intent(MainAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                startGetOrderStatusTask();
                            }
                            break;
                        }
                        case 2:
                            new MessageDialog(MainAdvancedActivity.this, getString(R.string.add_order_replay_failed_to_add_order), null).show();
                            break;
                        case 3:
                            orderStatusDialog.show();
                            // A queued order is recorded locally, and its status is polled unless
                            // queue status is turned off.
                            orderStatusDialog.updateState(new IdRef(2));
                            if (!App.getInstance().isQueueStatusDisabled()) {
                                startGetOrderStatusTask();
                            }
                            request.id = reply.orderId;
                            postAddOrder(request);
                            break;
                        case 4:
                            new MessageDialog(MainAdvancedActivity.this, getString(R.string.add_order_replay_wrong_preference), null).show();
                            break;
                        case 5:
                            // The minimum pickup delay is divided by 60 before it is placed in the
                            // message.
                            new MessageDialog(MainAdvancedActivity.this, String.format(getString(R.string.add_order_replay_wrong_pickup_date), String.valueOf(App.getInstance().getMinPickupDelay() / 60)), null).show();
                            break;
                        case 6: {
                            MessageDialog dialog2;
                            dialog2 = new MessageDialog(MainAdvancedActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_application_disabled));
                            dialog2.setPositiveButton(R.string.CALL, (dialog1, which) -> {
                                callCorporatePhone();
                            });
                            dialog2.setNegativeButton(R.string.OK, (dialog1, which) -> {
                            });
                            dialog2.show();
                            break;
                        }
                        case 7:
                            new MessageDialog(MainAdvancedActivity.this, getString(R.string.add_order_replay_missing_taxi), null).show();
                            break;
                        case 8: {
                            MessageDialog dialog = new MessageDialog(MainAdvancedActivity.this, getString(R.string.add_order_replay_existing), null);
                            dialog.setPositiveButton(R.string.orders_list, (dialog1, which) -> {
                                startActivity(new Intent(MainAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                finish();
                            });
                            dialog.setCancelable(false);
                            dialog.show();
                            break;
                        }
                        case 9:
                            new MessageDialog(MainAdvancedActivity.this, getString(R.string.selected_taxi_not_available_warning), null).show();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onError(int result) {
            Log.i("AddOrderRunnable", "onError " + result);
            // Allows up to two GetLastOrderTask lookups, which ask whether the order was created
            // despite the error.
            addOrderRetries = 2;
            handler.post(new GetLastOrderTask(request));
            dismissProgressDialog();
            App.getInstance().showToast(R.string.add_order_replay_failed_to_add_order);
        }
    }

    /**
     * Asks the server to update the order with action 2, keyed by the order's corporation. The
     * local entry is removed on the UI thread only after the server reports success.
     */
    class RemoveOrderRunnable implements Runnable {
        long orderId;
        long corporationId;

        public RemoveOrderRunnable(long orderId, long corporationId) {
            this.orderId = orderId;
            this.corporationId = corporationId;
        }

        @Override
        public void run() {
            HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            final LongPair key = new LongPair(orderId, corporationId);
            ApiResponse result = connection.addOrRemoveOrder(key, 2, null, null, null, null);
            if (result != null && result.isSucceeded()) {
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
     * Each poll posts the next one to taxiHandler after 5 seconds, on success or error, only while
     * taxiPolling is true.
     */
    class GetTaxisTask extends GetTaxiPositionListRunnable {
        public GetTaxisTask(OrderServerClient.Listener listener, CorporateAddress corporateInfo) {
            super(listener, corporateInfo);
        }

        @Override
        public void onSuccess(final ItemListReply reply) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTaxiMarkers(reply.items);
                    if (taxiPolling) {
                        taxiHandler.postDelayed(new GetTaxisTask(listener, App.getInstance().getCorporateAddress()), 5000L);
                    }
                }
            });
        }

        @Override
        public void onError(int result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (taxiPolling) {
                        taxiHandler.postDelayed(new GetTaxisTask(listener, App.getInstance().getCorporateAddress()), 5000L);
                    }
                }
            });
        }
    }

    /**
     * Polls every 3 seconds while an order is tracked. The reschedule happens after
     * handleOrderState, so a state that clears orderId ends the loop.
     */
    class GetOrderStatusTask extends OrderStatusTask {
        public GetOrderStatusTask(long orderId) {
            super(orderId, MainAdvancedActivity.this, App.getInstance().getCorporateAddress());
        }

        @Override
        public void onSuccess(final OrderStatusReply result) {
            // Cleared before the UI work, so a later OrderDialog timeout sees that the last poll
            // succeeded.
            orderRetryPending = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("GetOrderStatusRunnable", "GetOrderStatusTask m_status=" + result.id);
                    if (result.id == 1) {
                        handleOrderState(result.ref);
                    } else if (result.id == 2) {
                        // Status 2 is treated as state 10, which removes the order and stops
                        // tracking it.
                        handleOrderState(new IdRef(10));
                    }
                    if (orderId != 0L) {
                        handler.postDelayed(new GetOrderStatusTask(orderId), 3000L);
                    }
                }
            });
        }

        @Override
        public void onError(int result) {
            // Only error code 2 retries, and only while an order is tracked. The pending flag lets
            // the dialog timeout show a connection error.
            if (result == 2 && orderId != 0L) {
                Log.e("GetOrderStatusRunnable", "Failed to get orders m_status . Try again!");
                handler.postDelayed(new GetOrderStatusTask(orderId), 3000L);
                orderRetryPending = true;
            }
        }
    }

    /**
     * The reply is only logged; the state change sent through postOrderState never updates the UI
     * from here.
     */
    class SetOrderStateTask extends app.order.SetOrderStateTask {
        public SetOrderStateTask(long orderId, final IdRef state) {
            super(orderId, state, MainAdvancedActivity.this, App.getInstance().getCorporateAddress());
        }

        @Override
        public void onSuccess(final IntPacket result) {
            Log.i("SetOrderStateRunnable", "SetOrderStateTask m_status=" + result.value);
        }
    }

    /**
     * Recovery after a failed add: it asks the server about the last order for this request. Reply
     * 1 acts like an accepted order, reply 2 like a queued one, and anything else shows the
     * failure message.
     */
    class GetLastOrderTask extends GetLastOrderRunnable {
        Order request;

        public GetLastOrderTask(Order request) {
            super(request, MainAdvancedActivity.this, App.getInstance().getCorporateAddress());
            this.request = request;
        }

        @Override
        public void onSuccess(final LastOrderReply reply) {
            Log.i("GetLastOrderRunnable", "m_status = " + reply.status + " orederId = " + reply.orderId);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    orderId = reply.orderId;
                    switch (reply.status) {
                        case 1:
                            orderStatusDialog.show();
                            orderStatusDialog.updateState(new IdRef(3));
                            if (request.pickupDate != request.createdDate) {
                                orderStatusDialog.dismiss();
                                MessageDialog dialog = new MessageDialog(MainAdvancedActivity.this, getString(R.string.add_order_replay_term_order_added), null);
                                dialog.setPositiveButton(R.string.orders_list, (dialog1, which) -> {
                                    startActivity(new Intent(MainAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                startGetOrderStatusTask();
                            }
                            // The id is stored on the request before it is recorded, so the local
                            // map and the server sync use the recovered id.
                            request.id = reply.orderId;
                            postAddOrder(request);
                            break;
                        case 2:
                            orderStatusDialog.show();
                            orderStatusDialog.updateState(new IdRef(2));
                            // Unlike AddOrderTask, the queued branch here polls even when queue
                            // status is turned off.
                            startGetOrderStatusTask();
                            request.id = reply.orderId;
                            postAddOrder(request);
                            break;
                        default:
                            new MessageDialog(MainAdvancedActivity.this, getString(R.string.add_order_replay_failed_to_add_order), null).show();
                            break;
                    }
                }
            });
        }

        @Override
        public void onError(int result) {
            Log.i("GetLastOrderRunnable", "onError " + result);
            // Pre-decrement: a starting value of 2 reposts once, and the second failure shows an
            // error dialog whose OK button flags the connection error and closes the screen.
            if (--addOrderRetries > 0) {
                handler.post(new GetLastOrderTask(request));
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        MessageDialog dialog = new MessageDialog(MainAdvancedActivity.this, getString(R.string.connection_error), null);
                        dialog.setPositiveButton(R.string.OK, (dialog1, which) -> {
                            App.getInstance().setConnectionError(true);
                            MainAdvancedActivity.this.finish();
                        });
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Checks a discount key on the worker thread. A reply code of 1 stores the returned entry and
     * highlights the button. Any other outcome replaces the discount with an empty Discount and
     * shows an error.
     */
    class CheckDiscountKeyTask extends CheckDiscountKeyRunnable {
        String discountKey;

        public CheckDiscountKeyTask(String discountKey) {
            super(discountKey, MainAdvancedActivity.this, App.getInstance().getCorporateAddress());
            this.discountKey = discountKey;
        }

        @Override
        public void onSuccess(final EntryReply result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    Log.i("CheckDiscountKeyRunnable", "CheckDiscountKeyTask m_status = " + result.code);
                    if (result.code == 1) {
                        discount = result.discount;
                        updateDiscountButton();
                        App.getInstance().showToast(R.string.discount_key_set);
                    } else {
                        showDiscountKeyError();
                    }
                    // Re-prices after both the accepted and the rejected key, as the onError path
                    // does.
                    simulatePrice();
                }
            });
        }

        @Override
        public void onError(int result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    Log.e("CheckDiscountKeyRunnable", "CheckDiscountKeyTask error");
                    showDiscountKeyError();
                    simulatePrice();
                }
            });
        }

        private void showDiscountKeyError() {
            discount = new Discount();
            updateDiscountButton();
            new MessageDialog(MainAdvancedActivity.this, getString(R.string.discount_key_not_set), null).show();
        }
    }

    /**
     * Captures orderType, the tariff id, discount, services and cashless fields when it is
     * created, that is, when simulatePrice posts it, not when the worker runs it.
     */
    class SimulateTask extends SimulateRunnable {
        Order request;

        public SimulateTask(Order request) {
            super(request, orderType, tariff == null ? 0 : tariff.id, discount,
                    selectedServiceId == 0 ? "" : Integer.toString(selectedServiceId),
                    selectedServices, request.cashlessId, request.cashlessType, request.cashlessSubtype,
                    MainAdvancedActivity.this, App.getInstance().getCorporateAddress());
            this.request = request;
        }

        @Override
        public void onSuccess(final SimulationReply result) {
            Log.i("SimulateRunnable", result.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSimulating();
                    // Resets to NONE before the branches. updatePriceState then sets the final
                    // state wherever a price is shown.
                    priceState = PRICE_STATE_NONE;
                    switch (result.status) {
                        case 1:
                            if (App.getInstance().isDestinationEnabled()) {
                                if (request.pickupDate == request.createdDate) {
                                    // For an immediate order the pickup arrival time is shown. The
                                    // destination time is arrival plus travel time as HH:mm, and
                                    // only when a price came back.
                                    addressFromArrivalTimeTv.setText(DateUtils.formatTime(result.arrivalTime));
                                    if (result.price > 0.0) {
                                        addressToArrivalTimeTv.setText(DateUtils.format(DateUtils.addTime(result.arrivalTime, result.travelTime), "HH:mm"));
                                    } else {
                                        addressToArrivalTimeTv.setText("-");
                                    }
                                } else {
                                    addressFromArrivalTimeTv.setText("-");
                                    addressToArrivalTimeTv.setText("-");
                                }

                                // The branches are checked in order: a selected service shows the
                                // rounded raw price; without FixyView, prices above the maximum
                                // show a toast instead of a price; with FixyView, a valid
                                // destination is required and the price formula depends on
                                // preferenceType.
                                if (result.price > 0.0 && selectedServiceId != 0) {
                                    priceTv.setText(MoneyFormat.format(GeoUtils.formatDistance(result.price)));
                                    priceState = PRICE_STATE_ESTIMATED;
                                    updatePriceState();
                                } else if (result.price > 0.0 && !App.getInstance().isFixyEnabled()) {
                                    if (result.price > App.getInstance().getMaxEstimatedPrice()) {
                                        App.getInstance().showToast(R.string.to_determine);
                                    } else {
                                        priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceRange(result.price, request.createdDate != request.pickupDate)));
                                    }
                                    updatePriceState();
                                } else if (result.price > 0.0 && App.getInstance().isFixyEnabled() && request.getToPlace().hasLocation()) {
                                    if (result.price > App.getInstance().getMaxEstimatedPrice()) {
                                        priceTv.setText(getString(R.string.to_determine));
                                    } else if (preferenceType == 2) {
                                        // Booking mode keeps the price actually sent with the
                                        // order in estimatedPrice, and shows a separately computed
                                        // display price.
                                        estimatedPrice = GeoUtils.calculatePrice(result.price, result.rate);
                                        priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceWithRate(result.price, result.rate)));
                                    } else if (preferenceType == 1) {
                                        priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceRangeWithRate(result.price, result.rangeRate)));
                                    } else {
                                        priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceRange(result.price, request.createdDate != request.pickupDate)));
                                    }
                                    priceTv.setVisibility(View.VISIBLE);
                                    updatePriceState();
                                }
                            } else {
                                if (request.pickupDate == request.createdDate) {
                                    // Without destinations, an immediate order whose arrival time
                                    // formats as the unknown text shows a missing-taxi toast.
                                    if (DateUtils.formatArrivalTime(MainAdvancedActivity.this, result.arrivalTime)
                                            .equalsIgnoreCase(getString(R.string.unknown))) {
                                        App.getInstance().showToast(R.string.missing_taxi);
                                    }
                                } else {
                                    addressFromArrivalTimeTv.setText("-");
                                    addressToArrivalTimeTv.setText("-");
                                }
                            }

                            // When arrival info is disabled, everything above is blanked, and the
                            // user is reminded to enter a destination if one is enabled but
                            // missing.
                            if (!App.getInstance().isArrivalInfoEnabled()) {
                                addressFromArrivalTimeTv.setText("-");
                                addressToArrivalTimeTv.setText("-");
                                priceTv.setText(null);
                                if (App.getInstance().isDestinationEnabled() && !request.getToPlace().hasLocation()) {
                                    App.getInstance().showToast(R.string.enter_end_address);
                                }
                            }
                            break;
                        case 2:
                        case 4:
                            App.getInstance().showToast(R.string.wrong_preference_error);
                            break;
                        case 3:
                            // Status 3 still allows a price to be shown. Only an immediate order
                            // gets the missing-taxi toast.
                            if (request.pickupDate == request.createdDate) {
                                App.getInstance().showToast(R.string.missing_taxi);
                            } else if (App.getInstance().isDestinationEnabled()) {
                                addressFromArrivalTimeTv.setText("-");
                                addressToArrivalTimeTv.setText("-");
                            } else {
                                addressFromArrivalTimeTv.setText("-");
                                addressToArrivalTimeTv.setText("-");
                                priceTv.setText(null);
                            }

                            // Here a selected service sets ESTIMATED directly, without
                            // updatePriceState, so that state stays.
                            if (result.price > 0.0 && selectedServiceId != 0) {
                                priceState = PRICE_STATE_ESTIMATED;
                                priceTv.setText(MoneyFormat.format(GeoUtils.formatDistance(result.price)));
                            } else if (result.price > 0.0 && !App.getInstance().isFixyEnabled()) {
                                priceTv.setVisibility(View.VISIBLE);
                                if (result.price > App.getInstance().getMaxEstimatedPrice()) {
                                    priceTv.setText(null);
                                    App.getInstance().showToastText(getString(R.string.to_determine));
                                } else {
                                    priceTv.setText(MoneyFormat.format(GeoUtils.formatPriceRange(result.price, request.createdDate != request.pickupDate)));
                                }
                                updatePriceState();
                            }

                            if (!App.getInstance().isArrivalInfoEnabled()) {
                                addressFromArrivalTimeTv.setText("-");
                                addressToArrivalTimeTv.setText("-");
                                priceTv.setText(null);
                                if (App.getInstance().isDestinationEnabled() && !request.getToPlace().hasLocation()) {
                                    App.getInstance().showToast(R.string.enter_end_address);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onError(int result) {
            Log.i("SimulateRunnable", "onError " + result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Restores the order button, clears the price and shows a toast. priceState
                    // keeps the NONE that simulatePrice set.
                    hideSimulating();
                    priceTv.setText(null);
                    App.getInstance().showToast(R.string.simulate_error);
                }
            });
        }
    }

    /**
     * The order goes into the app's map right away on the UI thread, even if the server never
     * confirms it. Syncing with action 1 then holds the worker thread for up to five attempts 500
     * ms apart.
     */
    public class AddRemoveOrderRunnable implements Runnable {
        Order request;

        public AddRemoveOrderRunnable(Order request) {
            this.request = request;
        }

        @Override
        public void run() {
            HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            final LongPair key = new LongPair(request.id, App.getInstance().getCorporationId());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.getInstance().putOrder(key, request);
                }
            });
            boolean success = false;
            for (int sendRetries = 0; sendRetries < 5; ++sendRetries) {
                Log.i(TAG, "AddRemoveOrderResponse " + sendRetries);
                ApiResponse result = connection.addOrRemoveOrder(key, 1, request.getFromPlace(), request.getToPlace(), request.pickupDate, request.createdDate);
                if (result != null && result.isSucceeded()) {
                    success = true;
                    break;
                } else {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // After five failures the problem is only logged; the local entry stays.
            if (!success) {
                ErrorLogger.log(TAG + " postAddRemoveOrder", "failed to add order");
            }
        }
    }

    private class LoadPaymentMethodTask extends AsyncTask<Void, Void, CardListResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CardListResponse doInBackground(Void... params) {
            HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            return connection.getEspagoClients();
        }

        @Override
        protected void onPostExecute(CardListResponse extras) {
            super.onPostExecute(extras);
            if (timeoutHandler != null) {
                // Stops the cash fallback, because this result now decides the payment method.
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }

            PaymentCard cardToSelect = null;
            if (extras != null && !extras.cards.isEmpty()) {
                // Prefers the card whose id matches the stored selection. Example: for cards X and
                // Y with stored id Y, Y is chosen; with no match, X is chosen and its id is
                // stored.
                for (PaymentCard card : extras.cards) {
                    if (card.id.equals(App.getInstance().getSelectedCardId())) {
                        cardToSelect = card;
                    }
                }
                if (cardToSelect == null) {
                    cardToSelect = extras.cards.get(0);
                    App.getInstance().setSelectedCardId(cardToSelect.id);
                }
            }
            if (cardToSelect != null) {
                paymentType = PAYMENT_TYPE_CARD;
                paymentMethodTv.setText(cardToSelect.getBrand() + " " + getString(R.string.card_number_prefix) + cardToSelect.lastDigits);
                cardNumber = cardToSelect.id;
                voucherAccountNumber = null;
                cashlessCard = null;
            } else {
                // With no card, booking mode leaves payment unset so that the user must choose.
                // Otherwise cash is used.
                if (preferenceType == 2) {
                    paymentType = PAYMENT_TYPE_NONE;
                    paymentMethodTv.setText(R.string.none);
                    voucherAccountNumber = null;
                    cardNumber = null;
                    cashlessCard = null;
                } else {
                    paymentType = PAYMENT_TYPE_CASH;
                    paymentMethodTv.setText(R.string.cash);
                    voucherAccountNumber = null;
                    cardNumber = null;
                    cashlessCard = null;
                }
            }
            paymentMethodBlock.setEnabled(true);
        }
    }

    /**
     * Brings server orders into the local map. Error code 2 retries after 2 seconds, reading the
     * login and the open-orders setting again.
     */
    class GetOrdersTask extends GetOrdersRunnable {
        public final String tag;
        String login;
        boolean openOrders;

        public GetOrdersTask(String login, boolean openOrders) {
            super(login, MainAdvancedActivity.this, App.getInstance().getCorporateAddress());
            tag = "GetOrdersTask";
            this.login = login;
            this.openOrders = openOrders;
            Log.i("GetOrdersTask", "GetOrdersTask " + this.login);
        }

        @Override
        public void onError(int result) {
            if (result == 2) {
                Log.e("GetOrdersTask", "Failed to get orders data . Try again!");
                handler.postDelayed(new GetOrdersTask(App.getInstance().getCredentials().login, App.getInstance().isOpenOrdersOnStart()), 2000L);
            }
        }

        @Override
        public void onSuccess(final OrderListReply result) {
            Log.i("GetOrdersTask", "onResult = " + result.id + " orders size " + result.orders.size());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Order> missingOrders = new ArrayList<>();
                    // Matches by corporation and id. Example: the server returns 5 and 7 and 5 is
                    // known, so only 7 is added and synced. The orders screen still opens because
                    // the server returned orders.
                    for (Order order : result.orders) {
                        boolean found = false;
                        for (Order knownOrder : App.getInstance().getOrders().values()) {
                            if (order != null && knownOrder != null && order.corporateId == knownOrder.corporateId && order.id == knownOrder.id) {
                                found = true;
                            }
                        }
                        if (!found) {
                            Log.i("GetOrdersTask", "missing orderId = " + order.id + " street name :" + order.fromAddress);
                            missingOrders.add(order);
                        }
                    }
                    for (Order order : missingOrders) {
                        LongPair key = new LongPair(order.id, order.corporateId);
                        App.getInstance().putOrder(key, order);
                        handler.post(new SyncOrderRunnable(order));
                    }
                    if (result.orders.size() > 0 && openOrders) {
                        startActivity(new Intent(MainAdvancedActivity.this, CurrentOrdersActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
            });
        }

        /**
         * Pushes one order to the server with action 1 in a single attempt, keyed by the current
         * corporation; the response is ignored.
         */
        class SyncOrderRunnable implements Runnable {
            Order order;

            public SyncOrderRunnable(Order order) {
                this.order = order;
            }

            @Override
            public void run() {
                HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
                LongPair key = new LongPair(order.id, App.getInstance().getCorporationId());
                connection.addOrRemoveOrder(key, 1, order.getFromPlace(), order.getToPlace(), order.pickupDate, order.createdDate);
            }
        }
    }
}
