/*
 * Holds client configuration: public fields filled from outside, plus a string-keyed settings map
 * of seeded defaults that typed getters read. Call applyEntries after the entries list is filled
 * to overlay its pairs on the seeds; getters read the map at call time, so they see values only
 * after that call. Each getter parses the stored string and falls back to its own default only
 * when the key is absent or maps to null. Flags are stored as "0" or "1" strings and returned as
 * ints, not booleans.
 */
package app.model;

import app.net.CorporateAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AppConfig {

  public String notes;
  /**
   * Raw key/value pairs; they reach the settings map only through applyEntries.
   */
  public ArrayList<ConfigEntry> entries = new ArrayList<>();
  /**
   * Not touched by applyEntries or the settings map; each option's selected flag starts false.
   */
  public ArrayList<ServiceOption> options = new ArrayList<>();
  /**
   * Together with serverPort, feeds getServerConfig; the empty default yields two empty URLs.
   */
  public String serverUrl = "";
  public int serverPort = 0;
  public double latitude, longitude;
  public int category;
  public String title, subtitle, footer, tagline;

  /**
   * Only Strings are stored here, by the constructor and applyEntries; getters cast each value to
   * String before parsing.
   */
  private HashMap<String, Serializable> settings = new HashMap<>();

  /**
   * Seeds defaults as strings, with numbers passed through Integer.toString or Float.toString, so
   * 1.20f is stored as "1.2" and parses back to 1.2f. Each seeded key holds the same value as its
   * getter's default, so a getter's own default matters only for unseeded keys or keys an entry
   * set to null.
   */
  public AppConfig() {
    this.settings.put("app_mode", Integer.toString(1));
    this.settings.put("max_order_length", Integer.toString(50000));
    this.settings.put("min_order_length", Integer.toString(100));
    this.settings.put("max_dist_from_city_center_to_order", Integer.toString(50000));
    this.settings.put("max_pickup_advance_time", Integer.toString(1209600));
    this.settings.put("min_pickup_advance_time", Integer.toString(15 * 60));
    this.settings.put("payment_method_voucher_enabled", Integer.toString(0));
    this.settings.put("payment_method_espago_enabled", Integer.toString(0));
    this.settings.put("show_enter_end_address_to_see_price", Integer.toString(0));
    this.settings.put("order_summary_message", "");
    this.settings.put("destination_address_enabled", Integer.toString(1));
    this.settings.put("geocoder_type_android", Integer.toString(4));
    this.settings.put("reverse_geocoder_type_android", Integer.toString(4));
    this.settings.put("here_api_id_android", "");
    this.settings.put("here_api_code_android", "");
    this.settings.put("paterson_taxi_enabled", Integer.toString(0));
    // Both multipliers are read through getFloatSetting, so a malformed override reads as 0 rather
    // than 1.2.
    this.settings.put("price_multiplier", Float.toString(1.20f));
    this.settings.put("time_multiplier", Float.toString(1.20f));
    this.settings.put("call_to_driver_enabled", Integer.toString(0));
    this.settings.put("call_to_company_enabled", Integer.toString(1));
    this.settings.put("price_currency", "pln");
    this.settings.put("bills_enabled", Integer.toString(0));
    this.settings.put("here_autocomplete_language", "pl-PL,pl;q=0.9,en-US;q=0.8,en;q=0.7");
    this.settings.put("hide_pickup_date", Integer.toString(0));
    this.settings.put("show_additional_option_simple_block", Integer.toString(0));
    this.settings.put("uber_enabled", Integer.toString(0));
    this.settings.put("destination_address_required", Integer.toString(0));
    this.settings.put("clickable_footer", Integer.toString(0));
    this.settings.put("no_gps_dialog_enabled", Integer.toString(0));
    this.settings.put("update_user_location", Integer.toString(1));
    this.settings.put("corporates_catalog_url", "");
    this.settings.put("hotel_mode_enabled", Integer.toString(0));
    this.settings.put("hotel_mode_pin", "1111");
    this.settings.put("max_estimated_price", Float.toString(500.0f));
    this.settings.put("price_guaranteed_when_addresses_are_accurate", Integer.toString(0));
    this.settings.put("price_guaranteed_always", Integer.toString(0));
    this.settings.put("discount_enabled", Integer.toString(0));
    this.settings.put("stop_monitoring_when_order_on_stock", Integer.toString(0));
    this.settings.put("fixy_enabled", Integer.toString(0));
    this.settings.put("fixy_title", "Fixy");
    this.settings.put("fixy_price_multiplier_min", Float.toString(1.1f));
    this.settings.put("fixy_price_multiplier_max", Float.toString(1.3f));
    this.settings.put("info_message", "");
    this.settings.put("service_shopping_enabled", Integer.toString(0));
    this.settings.put("service_medicines_enabled", Integer.toString(0));
    this.settings.put("service_parcel_enabled", Integer.toString(0));
    this.settings.put("service_premium_enabled", Integer.toString(0));
    this.settings.put("service_parcel_message", "");
    this.settings.put("service_premium_message", "");
    this.settings.put("asap_order_enabled", Integer.toString(1));
    this.settings.put("show_taxi_simulation_results", Integer.toString(1));
  }

  /**
   * An absent or null value yields defaultValue, but a value that fails to parse or is not a
   * String yields 0. E.g. "1.3" gives 1.3f and "abc" gives 0.
   */
  public float getFloatSetting(String key, float defaultValue) {
    Object value = this.settings.get(key);
    if (value != null) {
      try {
        return Float.parseFloat((String) value);
      } catch (Exception ex) {
        return 0;
      }
    } else {
      return defaultValue;
    }
  }

  /**
   * Unlike getFloatSetting, nothing is caught: a non-integer string such as "1.2" throws
   * NumberFormatException, and a non-String value throws ClassCastException. Only an absent or
   * null value gives defaultValue.
   */
  public int getIntSetting(String key, int defaultValue) {
    Object value = this.settings.get(key);
    if (value != null) {
      return Integer.parseInt((String) value);
    } else {
      return defaultValue;
    }
  }

  /**
   * Returns the stored string as is, even when it is empty; only an absent or null value gives
   * defaultValue.
   */
  public String getStringSetting(String key, String defaultValue) {
    Object value = this.settings.get(key);
    if (value != null) {
      return (String) value;
    } else {
      return defaultValue;
    }
  }

  /**
   * Stored as "500.0", which parses only as a float; reading it through getIntSetting would throw.
   */
  public float getMaxEstimatedPrice() {
    return getFloatSetting("max_estimated_price", 500.0f);
  }

  public int getMaxOrderLength() {
    return getIntSetting("max_order_length", 50000);
  }

  public int getMaxPickupAdvanceTime() {
    return getIntSetting("max_pickup_advance_time", 1209600);
  }

  public int getMinOrderLength() {
    return getIntSetting("min_order_length", 100);
  }

  public int getMinPickupAdvanceTime() {
    return getIntSetting("min_pickup_advance_time", 15 * 60);
  }

  public int getNoGpsDialogEnabled() {
    return getIntSetting("no_gps_dialog_enabled", 0);
  }

  /**
   * This key is not seeded, so 60 applies unless an entry supplies it.
   */
  public int getOnStockTimeout() {
    return getIntSetting("on_stock_timeout", 60);
  }

  public String getOrderSummaryMessage() {
    return getStringSetting("order_summary_message", "");
  }

  public int getPartnerTaxiEnabled() {
    return getIntSetting("paterson_taxi_enabled", 0);
  }

  public int getPaymentMethodCashlessEnabled() {
    // Not seeded; returns 0 unless an entry supplies the key.
    return getIntSetting("payment_method_cashless_enabled", 0);
  }

  public int getPaymentMethodEspagoEnabled() {
    return getIntSetting("payment_method_espago_enabled", 0);
  }

  public int getPaymentMethodVoucherEnabled() {
    return getIntSetting("payment_method_voucher_enabled", 0);
  }

  public String getPriceCurrency() {
    return getStringSetting("price_currency", "pln");
  }

  public int getPriceGuaranteedAlways() {
    return getIntSetting("price_guaranteed_always", 0);
  }

  public int getPriceGuaranteedWhenAddressesAccurate() {
    return getIntSetting("price_guaranteed_when_addresses_are_accurate", 0);
  }

  public float getPriceMultiplier() {
    return getFloatSetting("price_multiplier", 1.2f);
  }

  /**
   * Not seeded; returns empty unless an entry supplies it.
   */
  public String getPrivatePolicyHttp() {
    return getStringSetting("private_policy_http", "");
  }

  public int getReverseGeocoderTypeAndroid() {
    return getIntSetting("reverse_geocoder_type_android", 4);
  }

  public CorporateAddress getServerConfig() {
    String urlWs = "", urlHttp = "";
    if (serverUrl != null && !serverUrl.isEmpty()) {
      if (serverUrl.startsWith("ws://") || serverUrl.startsWith("wss://"))
        urlWs = serverUrl;
      else
        urlHttp = serverUrl;
    }
    return new CorporateAddress(urlWs, urlHttp, serverPort);
  }

  public int getServiceMedicinesEnabled() {
    return getIntSetting("service_medicines_enabled", 0);
  }

  public int getServiceParcelEnabled() {
    return getIntSetting("service_parcel_enabled", 0);
  }

  public String getServiceParcelMessage() {
    return getStringSetting("service_parcel_message", "");
  }

  public int getServicePremiumEnabled() {
    return getIntSetting("service_premium_enabled", 0);
  }

  public String getServicePremiumMessage() {
    return getStringSetting("service_premium_message", "");
  }

  public int getServiceShoppingEnabled() {
    return getIntSetting("service_shopping_enabled", 0);
  }

  public int getShowAdditionalOptionSimpleBlock() {
    return getIntSetting("show_additional_option_simple_block", 0);
  }

  public int getAsapOrderEnabled() {
    return getIntSetting("asap_order_enabled", 1);
  }

  public int getShowEnterEndAddressToSeePrice() {
    return getIntSetting("show_enter_end_address_to_see_price", 0);
  }

  public int getBillsEnabled() {
    return getIntSetting("bills_enabled", 0);
  }

  public int getShowTaxiSimulationResults() {
    return getIntSetting("show_taxi_simulation_results", 1);
  }

  public int getCallToCompanyEnabled() { return getIntSetting("call_to_company_enabled", 1); }

  public int getStopMonitoringWhenOrderOnStock() {
    return getIntSetting("stop_monitoring_when_order_on_stock", 0);
  }

  public int getCallToDriverEnabled() { return getIntSetting("call_to_driver_enabled", 0); }

  public float getTimeMultiplier() {
    return getFloatSetting("time_multiplier", 1.2f);
  }

  public String getGeocoderApiLanguage() {
    // Not seeded; returns "pl" unless an entry supplies the key.
    return getStringSetting("quanenor_geocoder_api_language", "pl");
  }

  public int getUberEnabled() {
    return getIntSetting("uber_enabled", 0);
  }

  public int getUpdateUserLocation() {
    return getIntSetting("update_user_location", 1);
  }

  public String getCorporatesCatalogUrl() {
    return getStringSetting("corporates_catalog_url", "");
  }

  /**
   * Overwrites seeds with each entry in list order, so for a repeated key the last entry wins. An
   * entry with a null value stores null, which makes the getters fall back to their defaults. Keys
   * absent from entries keep their seeds.
   */
  public void applyEntries() {
    for (ConfigEntry entry : entries) {
      settings.put(entry.key, entry.value);
    }
  }

  public int getDestinationAddressEnabled() {
    return getIntSetting("destination_address_enabled", 1);
  }

  /**
   * Not seeded; defaults to 1.
   */
  public int getIsPriceChangeWarningEnable() { return getIntSetting("is_price_change_warning_enable", 1); }

  public int getDestinationAddressRequired() {
    return getIntSetting("destination_address_required", 0);
  }

  public int getDiscountEnabled() {
    return getIntSetting("discount_enabled", 0);
  }

  public int getFixyConstraint() {
    // Not seeded; defaults to 1.
    return getIntSetting("fixy_constraint", 1);
  }

  public int getFixyEnabled() {
    return getIntSetting("fixy_enabled", 0);
  }

  public float getFixyPriceMultiplierMax() {
    return getFloatSetting("fixy_price_multiplier_max", 1.3f);
  }

  public float getFixyPriceMultiplierMin() {
    return getFloatSetting("fixy_price_multiplier_min", 1.1f);
  }

  public String getFixyTitle() {
    return getStringSetting("fixy_title", "Fixy");
  }

  public int getForceOnlyPriceGuaranteedOrders() {
    // Not seeded; defaults to 0.
    return getIntSetting("force_only_price_guaranteed_orders", 0);
  }

  public int getGeocoderTypeAndroid() {
    return getIntSetting("geocoder_type_android", 4);
  }

  public String getHereApiCodeAndroid() {
    return getStringSetting("here_api_code_android", "");
  }

  public String getHereApiIdAndroid() {
    // Seeded empty, so this returns the empty string, not its default, until an entry sets a
    // value.
    return getStringSetting("here_api_id_android", "");
  }

  public String getHereAutocompleteLanguage() {
    return getStringSetting("here_autocomplete_language", "pl-PL,pl;q=0.9,en-US;q=0.8,en;q=0.7");
  }

  public int getHidePickupDate() {
    return getIntSetting("hide_pickup_date", 0);
  }

  public int getHistoryOrdersEnabled() {
    // Not seeded; defaults to 1.
    return getIntSetting("history_orders_enabled", 1);
  }

  public String getHotelModePin() {
    return getStringSetting("hotel_mode_pin", "1111");
  }

  public String getInfoMessage() {
    return getStringSetting("info_message", "");
  }

  public int getMaxDistFromCityCenterToOrder() {
    return getIntSetting("max_dist_from_city_center_to_order", 50000);
  }

}
