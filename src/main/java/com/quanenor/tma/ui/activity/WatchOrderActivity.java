/*
 * Follows one order on a Mapbox map, showing pickup, destination and taxi markers, the remaining
 * route, driver details and a status title, all refreshed by polling the order server. The order
 * key arrives as the LongPair extra "order", and its Order is taken from the app's order cache;
 * without one, a dialog ends the screen. Status requests run as OrderStatusPoller tasks on a
 * background HandlerThread. Each task reports back on the UI thread, updates the map and views,
 * and while polling is true posts a new poller five seconds later. onResume binds the payment and
 * GPS services and starts polling after 500 ms; onPause unbinds them and stops polling.
 */
package com.quanenor.tma.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CallDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.geo.DateUtils;
import app.geo.Coordinates;
import app.geo.GeoUtils;
import app.model.LongPair;
import app.model.Place;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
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
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.quanenor.tma.application.App;
import com.quanenor.tma.service.GpsServiceClient;
import com.quanenor.tma.service.PaymentServiceClient;
import com.quanenor.tma.taxifixy.R;

import app.order.OrderStatusTask;
import app.net.OrderServerClient;

import model.IdRef;
import model.Order;
import model.TaxiInfo;

import protocol.OrderStatusReply;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

public class WatchOrderActivity extends FragmentActivity
    implements OrderServerClient.Listener
{
    /**
     * Performs one status request for the order and is posted to pollHandler as a task; polling
     * repeats only because each callback posts a fresh poller. order.second selects the corporate
     * address passed to the task.
     */
    class OrderStatusPoller
        extends OrderStatusTask
    {
        LongPair order;

        public OrderStatusPoller(LongPair order)
        {
            super(order.first, WatchOrderActivity.this,
                App.getInstance().getCorporateAddress(order.second));
            this.order = order;
        }
        @Override
        public void onError(int error)
        {
            // Before the first status arrives, an error is final: a non-cancelable dialog whose
            // only button finishes the screen. Once a status has been shown, errors are retried
            // after 5 seconds as long as polling is on.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dismissProgress();

                    if (awaitingStatus) {
                        MessageDialog dlg = new MessageDialog(WatchOrderActivity.this,
                                getString(R.string.connection_error), null);
                        dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        });
                        dlg.setCancelable(false);
                        dlg.show();
                    }
                    else if (polling) {
                        pollHandler.postDelayed(new OrderStatusPoller(order), 5000);
                    }
                }
            });
        }
        @Override
        public void onSuccess(final OrderStatusReply status)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    dismissProgress();

                    Log.i("GetOrderStatusRunnable", "GetOrderStatusTask m_status=" + status.id);

                    // Status id 1 carries the taxi position and route. Order state 14, which
                    // updateOrderStatus shows as in progress, drops the route and makes fitRoute
                    // frame the pickup, the taxi and the destination instead of the route.
                    if (status.id == 1) {
                        boolean completed = status.ref.id == 14;
                        updateSymbolPosition(taxiSymbol,
                            new LatLng(status.taxi.latitude, status.taxi.longitude));
                        updateRoute(completed ? null : status.route);
                        fitRoute(completed);
                        updateOrderStatus(status);
                    }
                    else if (status.id == 2) {
                        // Status id 2 hides the taxi by moving it to 0,0 and rewrites the state to
                        // 10, which updateOrderStatus handles as closed: the deleted-order dialog
                        // appears and polling stops.
                        updateSymbolPosition(taxiSymbol, new LatLng(0, 0));
                        status.ref = new IdRef(10);
                        updateOrderStatus(status);
                    }

                    // Cleared only after a successful reply, so later errors are retried instead
                    // of ending the screen.
                    awaitingStatus = false;

                    // updateOrderStatus may have just stopped polling for a closed order, so this
                    // check is what keeps a closed order from being polled again.
                    if (polling) {
                        pollHandler.postDelayed(new OrderStatusPoller(order), 5000);
                    }
                }
            });
        }
    }

    private Tracker tracker;
    private GpsServiceClient gpsService = null;
    /**
     * Background thread and handler that run the pollers; created in onCreate and quit in
     * onDestroy.
     */
    private HandlerThread handlerThread = null;
    private Handler pollHandler = null;
    /**
     * Bound to the thread that constructs the activity, the main thread, and used for the delayed
     * start in onResume.
     */
    private Handler uiHandler = new Handler();
    /**
     * While true, each poller result schedules the next request; stopStatusPolling clears it.
     */
    private boolean polling = false;
    private PaymentServiceClient paymentService = null;
    private LoadingDialog progressDialog;
    /**
     * True from the start of polling until the first successful reply; it decides whether an error
     * closes the screen or is retried.
     */
    private boolean awaitingStatus;

    private View mapBlock;
    private View mapErrorBlock;
    private View bottomBar;
    private TextView titleView;
    private TextView driverNameView;
    private TextView carNameView;
    /**
     * Last driver shown, or null; the call listener dials this driver's phone when calling drivers
     * is enabled.
     */
    private TaxiInfo driver;

    private MapView mapView;
    private MapboxMap mapboxMap;
    private LocationComponent locationComponent;

    private LineManager annotationManager;
    private SymbolManager symbolManager;
    /**
     * Created once the map style loads and never removed; a marker without a position sits at 0,0
     * with opacity 0, which fitRoute reads as hidden.
     */
    private Symbol startSymbol;
    private Symbol endSymbol;
    private Symbol taxiSymbol;
    /**
     * Current route polyline, or null when there is none; updateRoute replaces it on each status.
     */
    private Line routeLine;

    private LongPair order;
    private Order orderInfo;

    /**
     * Frames the points that matter now, with padding 200, 300, 200 and 500 for left, top, right
     * and bottom. Before the ride starts it frames the route, the pickup and the taxi. The
     * destination is added only when the route is finished, or when there is neither a visible
     * taxi nor a route. With fewer than two points the camera stays where it is.
     */
    private void fitRoute(boolean routeFinished)
    {
        final int PAD_LEFT = 200;
        final int PAD_TOP = 300;
        final int PAD_RIGHT = 200;
        final int PAD_BOTTOM = 500;

        final int[] padding = new int[] { PAD_LEFT, PAD_TOP, PAD_RIGHT, PAD_BOTTOM };

        List<Point> pts = new ArrayList<>();

        if (routeLine != null && !routeFinished)
            pts.addAll(((LineString)routeLine.getGeometry()).coordinates());
        // Symbols without a location are hidden at 0,0 and are not framed.
        if (startSymbol != null && startSymbol.getIconOpacity() > 0)
            pts.add((Point)startSymbol.getGeometry());
        if (taxiSymbol != null && taxiSymbol.getIconOpacity() > 0)
            pts.add((Point)taxiSymbol.getGeometry());
        // Example: with the taxi hidden and no route yet, the points are the pickup and the
        // destination, so both addresses fit on screen.
        if (((taxiSymbol == null || taxiSymbol.getIconOpacity() == 0) && routeLine == null) || routeFinished) {
            if (endSymbol != null && endSymbol.getIconOpacity() > 0)
                pts.add((Point)endSymbol.getGeometry());
        }

        LineString coords = (pts.size() < 2) ? null : LineString.fromLngLats(pts);
        if (coords != null && !mapView.isDestroyed()) {
            // Bearing and tilt are 0; a null result leaves the view unchanged.
            CameraPosition newPos = mapboxMap.getCameraForGeometry(coords, padding, 0, 0);
            if (newPos != null) {
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos),
                    cameraDuration(mapboxMap.getCameraPosition().target, newPos.target));
            }
        }
    }

    private void startHandlerThread()
    {
        // Create a new thread separated from the main UI thread for handling our service requests.
        // Anytime that you use a non-main UI thread you should handle concurrent modification,
        // however in this Activity, the main thread and the handlerThread thread will not access
        // the main thread's member fields at the same time. When handlerThread has a status or
        // calculation, it will schedule something on the main thread's looper causing it to run
        // after the current scope of execution on the main thread has finished. This means that
        // tasks scheduled on the main thread will always happen sequentially and never at the
        // same time as each other.
        handlerThread = new HandlerThread("WatchOrderActivity", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // The handler posts to the new thread's looper, so pollers run off the UI thread.
        pollHandler = new Handler(handlerThread.getLooper());
    }

    private void stopHandlerThread()
    {
        // It is very important that we remember to quit our thread that we started.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        handlerThread = null;
    }

    /**
     * Uses the distance in metres as the animation time in milliseconds, clamped to 1200..6000:
     * 300 m gives 1200 ms, 4000 m gives 4000 ms and 20 km gives 6000 ms.
     */
    private int cameraDuration(LatLng oldPos, LatLng newPos)
    {
        return Math.min(Math.max((int)oldPos.distanceTo(newPos), 1200), 6000);
    }

    /**
     * Nulls the field so the next showProgress builds a new dialog; with no dialog shown, a call
     * does nothing.
     */
    private void dismissProgress()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void initAnnotationManager(MapView mapView, MapboxMap mapboxMap, Style style)
    {
        // This line manager draws the route that updateRoute creates and deletes.
        annotationManager = new LineManager(mapView, mapboxMap, style);
    }

    /**
     * Registers the marker bitmaps under the image names that addOrderSymbols refers to, so it
     * must run first; false registers them as plain images rather than SDF icons.
     */
    private void addMarkerIcons(Style style)
    {
        style.addImage("icon-image-address-from",
            BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_start)), false);
        style.addImage("icon-image-address-to",
            BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_end)), false);
        style.addImage("icon-image-taxi",
            BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_map_taxi)), false);
    }

    /**
     * Creates all three markers up front, even without coordinates, so later updates only change
     * position and opacity. Pickup and destination are visible only when the order's place has a
     * location; the taxi starts hidden at 0,0 until a status gives its position.
     */
    private void addOrderSymbols(MapView mapView, MapboxMap mapboxMap, Style style, Order orderInfo)
    {
        symbolManager = new SymbolManager(mapView, mapboxMap, style, null,
            new GeoJsonOptions().withTolerance(0.4f));
        symbolManager.setIconAllowOverlap(true);

        Place orderFrom = (orderInfo != null) ? orderInfo.getFromPlace() : null;
        float opacity = 1.0f;
        if (orderFrom == null || !orderFrom.hasLocation()) {
            opacity = 0.0f;
        }
        LatLng latLng = (orderFrom == null || !orderFrom.hasLocation()) ?
            new LatLng(0.0, 0.0) : orderFrom.toLatLng().toMapLatLng();
        startSymbol = (Symbol)symbolManager.create(new SymbolOptions()
            .withLatLng(latLng)
            .withIconImage("icon-image-address-from")
            .withIconSize(1.1f)
            .withIconOpacity(opacity)
            .withSymbolSortKey(10));

        Place orderTo = (orderInfo != null) ? orderInfo.getToPlace() : null;
        opacity = 1.0f;
        if (orderTo == null || !orderTo.hasLocation()) {
            opacity = 0.0f;
        }
        latLng = (orderTo == null || !orderTo.hasLocation()) ?
            new LatLng(0.0, 0.0) : orderTo.toLatLng().toMapLatLng();
        endSymbol = symbolManager.create(new SymbolOptions()
            .withLatLng(latLng)
            .withIconImage("icon-image-address-to")
            .withIconSize(1.1f)
            .withIconOpacity(opacity)
            .withSymbolSortKey(10));

        latLng = new LatLng(0.0, 0.0);
        taxiSymbol = symbolManager.create(new SymbolOptions()
            .withLatLng(latLng)
            .withIconImage("icon-image-taxi")
            .withIconSize(1.1f)
            .withIconOpacity(0.0f)
            .withSymbolSortKey(9));
    }

    /**
     * The map loads asynchronously: mapboxMap, the managers and the markers stay null until the
     * style has loaded, and fitRoute, updateCameraPosition and updateSymbolPosition allow for
     * that. The map blocks are made visible at once, before loading completes.
     */
    private void initMap(Bundle savedInstanceState)
    {
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(final MapboxMap map)
            {
                mapboxMap = map;
                map.setStyle("mapbox://styles/mapbox/streets-v11",
                    new Style.OnStyleLoaded()
                    {
                        @Override
                        public void onStyleLoaded(Style style)
                        {
                            Log.i("WatchOrderActivity", "Mapbox is ready!");

                            UiSettings settings = map.getUiSettings();
                            settings.n0(false);
                            settings.C0(15, 0, 0, 315);

                            LocationComponentOptions locationComponentOptions =
                                LocationComponentOptions.builder(WatchOrderActivity.this).build();

                            LocationComponentActivationOptions activationOptions =
                                LocationComponentActivationOptions
                                    .builder(WatchOrderActivity.this, style)
                                    .locationComponentOptions(locationComponentOptions)
                                    .build();

                            // The location component must be activated with the loaded style
                            // before it can be enabled; COMPASS render mode also shows the device
                            // heading.
                            locationComponent = map.getLocationComponent();
                            locationComponent.activateLocationComponent(activationOptions);
                            locationComponent.setLocationComponentEnabled(true);
                            locationComponent.setRenderMode(RenderMode.COMPASS);

                            initAnnotationManager(mapView, map, style);
                            addMarkerIcons(style);
                            addOrderSymbols(mapView, map, style, orderInfo);

                            // Starts centred on the corporate location at zoom 11 without
                            // animation, until fitRoute frames the order.
                            updateCameraPosition(
                                App.getInstance().getCorporateLocationPoint().toMapLatLng(), 11, false);
                        }
                    });
            }
        });

        mapBlock.setVisibility(View.VISIBLE);
        mapErrorBlock.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Closed states 6 to 10 and 13 get an explanatory text; any other state leaves the dialog
     * message empty. The dialog cannot be cancelled, and OK finishes the activity.
     */
    private void showOrderClosedDialog(int state)
    {
        String info = "";
        switch (state) {
        case 6:
            info = getString(R.string.watch_order_closed_ok_info);
            break;
        case 7:
            info = getString(R.string.watch_order_closed_nok_info);
            break;
        case 8:
            info = getString(R.string.watch_order_closed_by_transfer_info);
            break;
        case 9:
            info = getString(R.string.watch_order_closed_by_resignation_info);
            break;
        case 10:
            info = getString(R.string.watch_order_closed_by_deleted_info);
            break;
        case 13:
            info = getString(R.string.watch_order_closed_by_no_taxi_info);
            break;
        }

        MessageDialog dlg = new MessageDialog(this, getString(R.string.order_closed), info);
        dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                finish();
            }
        });
        dlg.setCancelable(false);
        dlg.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (App.getInstance().isScreenOrientationSensor())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (App.getInstance().hasHotelMode())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Mapbox must be initialised with the access token before setContentView inflates the
        // MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));

        tracker = App.getInstance().getAnalyticsTracker();
        gpsService = new GpsServiceClient(this, null, "WatchOrderActivity");
        startHandlerThread();

        setContentView(R.layout.activity_watch_order);

        paymentService = new PaymentServiceClient(this, null, "WatchOrderActivity");

        order = getIntent().getParcelableExtra("order");
        // find order info in cache
        for (HashMap.Entry<LongPair, Order> entry: App.getInstance().getOrders().entrySet()) {
            LongPair key = entry.getKey();
            // Keys are compared with equals; if several match, the last one wins, and no match
            // leaves orderInfo null for onResume to report.
            if (key.equals(order)) {
                orderInfo = entry.getValue();
            }
        }
        driverNameView = (TextView)findViewById(R.id.driver_name_tv);
        driverNameView.setSelected(true);
        carNameView = (TextView)findViewById(R.id.car_name_tv);
        carNameView.setSelected(true);
        titleView = (TextView)findViewById(R.id.title_tv);
        titleView.setSelected(true);

        mapBlock = findViewById(R.id.map_block);
        mapErrorBlock = findViewById(R.id.map_error_block);

        bottomBar = findViewById(R.id.bottom_bar_layout);

        mapView = (MapView)findViewById(R.id.mapbox_map_view);
        initMap(savedInstanceState);

        // Tapping the top bar goes back to CurrentOrdersActivity, clearing the activities above
        // it, and closes this screen.
        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(
                    new Intent(WatchOrderActivity.this, CurrentOrdersActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });

        final Button callBtn = (Button)findViewById(R.id.call_btn);
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The driver is called directly only with calling the driver enabled and a known phone;
                // otherwise the corporate number is used, or a chooser when there are several
                // corporates.
                if (App.getInstance().isCallToDriverEnabled() && driver != null &&
                        !driver.phone.isEmpty()) {
                    App.getInstance().dialPhone(driver.phone);
                }
                else {
                    if (App.getInstance().getCorporates().size() > 1) {
                        CallDialog dlg = new CallDialog(WatchOrderActivity.this);
                        dlg.show();
                    }
                    else {
                        String corporateNumber = App.getInstance().getCorporatePhone();
                        if ((corporateNumber != null) && !corporateNumber.isEmpty())
                            App.getInstance().dialPhone(corporateNumber);
                        else
                            App.getInstance().showToast(R.string.corporate_phone_number_not_set);
                    }
                }
            }
        };
        // The whole bottom bar dials; the call button is made non-clickable so a tap on it falls
        // through to the bar's listener.
        bottomBar.setOnClickListener(listener);
        callBtn.setClickable(false);
    }

    @Override
    protected void onDestroy()
    {
        // The progress dialog is dismissed before teardown so it is not left attached to a
        // destroyed activity; the poll thread is quit last.
        dismissProgress();
        super.onDestroy();
        mapView.onDestroy();
        stopHandlerThread();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Forwards the low-memory signal to the MapView, as the other lifecycle methods here
        // forward theirs.
        mapView.onLowMemory();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mapView.onPause();
        paymentService.unbindService();
        gpsService.unbindService();
        // Polling stops and the pending delayed start from onResume is removed, so no request
        // starts while the screen is paused.
        stopStatusPolling();
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mapView.onResume();

        tracker.setScreenName("WatchOrderActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        App.getInstance().restartIfNoSession();

        paymentService.bindService();
        gpsService.bindService();

        // Without cached order data the order cannot be followed; the dialog finishes the screen,
        // and startStatusPolling does nothing because orderInfo is null.
        if (orderInfo == null) {
            MessageDialog dlg = new MessageDialog(this,
                getString(R.string.watching_order_is_not_posible_order_data_is_missing), null);
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finish();
                }
            });
            dlg.setCancelable(false);
            dlg.show();
        }

        if (mapView != null) {
            // After 500 ms the view is framed around the known markers and polling starts; onPause
            // cancels this if it has not run yet.
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    fitRoute(true);
                    startStatusPolling();
                }
            }, 500);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onActualizationRequired()
    {
        // Posted to the UI thread because the dialog must be shown there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                App.getInstance().showActualizationDialog(WatchOrderActivity.this);
            }
        });
    }

    @Override
    public void onNoActualizationRequired()
    {
    }

    /**
     * Reuses one dialog and changes only its message, until dismissProgress clears it.
     */
    private void showProgress(int messageId)
    {
        if (progressDialog == null)
            progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    private void startStatusPolling()
    {
        // Needs both the order key and the cached data. awaitingStatus makes the first error
        // final, and the progress dialog stays until the first reply of either kind.
        if (orderInfo != null && order != null) {
            awaitingStatus = true;
            polling = true;
            pollHandler.post(new OrderStatusPoller(order));
            showProgress(R.string.please_wait);
        }
    }

    private void stopStatusPolling()
    {
        // Removes queued pollers; a request already running still reports back, but with polling
        // false it posts no follow-up.
        polling = false;
        pollHandler.removeCallbacksAndMessages(null);
    }

    private void updateCameraPosition(LatLng latLng, double zoom, boolean animated)
    {
        if (mapboxMap == null || mapView.isDestroyed()) {
            Log.e("WatchOrderActivity", "updateCameraPosition mMapboxMap == null or " +
                "mMapView is destroyed");
            return;
        }

        // A zero latitude or longitude counts as no position, matching the 0,0 used for hidden
        // markers, so such a call changes nothing.
        if (latLng != null && latLng.getLatitude() != 0 && latLng.getLongitude() != 0) {
            CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom)
                .a(0.0)
                .build();
            if (animated) {
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position),
                    cameraDuration(mapboxMap.getCameraPosition().target, latLng));
            }
            else {
                mapboxMap.setCameraPosition(position);
            }
        }
    }

    private void updateOrderStatus(OrderStatusReply status)
    {
        Log.d("WatchOrderActivity", "updateOrderStatus state=" + status.ref.id);
        // States 3, 4, 11 and 12 show the arrival time only when it is less than two hours (7200
        // s) away. State 14 shows the trip in progress, and 0, 1, 2, 5 and 16 show waiting without
        // a driver. Every other state, for example 10, is treated as closed: the dialog is shown
        // and polling stops.
        switch (status.ref.id) {
        case 3:
        case 4:
        case 11:
        case 12:
            if (DateUtils.secondsUntil(this, status.start) < 2*3600)
                titleView.setText(getString(R.string.arrival_time) +
                    DateUtils.formatTime(this, status.start, true));
            else
                titleView.setText(getString(R.string.arrival_time_unknown));
            updateDriverInfo(status.taxi);
            break;

        case 14:
            titleView.setText(getString(R.string.order_in_progress));
            updateDriverInfo(status.taxi);
            break;

        case 5:
        case 16:
            titleView.setText(getString(R.string.waiting_for_taxi));
            updateDriverInfo(null);
            break;

        case 0:
        case 1:
        case 2:
            titleView.setText(getString(R.string.waiting_for_taxi));
            updateDriverInfo(null);
            break;

        default:
            titleView.setText(getString(R.string.order_closed));
            updateDriverInfo(status.taxi);
            showOrderClosedDialog(status.ref.id);
            stopStatusPolling();
            break;
        }
    }

    private void updateSymbolPosition(Symbol symbol, LatLng position)
    {
        if (symbol == null)
            return;

        // Zero in either coordinate hides the marker instead of moving it. The bearing is computed
        // with the marker's old position before setLatLng overwrites it, and a null bearing keeps
        // the previous rotation.
        if (position != null && position.getLatitude() != 0 && position.getLongitude() != 0) {
            // give the symbol a reasonable rotation
            Float bearing = GeoUtils.bearingDegrees(position, symbol.getLatLng());
            symbol.setLatLng(position);
            symbol.setIconOpacity(1.0f);
            if (bearing != null)
                symbol.setIconRotate(bearing);
        }
        else {
            symbol.setIconOpacity(0.0f);
        }
        // Changes to a Symbol take effect on the map only once the manager updates it.
        symbolManager.update(symbol);
    }

    private void updateDriverInfo(TaxiInfo driverInfo)
    {
        if (driverInfo != null) {
            driverNameView.setText(getString(R.string.driver_caps) + driverInfo.name);
            carNameView.setText(driverInfo.carName);
            carNameView.setVisibility(driverInfo.carName.length() > 0 ? View.VISIBLE : View.GONE);
            // Remembered for the call listener; null turns off direct driver calls.
            driver = driverInfo;
        }
        else {
            driverNameView.setText("-");
            carNameView.setVisibility(View.GONE);
            driver = null;
        }
    }

    private void updateRoute(List<Coordinates> points)
    {
        // The old line is always deleted first, so a null or empty list simply removes the route,
        // and fitRoute then ignores it.
        if (routeLine != null) {
            annotationManager.delete(routeLine);
            routeLine = null;
        }
        if (points != null && !points.isEmpty()) {
            List<LatLng> latLngs = new ArrayList<>();
            for (Coordinates point: points) {
                latLngs.add(point.toMapLatLng());
            }
            float lineOpacity = 0.5f;
            // Drawn half transparent and 5 wide, in a fixed colour passed to the line layer as an
            // rgba string.
            int routeColor = Color.parseColor("#6717FB");
            routeLine = annotationManager.create(new LineOptions()
                .withLatLngs(latLngs)
                .withLineOpacity(lineOpacity)
                .withLineWidth(5.0f)
                .withLineColor(ColorUtils.colorToRgbaString(routeColor)));
        }
    }
}
