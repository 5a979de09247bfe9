/*
 * Holds the app's process-wide state and serves it through a static instance that onCreate sets.
 * login stores the server's settings and seeds the order map from them; logout clears the
 * credentials, the saved name and email and the in-memory session, then relaunches the start
 * screen. Almost every setting getter reads through corporate(), which takes the corporate chosen
 * by updateCurrentCorporate, else the first one login listed, else the fallback set before login,
 * else an empty config. Credentials, names, email, installation id and last card are kept in
 * SharedPreferences, while selectedMode and the dialog markers last only while the process runs.
 * deleteLogin and startBackgroundSync each start a worker thread for their network call.
 */
package com.quanenor.tma.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import com.google.android.gms.analytics.Tracker;
import api.Credentials;
import api.HttpApiConnection;
import api.HttpErrorHelper;
import app.api.ApiResponse;
import app.api.AppSettings;
import app.api.CardListResponse;
import app.geo.Coordinates;
import app.geo.SampleRoutes;
import app.model.AppConfig;
import app.model.LongPair;
import app.model.Place;
import app.model.SearchFilter;
import app.model.ServiceOption;
import cart.model.CatalogCity;
import model.Order;
import app.net.CorporateAddress;
import zones.Polygon;

/**
 * The application: the session that login returned (its settings and the current corporate's
 * settings), the credentials and the user's data kept in SharedPreferences, and the flags kept for
 * one run.
 */
