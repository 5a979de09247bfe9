/*
 * Server settings response that keeps two string-keyed maps, general settings and URLs, each
 * seeded with fallback values in the constructor. The server's lists settingEntries and
 * urlSettings are plain fields and take effect only once applyAll, or applySettings and applyUrls,
 * copies them over the defaults, replacing any value under the same key. Readers go through
 * getIntSetting, getAppMode and getUrlSetting, which fall back to a fixed value when a key is
 * absent, so reading before the apply step gives only the defaults.
 */
package app.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.model.AppConfig;
import app.model.ConfigEntry;
import app.model.LongPair;
import app.model.Place;
import app.model.SearchFilter;
import app.model.ServiceOption;
import app.model.StringPair;

/**
 * Ustawienia serwera.
 */
public class AppSettings extends ApiResponse {
    /**
     * Czas synchronizacji/generacji danych
     */
    public long timestamp;

    /**
     * Domyślne ustawienia, nadpisywane wpisami z settingEntries.
     */
    private HashMap<String, Serializable> settings;

    /**
     * Ustawienia ogólne
     */
    public ArrayList<ConfigEntry> settingEntries;

    /**
     * Adresy URL, nadpisywane wpisami z urlSettings.
     */
    private HashMap<String, Serializable> urls;

    /**
     * Typy zamówień
     */
    public ArrayList<ServiceOption> orders;
    /**
     * Dodatkowe opcje zamówienia
     */
    public ArrayList<SearchFilter> extras;
    public ArrayList<LongPair> addresses;
    public ArrayList<Place> attachments;
    /**
     * Daty
     */
    public ArrayList<Date> dates;
    public ArrayList<AppConfig> orderList;
    /**
     * Wpisy adresów URL
     */
    public ArrayList<StringPair> urlSettings;

    /**
     * Nazwa użytkownika
     */
    public String name;

    /**
     * Telefon
     */
    public String phone;

    /**
     * Email
     */
    public String email;

    public String appId;

    public String token;

    public boolean secure;

    /**
     * Wersja apk
     */
    public String version;

    /**
     * Nazwa jezyka
     */
    public String locale;

    /**
     * Status zapytania o ustawienia.
     */
    public int state;

    /**
     * Every list starts empty rather than null, so the apply loops can iterate without a null
     * check even when nothing was added.
     */
    public AppSettings() {
        super();
        settingEntries = new ArrayList<ConfigEntry>();
        orders = new ArrayList<ServiceOption>();
        extras = new ArrayList<SearchFilter>();
        addresses = new ArrayList<LongPair>();
        attachments = new ArrayList<Place>();
        dates = new ArrayList<Date>();
        orderList = new ArrayList<AppConfig>();
        urlSettings = new ArrayList<StringPair>();

        name = null;
        phone = null;
        email = null;
        state = 0;
        // Every default below is stored as a String, matching the casts in getIntSetting and
        // getUrlSetting; a non-String value under a key that is read would fail that cast.
        settings = new HashMap<String, Serializable>();

        urls = new HashMap<String, Serializable>();
        urls.put("pelias_url", "http://geo.example:4000/v1/");
        urls.put("quanenor_geocoder_url", "http://geo.example:4000/v1/");

        urls.put("map_tiles_source_url", "");
        urls.put("map_tiles_zoom_max", "20");

        // Default settings as a fallback
        settings.put("app_mode", Integer.toString(1));
        // The products are written out, so the stored strings are "50000" here and "1209600" and
        // "900" for the two pickup advance entries below.
        settings.put("max_order_length", Integer.toString(50 * 1000));
        settings.put("min_order_length", Integer.toString(100));
        settings.put("max_dist_from_city_center_to_order",
                Integer.toString(50 * 1000));
        settings.put("max_pickup_advance_time",
                Integer.toString(14 * 24 * 60 * 60));
        settings.put("min_pickup_advance_time",
                Integer.toString(15 * 60));
        settings.put("payment_method_voucher_enabled", Integer.toString(0));
        settings.put("payment_method_espago_enabled", Integer.toString(0));
        settings.put("show_enter_end_address_to_see_price", Integer.toString(0));
        settings.put("order_summary_message", "");
        settings.put("private_policy_http", "");
        settings.put("destination_address_enabled", Integer.toString(1));
        settings.put("geocoder_type_android", Integer.toString(4));
        settings.put("reverse_geocoder_type_android", Integer.toString(4));
        settings.put("here_api_id_android", "");
        settings.put("here_api_code_android", "");
        settings.put("paterson_taxi_enabled", Integer.toString(0));
        // Float.toString(1.2f) stores "1.2"; float entries like these cannot be read through
        // getIntSetting, which parses integers only.
        settings.put("price_multiplier", Float.toString(1.2f));
        settings.put("time_multiplier", Float.toString(1.2f));
        settings.put("call_to_driver_enabled", Integer.toString(0));
        settings.put("call_to_company_enabled", Integer.toString(1));
        settings.put("price_currency", "pln");
        settings.put("quanenor_geocoder_api_language", "pl");
        settings.put("bills_enabled", Integer.toString(0));
        settings.put("here_autocomplete_language", "pl-PL,pl;q=0.9,en-US;q=0.8,en;q=0.7");
        settings.put("hide_pickup_date", Integer.toString(0));
        settings.put("show_additional_option_simple_block", Integer.toString(0));
        settings.put("uber_enabled", Integer.toString(0));
        settings.put("destination_address_required", Integer.toString(0));
        settings.put("clickable_footer", Integer.toString(0));
        settings.put("no_gps_dialog_enabled", Integer.toString(0));
        settings.put("update_user_location", Integer.toString(1));
        settings.put("corporates_catalog_url", "");
        settings.put("hotel_mode_enabled", Integer.toString(0));
        settings.put("hotel_mode_pin", "1111");
        settings.put("price_guaranteed_when_addresses_are_accurate", Integer.toString(0));
        settings.put("price_guaranteed_always", Integer.toString(0));
        settings.put("force_only_price_guaranteed_orders", Integer.toString(0));
        settings.put("discount_enabled", Integer.toString(0));
        settings.put("stop_monitoring_when_order_on_stock", Integer.toString(0));
        settings.put("fixy_enabled", Integer.toString(0));
        settings.put("fixy_constraint", Integer.toString(1));
        settings.put("fixy_title", "Fixy");
        settings.put("fixy_price_multiplier_min", Float.toString(1.1f));
        settings.put("fixy_price_multiplier_max", Float.toString(1.3f));
        settings.put("info_message", "");
        settings.put("service_shopping_enabled", Integer.toString(0));
        settings.put("service_medicines_enabled", Integer.toString(0));
        settings.put("service_parcel_enabled", Integer.toString(0));
        settings.put("service_premium_enabled", Integer.toString(0));
        settings.put("service_parcel_message", "");
        settings.put("service_premium_message", "");
        settings.put("asap_order_enabled", Integer.toString(1));
        settings.put("show_taxi_simulation_results", Integer.toString(1));
    }