public class App extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static App instance;

    /**
     * Opened in onCreate; every preference-backed getter and setter below depends on it.
     */
    private SharedPreferences preferences;
    private final Gson gson = new Gson();
    private final Tracker analyticsTracker = new Tracker();

    /**
     * Null before login and after logout; the getters that read it fall back to empty lists or
     * defaults, and restartIfNoSession treats null as a lost session.
     */
    private AppSettings settings;
    /**
     * corporate() uses it only when login gave no corporates.
     */
    private AppConfig fallbackCorporate;
    /**
     * Set by updateCurrentCorporate and reset to null by login and logout, which sends corporate()
     * back to the first listed corporate.
     */
    private AppConfig currentCorporate;
    private ArrayList<CatalogCity> catalogCities = new ArrayList<>();
    private Coordinates searchPoint;
    private Credentials credentials;
    /**
     * Keyed by (order id, corporate id); login replaces the contents with orders built from the
     * keys the server returned.
     */
    private final HashMap<LongPair, Order> orders = new HashMap<>();

    /**
     * 0 means nothing was chosen in this run, so getMode falls back to the server's mode.
     */
    private int selectedMode;
    private boolean active;
    private boolean connectionError;
    /**
     * In-memory only, so each new process starts with all of them false.
     */
    private boolean gpsDialogShown, freeTicketsChecked, vouchersChecked, newAddressInfoShown;
    /**
     * Written by the worker thread in startBackgroundSync and read on the UI thread, hence
     * volatile.
     */
    private volatile int cardsCount;
    private long lastUpdateTime;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The platform calls Application.onCreate before any activity starts, so the preferences
        // exist before screens read them.
        preferences = getSharedPreferences("app", MODE_PRIVATE);
    }

    public void login(AppSettings settings) {
        this.settings = settings;
        // Clearing the choice makes corporate() use the first corporate of the new list until
        // updateCurrentCorporate picks one.
        this.currentCorporate = null;
        // Orders left from an earlier session are dropped before the new keys are added.
        orders.clear();
        // The orders registered with the server; their data comes from the order servers.
        for (LongPair key : settings.addresses) {
            // Only the id and corporate id are known here; the other fields of each Order keep
            // their defaults.
            Order order = new Order();
            order.id = key.first;
            order.corporateId = key.second;
            orders.put(key, order);
        }
        // Example: saved first name "X Y" and last name "Z", server name "X Y Z": the strings
        // match and the saved split stays. A server name "X Y W" differs and is split into first
        // "X" and last "Y W".
        if (!TextUtils.isEmpty(settings.name)
                && !settings.name.trim().equals((getFirstName() + " " + getLastName()).trim())) {
            // The server keeps one name: unless it is the saved first and last name joined, the
            // first word is the first name and the rest the last name.
            String[] names = settings.name.trim().split(" ", 2);
            setFirstName(names[0]);
            // A one-word name leaves the last name empty.
            setLastName(names.length > 1 ? names[1] : "");
        }
        // A null email keeps the saved one; an empty string would overwrite it.
        if (settings.email != null) {
            setEmailAddress(settings.email);
        }
    }

    public void logout() {
        clearCredentials();
        settings = null;
        currentCorporate = null;
        selectedMode = 0;
        // Only the name and email keys go; the installation id, push token, hotel address and last
        // card remain.
        preferences.edit().remove("session_first_name").remove("session_last_name").remove("session_email").apply();
        // Runs last, after the in-memory and stored session data has been cleared.
        restart();
    }

    /**
     * Opens the start screen as a new task.
     */
    private void restart() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
        // finishes the activities of the existing task, so none of them stays on screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Deletes the account on the server, then logs out.
     */
    public void deleteLogin() {
        // Read on the calling thread before the worker starts, so the request uses the credentials
        // current at the call.
        final Credentials user = getCredentials();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking network call, hence the worker thread; a null result means no answer
                // came and is reported below as a connection error.
                final ApiResponse result = new HttpApiConnection(user, getApiUrl()).deleteAccount();
                // Results are handed back to the main looper because logout starts an activity and
                // a Toast needs a looper thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.isSucceeded()) {
                            logout();
                        } else {
                            showToast(result != null ? result.getErrorMessage(App.this)
                                    : getString(R.string.http_connection_error));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Without a session in memory (the process was restarted) the app starts again from the
     * start screen, which logs in with the saved credentials.
     */
    public void restartIfNoSession() {
        // Only login sets settings, so null here means the session was never set up in this
        // process.
        if (settings == null) {
            restart();
        }
    }

    public void handleSessionExpired(Activity activity) {
        ApiResponse expired = new ApiResponse();
        // A response built here with only its status set sends this case through HttpErrorHelper
        // the same way as a server error.
        expired.status = 100;
        HttpErrorHelper.showError(activity, expired, null);
    }

    /**
     * The "update the app" message; its OK opens the store page.
     */
    public void showActualizationDialog(Activity activity) {
        ApiResponse outdated = new ApiResponse();
        outdated.status = 0;
        HttpErrorHelper.showError(activity, outdated, null);
    }

    /**
     * Loads, in the background, what the session keeps of the server: the number of saved cards,
     * which PaymentService needs before it asks for a payment to make.
     */
    public void startBackgroundSync() {
        final Credentials user = getCredentials();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The count is stored only when the call succeeds; on failure or no answer the
                // previous count stays.
                CardListResponse cards = new HttpApiConnection(user, getApiUrl()).getEspagoClients();
                if (cards != null && cards.isSucceeded()) {
                    cardsCount = cards.cards.size();
                }
            }
        }).start();
    }

    public boolean hasToken() {
        // An empty token counts as no token.
        return settings != null && !TextUtils.isEmpty(settings.token);
    }

    public String getToken() {
        // Returns an empty string, not null, before login.
        return settings != null ? settings.token : "";
    }

    public Credentials getCredentials() {
        if (credentials == null) {
            // Parsed once and cached. With nothing saved, the "{}" default gives an empty
            // Credentials object rather than null, so getPhoneNumber can read its field.
            credentials = gson.fromJson(preferences.getString("credentials", "{}"), Credentials.class);
        }
        return credentials;
    }

    public void saveCredentials(Credentials credentials) {
        // login and account are overwritten with the phone number, so all three match in the
        // stored JSON.
        credentials.login = credentials.account = credentials.phoneNumber;
        this.credentials = credentials;
        // apply writes in the background; the cached field makes the new credentials visible at
        // once.
        preferences.edit().putString("credentials", gson.toJson(credentials)).apply();
    }

    public void clearCredentials() {
        // Both the cache and the stored copy are removed, so the next getCredentials parses the
        // "{}" default again.
        credentials = null;
        preferences.edit().remove("credentials").apply();
    }

    /**
     * The address of the app's own backend (string resource api_url).
     */
    public String getApiUrl() {
        return getString(R.string.api_url);
    }

    /**
     * A stable id of this installation (Context's own getDeviceId is the virtual device's number).
     */
    public String getInstallationId() {
        String id = preferences.getString("device_id", null);
        // Generated on the first call and stored; every later call returns the same UUID until the
        // app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * The push token; login sends it to the server.
     */
    public void setClientId(String clientId) {
        preferences.edit().putString("client_id", clientId).apply();
    }

    public String getClientId() {
        // Empty when no push token has been set.
        return preferences.getString("client_id", "");
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public Tracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    public String getAcceptLanguage() {
        return corporate().getHereAutocompleteLanguage();
    }

    public String getAppName() {
        return corporate().getFixyTitle();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToastText(String text) {
        showToast(text);
    }

    public void dialPhone(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void callPhoneNumber(String phoneNumber) {
        dialPhone(phoneNumber);
    }

    /**
     * 1 = basic, 2 = advanced, 3 = let the user choose; once chosen in this run, the choice.
     */
    public int getMode() {
        // A choice made in this run wins over the server's mode.
        if (selectedMode != 0) {
            return selectedMode;
        }
        // Without a session the mode is 1.
        return settings != null ? settings.getAppMode() : 1;
    }

    public void setSelectedMode(int mode) {
        selectedMode = mode;
    }

    public boolean hasHotelMode() {
        // Example: when the corporate has no hotel_mode_enabled setting, the default 0 is compared
        // with 1, so the result is false.
        return flag("hotel_mode_enabled", 0);
    }

    public String getCorporatePin() {
        return corporate().getHotelModePin();
    }

    public Place getHotelAddress() {
        // With nothing saved, getString returns null and Gson's fromJson returns null for null
        // input, so the result is null.
        return gson.fromJson(preferences.getString("hotel_address", null), Place.class);
    }

    public void saveHotelAddress(Place address) {
        preferences.edit().putString("hotel_address", gson.toJson(address)).apply();
    }

    /**
     * The corporate picked last, or the first one that login gave, or before login the fallback
     * that AppConfigTask fetched.
     */
    private AppConfig corporate() {
        if (currentCorporate != null) {
            return currentCorporate;
        }
        // Before any updateCurrentCorporate, the first corporate that login listed.
        if (settings != null && !settings.orderList.isEmpty()) {
            return settings.orderList.get(0);
        }
        // An empty AppConfig lets every getter read its defaults before login and without a
        // fallback.
        return fallbackCorporate != null ? fallbackCorporate : new AppConfig();
    }

    private boolean flag(String key, int defaultValue) {
        // Only the value 1 counts as true; any other number is false.
        return corporate().getIntSetting(key, defaultValue) == 1;
    }

    public void setFallbackCorporate(AppConfig config) {
        // The entries are applied before the config becomes visible to corporate().
        config.applyEntries();
        fallbackCorporate = config;
    }

    public ArrayList<AppConfig> getCorporates() {
        // Before login this is a new empty list on each call, so changes made to it are not kept.
        return settings != null ? settings.orderList : new ArrayList<AppConfig>();
    }

    public ArrayList<AppConfig> getCorporations() {
        return getCorporates();
    }

    public long getCorporateId() {
        return corporate().category;
    }

    public long getCorporationId() {
        return getCorporateId();
    }

    /**
     * Picks the corporate whose centre is nearest to the point.
     */
    public void updateCurrentCorporate(Coordinates point) {
        // Example: for the point (52, 21), centres (52.1, 21) and (51, 21) give 0.01 and 1 squared
        // degrees, so the first is picked.
        double best = Double.MAX_VALUE;
        for (AppConfig config : getCorporates()) {
            double dLat = config.latitude - point.latitude, dLng = config.longitude - point.longitude;
            // The strict comparison keeps the earlier of two equally near corporates; with no
            // corporates, currentCorporate is left unchanged.
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                currentCorporate = config;
            }
        }
    }

    /**
     * A measure of how far a point is from a centre, for comparing centres (squared degrees).
     */
    private static double distance(Coordinates point, double latitude, double longitude) {
        double dLat = latitude - point.latitude, dLng = longitude - point.longitude;
        return dLat * dLat + dLng * dLng;
    }

    /**
     * The region that the corporates serve: the box around their centres, where the map opens.
     */
    public LatLngBounds getDefaultRegion() {
        // Starting from corporate()'s centre keeps that centre inside the box; with no corporates
        // the box is a single point.
        double north = corporate().latitude, south = north, east = corporate().longitude, west = east;
        for (AppConfig config : getCorporates()) {
            north = Math.max(north, config.latitude);
            south = Math.min(south, config.latitude);
            east = Math.max(east, config.longitude);
            west = Math.min(west, config.longitude);
        }
        // LatLngBounds.from takes north, east, south, west in that order.
        return LatLngBounds.from(north, east, south, west);
    }

    /**
     * The place where the user wants a taxi (the map screen's pickup), which getCallCorporates
     * reads.
     */
    public void setSearchPoint(Coordinates point) {
        searchPoint = point;
    }

    /**
     * The catalog city whose taxi companies take orders only by phone, when it covers the search
     * point: its centre (a catalog city's weight and score are the latitude and longitude of its
     * centre) is nearer to the point than any corporate's. Null when a corporate serves the point,
     * or before a point is set.
     */
    public CatalogCity getCallCorporates() {
        if (searchPoint == null) {
            return null;
        }
        // best starts at the nearest corporate's distance, or at MAX_VALUE when there are none, so
        // a city wins only when it is strictly nearer than every corporate.
        double best = Double.MAX_VALUE;
        for (AppConfig config : getCorporates()) {
            best = Math.min(best, distance(searchPoint, config.latitude, config.longitude));
        }
        CatalogCity covering = null;
        for (CatalogCity city : catalogCities) {
            // Example: nearest corporate at 0.04; city A at 0.01 becomes the candidate; city B at
            // 0.005 replaces it. A city without an enabled item is skipped even if it is nearer.
            if (city.hasEnabledItem() && distance(searchPoint, city.weight, city.score) < best) {
                best = distance(searchPoint, city.weight, city.score);
                covering = city;
            }
        }
        return covering;
    }

    public CorporateAddress getCorporateAddress() {
        return corporate().getServerConfig();
    }

    public CorporateAddress getCorporateAddress(long corporateId) {
        for (AppConfig config : getCorporates()) {
            // category holds the corporate id, as in getCorporateId.
            if (config.category == corporateId) {
                return config.getServerConfig();
            }
        }
        // An unknown id falls back to the current corporate's address rather than null.
        return getCorporateAddress();
    }

    public CorporateAddress getCorporateAddressById(long corporateId) {
        return getCorporateAddress(corporateId);
    }

    public CorporateAddress getCorporateLocation() {
        return getCorporateAddress();
    }

    public Coordinates getCorporateLocationPoint() {
        return new Coordinates(corporate().latitude, corporate().longitude);
    }

    public String getCorporateNameById(long corporateId) {
        for (AppConfig config : getCorporates()) {
            if (config.category == corporateId) {
                return config.title;
            }
        }
        // Unlike getCorporateAddress, an unknown id gives null here.
        return null;
    }

    /**
     * The corporate's phone number.
     */
    public String getCorporatePhone() {
        return corporate().notes;
    }

    public void setCatalogCities(ArrayList<CatalogCity> cities) {
        catalogCities = cities;
    }

    /**
     * The order options: the current corporate's, or the ones that login gave.
     */
    public ArrayList<ServiceOption> getOrderOptions() {
        // The corporate's own options win when it has any; before login its list, even if empty,
        // is returned because settings is null.
        if (!corporate().options.isEmpty() || settings == null) {
            return corporate().options;
        }
        return settings.orders;
    }

    /**
     * The option that marks a payment by card in the taxi: the one the server sends selected.
     */
    public ServiceOption getSelectedOption() {
        for (ServiceOption option : getOrderOptions()) {
            // Boolean.TRUE.equals treats a null selected as false; the first option marked
            // selected is returned.
            if (Boolean.TRUE.equals(option.selected)) {
                return option;
            }
        }
        return null;
    }

    public ServiceOption getCardInTaxiPreference() {
        return getSelectedOption();
    }

    public String getCorporatesCatalogUrl() {
        return corporate().getCorporatesCatalogUrl();
    }

    public String getPriceCurrency() {
        return corporate().getPriceCurrency();
    }

    public boolean isSmsRegistrationEnabled() {
        return flag("sms_registration_enabled", 1);
    }

    public boolean isShowPhonePrefix() {
        return flag("show_phone_prefix", 1);
    }

    public String getPhonePrefix() {
        return corporate().getStringSetting("phone_prefix", "+48");
    }

    public boolean isDriverRecommendationEnabled() {
        return flag("driver_recommendation_enabled", 0);
    }

    public boolean isScreenOrientationSensor() {
        return flag("screen_orientation_sensor", 0);
    }

    public String getPrivacyPolicyUrl() {
        return corporate().getPrivatePolicyHttp();
    }

    public boolean isDestinationEnabled() {
        return corporate().getDestinationAddressEnabled() == 1;
    }

    public boolean isDestinationRequired() {
        return corporate().getDestinationAddressRequired() == 1;
    }

    public boolean isPriceHiddenWithoutDestination() {
        return corporate().getShowEnterEndAddressToSeePrice() == 1;
    }

    public boolean isFixyEnabled() {
        return corporate().getFixyEnabled() == 1;
    }

    public double getListZoomFactor() {
        return corporate().getFixyPriceMultiplierMin();
    }

    public double getMapZoomFactor() {
        return corporate().getFixyPriceMultiplierMax();
    }

    public boolean isGuaranteedPriceEnabled() {
        return corporate().getPriceGuaranteedWhenAddressesAccurate() == 1;
    }

    public boolean isAlwaysGuaranteedPrice() {
        return corporate().getPriceGuaranteedAlways() == 1;
    }

    public boolean isDiscountEnabled() {
        return corporate().getDiscountEnabled() == 1;
    }

    public boolean hasDiscountEnabled() {
        return isDiscountEnabled();
    }

    public boolean isDiscountKeyEnabled() {
        return isDiscountEnabled();
    }

    public boolean isPickupDateDisabled() {
        return corporate().getHidePickupDate() == 1;
    }

    /**
     * Orders "as soon as possible" are allowed (asap_order_enabled).
     */
    public boolean isAsapOrderEnabled() {
        return corporate().getAsapOrderEnabled() == 1;
    }

    public boolean isPickupDateAlwaysEnabled() {
        return flag("pickup_date_always_enabled", 0);
    }

    public boolean isFooterDisabled() {
        return flag("clickable_footer", 0);
    }

    /**
     * Voucher accounts as a payment method.
     */
    public boolean isPaymentMethodVoucherEnabled() {
        return corporate().getPaymentMethodVoucherEnabled() == 1;
    }

    public boolean isVoucherPaymentEnabled() {
        return isPaymentMethodVoucherEnabled();
    }

    /**
     * Cashless payment options as a payment method.
     */
    public boolean isPaymentMethodCashlessEnabled() {
        return corporate().getPaymentMethodCashlessEnabled() == 1;
    }

    public boolean isCashlessPaymentEnabled() {
        return isPaymentMethodCashlessEnabled();
    }

    /**
     * Payment cards as a payment method.
     */
    public boolean isPaymentMethodCardEnabled() {
        return corporate().getPaymentMethodEspagoEnabled() == 1;
    }

    public boolean isCardPaymentEnabled() {
        return isPaymentMethodCardEnabled();
    }

    public boolean isCashOnly() {
        // True only when all three payment methods are off and no order option is marked selected.
        return !isPaymentMethodVoucherEnabled() && !isPaymentMethodCashlessEnabled() && !isPaymentMethodCardEnabled() && getSelectedOption() == null;
    }

    public boolean isCardPaymentOnly() {
        return flag("card_payment_only", 0);
    }

    public boolean isSelfService() {
        return flag("self_service_enabled", 0);
    }

    public boolean isBillsEnabled() {
        return corporate().getBillsEnabled() == 1;
    }

    /**
     * The order history.
     */
    public boolean isHistoryOrdersEnabled() {
        return corporate().getHistoryOrdersEnabled() == 1;
    }

    /**
     * Calling the corporate.
     */
    public boolean isCallToCompanyEnabled() {
        return corporate().getCallToCompanyEnabled() == 1;
    }

    /**
     * Calling the driver.
     */
    public boolean isCallToDriverEnabled() {
        return corporate().getCallToDriverEnabled() == 1;
    }

    public boolean isOtherServicesEnabled() {
        return isShoppingEnabled() || isMedicinesEnabled() || isParcelEnabled() || isPremiumEnabled();
    }

    public boolean isShoppingEnabled() {
        return corporate().getServiceShoppingEnabled() == 1;
    }

    public boolean isMedicinesEnabled() {
        return corporate().getServiceMedicinesEnabled() == 1;
    }

    public boolean isParcelEnabled() {
        return corporate().getServiceParcelEnabled() == 1;
    }

    public boolean isPremiumEnabled() {
        return corporate().getServicePremiumEnabled() == 1;
    }

    public String getParcelMessage() {
        return corporate().getServiceParcelMessage();
    }

    public String getPremiumMessage() {
        return corporate().getServicePremiumMessage();
    }

    public String getInfoMessage() {
        return corporate().getInfoMessage();
    }

    public String getOrderSummaryMessage() {
        return corporate().getOrderSummaryMessage();
    }

    /**
     * The HERE app_id.
     */
    public String getHereAppId() {
        return corporate().getHereApiIdAndroid();
    }

    /**
     * The HERE app_code.
     */
    public String getHereAppCode() {
        return corporate().getHereApiCodeAndroid();
    }

    /**
     * The base URL (scheme and host) of HERE's places API (autosuggest).
     */
    public String getHerePlacesUrl() {
        return corporate().getStringSetting("here_places_url_android", "https://places.api.here.com");
    }

    /**
     * The base URL (scheme and host) of HERE's reverse geocoder.
     */
    public String getHereGeocoderUrl() {
        return corporate().getStringSetting("here_reverse_geocoder_url_android", "https://reverse.geocoder.api.here.com");
    }

    public int getReverseGeocoderType() {
        return corporate().getReverseGeocoderTypeAndroid();
    }

    /**
     * The zones where a pickup is taken only at their stops.
     */
    public List<Polygon> getStopZones() {
        return SampleRoutes.getAllRoutes();
    }

    public double getPriceMultiplier() {
        return corporate().getPriceMultiplier();
    }

    /**
     * The price of one kilometre.
     */
    public double getCorporateDistanceFactor() {
        return corporate().getFloatSetting("price_per_km", 3.0f);
    }

    public int getMaxDistFromCityCenter() {
        return corporate().getMaxDistFromCityCenterToOrder();
    }

    public int getMinOrderLength() {
        return corporate().getMinOrderLength();
    }

    public int getMaxOrderLength() {
        return corporate().getMaxOrderLength();
    }

    /**
     * The latest pickup, in seconds from now.
     */
    public int getMaxPickupAdvanceTime() {
        return corporate().getMaxPickupAdvanceTime();
    }

    /**
     * The earliest pickup, in seconds from now.
     */
    public int getMinPickupAdvanceTime() {
        return corporate().getMinPickupAdvanceTime();
    }

    public int getMinPickupDelay() {
        return getMinPickupAdvanceTime();
    }

    public double getMaxEstimatedPrice() {
        return corporate().getMaxEstimatedPrice();
    }

    public int getCorporateTimeout() {
        return corporate().getOnStockTimeout();
    }

    public boolean isGpsDialogEnabled() {
        return corporate().getNoGpsDialogEnabled() == 1;
    }

    public boolean isUpdateUserLocation() {
        return corporate().getUpdateUserLocation() == 1;
    }

    public boolean isQueueStatusDisabled() {
        return corporate().getStopMonitoringWhenOrderOnStock() == 1;
    }

    public boolean isArrivalInfoEnabled() {
        return corporate().getShowTaxiSimulationResults() == 1;
    }

    public boolean isSimpleMode() {
        return corporate().getShowAdditionalOptionSimpleBlock() == 1;
    }

    public boolean isGuestEnabled() {
        return flag("guest_order_enabled", 0);
    }

    public boolean isSupportEnabled() {
        return flag("support_enabled", 0);
    }

    public boolean isOnlineBookingEnabled() {
        return flag("online_booking_enabled", 0);
    }

    public boolean isOpenOrdersOnStart() {
        return flag("open_orders_on_start", 0);
    }

    public boolean isRotationEnabled() {
        return flag("rotation_enabled", 0);
    }

    public boolean isScreenAlwaysOn() {
        return flag("screen_always_on", 0);
    }

    /**
     * How many addresses the autocomplete asks for.
     */
    public int getAutocompleteResultsCount() {
        return corporate().getIntSetting("autocomplete_results", 10);
    }

    public String getPhoneNumber() {
        return getCredentials().phoneNumber;
    }

    public String getFirstName() {
        return preferences.getString("session_first_name", "");
    }

    public void setFirstName(String firstName) {
        preferences.edit().putString("session_first_name", firstName).apply();
    }

    /**
     * The last name, stored by setLastName.
     */
    public String getLastName() {
        return preferences.getString("session_last_name", "");
    }

    public void setLastName(String lastName) {
        preferences.edit().putString("session_last_name", lastName).apply();
    }

    public String getEmailAddress() {
        return preferences.getString("session_email", "");
    }

    public void setEmailAddress(String email) {
        preferences.edit().putString("session_email", email).apply();
    }

    public String getEmail() {
        return getEmailAddress();
    }

    public boolean hasSessionCredentials() {
        // True once any email has been saved, whether by login or by setEmailAddress.
        return !TextUtils.isEmpty(getEmailAddress());
    }

    /**
     * The card gateway of the first corporate: its URL prefix (ending with "/"), public key and
     * private key, in the order CardTokenClient takes them.
     */
    public String getCardGatewayUrl() {
        return firstCorporate().getStringSetting("card_gateway_url", "");
    }

    public String getCardGatewayPublicKey() {
        return firstCorporate().getStringSetting("card_gateway_public_key", "");
    }

    public String getCardGatewayPrivateKey() {
        return firstCorporate().getStringSetting("card_gateway_private_key", "");
    }

    private AppConfig firstCorporate() {
        // The gateway settings come from the first listed corporate, whichever corporate is
        // current; without a list they come from corporate()'s fallback chain.
        return getCorporates().isEmpty() ? corporate() : getCorporates().get(0);
    }

    public int getCardsCount() {
        return cardsCount;
    }

    public void setCardsCount(int cardsCount) {
        // Also written by the worker in startBackgroundSync; the last write wins.
        this.cardsCount = cardsCount;
    }

    /**
     * The card used last.
     */
    public String getLastEspagoClientId() {
        return preferences.getString("selected_card", "");
    }

    public void saveLastEspagoClientId(String cardId) {
        preferences.edit().putString("selected_card", cardId).apply();
    }

    public String getSelectedCardId() {
        return getLastEspagoClientId();
    }

    public void setSelectedCardId(String cardId) {
        saveLastEspagoClientId(cardId);
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    /**
     * The voucher accounts.
     */
    public ArrayList<SearchFilter> getVoucherAccounts() {
        // Before login, adds and removes work on a new list that is not kept.
        return settings != null ? settings.extras : new ArrayList<SearchFilter>();
    }

    public void addVoucherAccount(SearchFilter account) {
        getVoucherAccounts().add(account);
    }

    public void removeVoucherAccount(SearchFilter account) {
        getVoucherAccounts().remove(account);
    }

    /**
     * The addresses used before.
     */
    public ArrayList<Place> getHistoryAddresses() {
        return settings != null ? settings.attachments : new ArrayList<Place>();
    }

    public void addHistoryAddress(Place address) {
        // Duplicates are found with equals; a new address goes to the front, and one already
        // present keeps its place.
        if (!getHistoryAddresses().contains(address)) {
            // getHistoryAddresses is called again, but after login it returns the same list as the
            // check above.
            getHistoryAddresses().add(0, address);
        }
    }

    public void removeHistoryAddress(Place address) {
        getHistoryAddresses().remove(address);
    }

    /**
     * The orders known in this session, by (order id, corporate id).
     */
    public HashMap<LongPair, Order> getOrders() {
        return orders;
    }

    public void addOrder(LongPair key, Order order) {
        orders.put(key, order);
    }

    public void putOrder(LongPair key, Order order) {
        addOrder(key, order);
    }

    /**
     * The orders placed and not yet finished.
     */
    public int countUnfinishedOrders() {
        int count = 0;
        for (Order order : orders.values()) {
            // Whether an order counts as finished is decided by Order.isFinished.
            if (!order.isFinished()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unfinished orders for later (state 1 term, 16 term with a taxi reserved).
     */
    public int getTermOrdersCount() {
        int count = 0;
        for (Order order : orders.values()) {
            // Counts every order in state 1 or 16 without checking isFinished.
            if (order.state.id == 1 || order.state.id == 16) {
                count++;
            }
        }
        return count;
    }

    public int getActiveOrdersCount() {
        // Example: 5 unfinished orders, 2 of them in state 1 or 16, give 3 active orders.
        return countUnfinishedOrders() - getTermOrdersCount();
    }

    public boolean isGpsDialogShown() {
        return gpsDialogShown;
    }

    /**
     * Like the other markers below, it is kept only in memory and reset when a new process starts.
     */
    public void setGpsDialogShown(boolean shown) {
        gpsDialogShown = shown;
    }

    public boolean isFreeTicketsChecked() {
        return freeTicketsChecked;
    }

    public void setFreeTicketsChecked(boolean checked) {
        freeTicketsChecked = checked;
    }

    public boolean isVouchersChecked() {
        return vouchersChecked;
    }

    public void setVouchersChecked(boolean checked) {
        vouchersChecked = checked;
    }

    public boolean isNewAddressInfoShown() {
        return newAddressInfoShown;
    }

    public void setNewAddressInfoShown(boolean shown) {
        newAddressInfoShown = shown;
    }
}