    /**
     * Returns 0 when the key is absent; otherwise parses the stored String with Integer.parseInt,
     * so "50000" gives 50000 while a text such as "1.2" throws NumberFormatException. Keys must
     * match exactly.
     */
    private int getIntSetting(String key) {
        int result = 0;
        Object obj = settings.get(key);
        if (obj != null) {
            // TODO -> Integer
            String value = (String) obj;
            result = Integer.parseInt(value);
        }
        return result;
    }

    public int getAppMode() {
        int result = getIntSetting("app_mode");
        // Only 2 and 3 pass through; any other value, including the 0 returned for a missing key,
        // becomes 1, so when parsing succeeds the mode is one of 1, 2 or 3.
        if (result != 2 && result != 3) {
            result = 1;
        }
        return result;
    }

    public int getState() {
        return state;
    }

    public String getPeliasUrl() {
        return getUrlSetting("pelias_url");
    }

    /**
     * Returns "" rather than null for an unknown key or a null value, so the result is never null
     * as long as the stored value is a String.
     */
    public String getUrlSetting(String key) {
        String result = "";
        Object obj = urls.get(key);
        if (obj != null) {
            result = (String) obj;
        }
        return result;
    }

    public String getQuanenorGeocoderUrl() {
        return getUrlSetting("quanenor_geocoder_url");
    }

    /**
     * Scala ustawienia z settingEntries oraz adresy z urlSettings.
     */
    public void applyAll() {
        // Settings are merged before URLs; the two maps are separate, so neither step reads what
        // the other writes.
        applySettings();
        applyUrls();
    }

    public void applySettings() {
        // Later entries win: a duplicate key replaces the earlier value, and any entry replaces
        // the constructor default under the same key. Values are stored as given, so a non-String
        // value breaks getIntSetting for that key.
        for (ConfigEntry entry : settingEntries) {
            settings.put(entry.key, entry.value);
        }

        // Each AppConfig in orderList also gets its own entries applied here, the same step
        // AppConfigResponse runs for a single config.
        for (AppConfig config : orderList) {
            config.applyEntries();
        }
    }

    public void applyUrls() {
        // Same overwrite rule as applySettings: a pair whose first matches a default key replaces
        // it, and a null second later reads back as "" through getUrlSetting.
        for (StringPair entry : urlSettings) {
            urls.put(entry.first, entry.second);
        }
    }

    /**
     * This state is kept apart from the inherited status; in this class only getState reads it.
     */
    public void setState(int aState) {
        state = aState;
    }
}
