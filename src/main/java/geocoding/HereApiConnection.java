/*
 * Turns JSON from a map web service into Place lists for two lookups: address autocomplete near a
 * point, and reverse geocoding of a coordinate. Each public lookup builds a query URL from App
 * settings, fetches it through HttpService, parses the entries into inner Result records and wraps
 * each one in a Place. Autocomplete then sends a second request per result, to its href, to
 * replace the district; reverse geocoding instead sorts the results so the most complete addresses
 * come first. A missing response or a failed top-level parse returns null, not an empty list,
 * while a bad single entry is only skipped.
 */
package geocoding;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.geo.ErrorLogger;
import app.geo.GeoUtils;
import app.model.Place;
import app.network.HttpService;

import com.quanenor.tma.application.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HereApiConnection {
    /**
     * Reads each entry's Location.DisplayPosition for coordinates and Location.Address for the
     * text fields. An entry with a missing key throws inside the try, is logged, and only that
     * entry is skipped, so the loop goes on with the next index.
     */
    private List<Result> convertRevertGeocodingJsonResultsToResults(final JSONArray jsonArray) {
        final List<Result> results = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                final Result result = new Result();
                final JSONObject jsonLocation = jsonArray.getJSONObject(i)
                        .getJSONObject("Location");
                final JSONObject jsonAddress = jsonLocation.getJSONObject("Address");
                result.latitude = jsonLocation.getJSONObject("DisplayPosition")
                        .getDouble("Latitude");
                result.longitude = jsonLocation.getJSONObject("DisplayPosition")
                        .getDouble("Longitude");

                if (jsonAddress.has("Label")) {
                    result.label = jsonAddress.getString("Label");
                }
                if (jsonAddress.has("Street")) {
                    result.street = jsonAddress.getString("Street");
                }
                if (jsonAddress.has("HouseNumber")) {
                    result.houseNumber = jsonAddress.getString("HouseNumber");
                }
                // District wins over City when both are present; City is used only as a fallback
                // so that the check below still has something to test.
                if (jsonAddress.has("District")) {
                    result.district = jsonAddress.getString("District");
                } else if (jsonAddress.has("City")) {
                    result.district = jsonAddress.getString("City");
                }
                if (jsonAddress.has("PostalCode")) {
                    result.postalCode = jsonAddress.getString("PostalCode");
                }

                // Result fields start as 0d and "", so this drops entries with no District or
                // City; an entry lying exactly on latitude 0 or longitude 0 is also dropped.
                if (result.latitude != 0d && result.longitude != 0d && !result.district.isEmpty()) {
                    results.add(result);
                }
            } catch (Exception e) {
                ErrorLogger.log("HereApiConnection convertRevertGeocodingJsonResultsToResults", e.getMessage());
            }
        }
        return results;
    }

    /**
     * Expects "position" as a two-element array [latitude, longitude]. Any exception, such as a
     * missing position, silently skips that entry.
     */
    private List<Result> parsePlaces(final JSONArray jsonArray) {
        final List<Result> results = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                final Result result = new Result();
                JSONObject jsonPlaces = jsonArray.getJSONObject(i);
                JSONArray jsonPosition = jsonPlaces.getJSONArray("position");
                result.latitude = jsonPosition.getDouble(0);
                result.longitude = jsonPosition.getDouble(1);

                if (result.latitude != 0d && result.longitude != 0d) {
                    String resultType = "";
                    String title = "";
                    String vicinity = "";

                    if (jsonPlaces.has("resultType")) {
                        resultType = jsonPlaces.getString("resultType");
                    }

                    if (jsonPlaces.has("title")) {
                        title = jsonPlaces.getString("title");
                    }

                    if (jsonPlaces.has("vicinity")) {
                        vicinity = jsonPlaces.getString("vicinity");
                    }

                    // For a place, a two-line vicinity is split into street and district. For
                    // example, title "Cafe" with vicinity "Main St 5\nOldtown" gives street "Cafe,
                    // Main St 5" and district "Oldtown". Any other shape keeps the title as the
                    // street and the whole vicinity as the district.
                    if (resultType.equals("place")) {
                        result.title = title;
                        String[] temp = vicinity.split("\n");
                        if (temp.length == 2 && !temp[0].isEmpty()) {
                            result.street = title + ", " + temp[0];
                            result.district = temp[1];
                        } else {
                            result.street = title;
                            result.district = vicinity;
                        }

                        // A place with an empty title and a one-line vicinity gets an empty street
                        // and is not kept.
                        if (!result.street.isEmpty()) {
                            result.district = GeoUtils.stripPostalCode(result.district);
                            results.add(result);
                        }
                    } else {
                        // Removes each parenthesised part plus one trailing space, so "Berlin
                        // (Mitte) Center" becomes "Berlin Center"; these entries are kept only
                        // when they have a vicinity.
                        result.street = title.replaceAll("\\(.*?\\) ?", "");
                        result.district = vicinity;
                        if (!result.district.isEmpty()) {
                            result.district = GeoUtils.stripPostalCode(result.district);
                            results.add(result);
                        }
                    }

                    // The href is set after the add, which still works because the list holds this
                    // same object; fillDistricts later reads it.
                    if (jsonPlaces.has("href")) {
                        result.href = jsonPlaces.getString("href");
                    }
                }
            } catch (Exception e) {
            }
        }
        return results;
    }

    /**
     * Comparator which ensures to put grand-precise objects (with street & house number values
     * first) from all of the objects in a specified collection. Returns result {@code 0} for
     * another combinations of objects' street / house number availability.
     */
    private class ResultComparator implements Comparator<Result> {
        /**
         * Because Collections.sort is stable, results that compare as 0 keep the service's order.
         * For example, a(street "Main", house "5") against b(street "Main", house "") gives -1, so
         * a moves ahead of b.
         */
        @Override
        public int compare(final Result aResult, final Result bResult) {
            if (!aResult.street.isEmpty() && !aResult.houseNumber.isEmpty() &&
                    (bResult.street.isEmpty() || bResult.houseNumber.isEmpty())) {
                return -1;
            } else if (!bResult.street.isEmpty() && !bResult.houseNumber.isEmpty() &&
                    (aResult.street.isEmpty() || aResult.houseNumber.isEmpty())) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Reads location.address.district (lower-case keys, unlike the reverse-geocode format) from
     * the response at url. Returns null both when there is no response and when any key is
     * missing.
     */
    public String fetchDistrict(String url) {
        HttpService httpService = new HttpService();
        String result = httpService.getWithLanguage(url);
        if (result == null) {
            return null;
        }

        String myDistrict;
        try {
            JSONObject jsonResponse = new JSONObject(result);
            JSONObject jsonLocation = jsonResponse.getJSONObject("location");
            JSONObject jsonAddress = jsonLocation.getJSONObject("address");
            myDistrict = jsonAddress.getString("district");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return myDistrict;
    }

    /**
     * Changes the passed object in place. The current district is kept when there is no href or
     * when the fetch gives null or an empty string.
     */
    private Result fillDistrict(Result checkedResult) {
        Result myResult = checkedResult;
        if (myResult != null && !TextUtils.isEmpty(myResult.href)) {
            String district = fetchDistrict(myResult.href);
            if (!TextUtils.isEmpty(district)) {
                myResult.district = district;
            }
        }
        return myResult;
    }

    /**
     * Makes one blocking request per result that has an href, one after another, so it must not
     * run on the main thread.
     */
    private List<Result> fillDistricts(List<Result> result) {
        for (Result myResult : result) {
            fillDistrict(myResult);
        }
        return result;
    }

    /**
     * This method returns all possible variants for address by searched parameter
     */
    public List<Place> getAutocomplete(String address, double latitude, double longitude) {
        // The app id and code are trimmed, and the user's text is URI-encoded so spaces and
        // symbols don't break the query.
        String url = App.getInstance().getHerePlacesUrl() + "/places/v1/autosuggest?" +
                "app_id=" + App.getInstance().getHereAppId().trim() +
                "&app_code=" + App.getInstance().getHereAppCode().trim() +
                "&at=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + ",20000" +
                "&q=" + Uri.encode(address) + "&result_types=address,place&size=5&tf=plain";
        // credentials are masked before logging
        Log.e("HereApiConnection", "getAutocomplete:" + url.replaceAll("(app_id|app_code)=[^&]*", "$1=***"));
        HttpService httpService = new HttpService();
        String result = httpService.getWithLanguage(url);
        if (result == null) {
            ErrorLogger.log("HereApiConnection getAutocomplete", "makeRequest: null");
            // Returns null rather than an empty list, so callers can tell a failed request from a
            // search that found nothing.
            return null;
        }

        Log.e("HereApiConnection", "result:" + result);

        try {
            JSONObject jsonResponse = new JSONObject(result);
            // The order matters: parsePlaces sets each href, fillDistricts needs it, and the Place
            // objects are built only after the districts are final.
            List<Result> results = parsePlaces(jsonResponse.getJSONArray("results"));
            results = fillDistricts(results);
            List<Place> places = new ArrayList<>();

            for (int i = 0; i < results.size(); i++) {
                places.add(new Place(results.get(i)));
            }
            return places;
        } catch (Exception e) {
            ErrorLogger.log("HereApiConnection getAutocomplete - exception message", e.getMessage());
            ErrorLogger.log("HereApiConnection reverseGeocoding - exception result", result);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike getAutocomplete, the app id and code are put into the URL without trimming.
     */
    public List<Place> reverseGeocode(final double latitude, final double longitude) {
        String url = App.getInstance().getHereGeocoderUrl() + "/6.2/reversegeocode.json?" +
                "app_id=" + App.getInstance().getHereAppId() +
                "&app_code=" + App.getInstance().getHereAppCode() +
                "&gen=9&maxresults=5" +
                "&prox=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + ",100&mode=retrieveAddresses";

        // credentials are masked before logging
        Log.e("HereApiConnection", "reverseGeocoding:" + url.replaceAll("(app_id|app_code)=[^&]*", "$1=***"));

        HttpService httpService = new HttpService();
        String result = httpService.getWithLanguage(url);
        if (result == null) {
            ErrorLogger.log("HereApiConnection reverseGeocoding", "makeRequest: null");
            return null;
        }

        Log.e("HereApiConnection", "result:" + result);

        try {
            JSONObject jsonResponse = new JSONObject(result);
            // Only the first View is read. A response with no Response, no View or an empty View
            // throws, which lands in the catch and returns null.
            List<Result> results = convertRevertGeocodingJsonResultsToResults(jsonResponse
                    .getJSONObject("Response")
                    .getJSONArray("View")
                    .getJSONObject(0)
                    .getJSONArray("Result"));
            // Puts results that have both a street and a house number ahead of the rest before
            // they become Places.
            Collections.sort(results, new ResultComparator());

            List<Place> places = new ArrayList<>();

            for (int i = 0; i < results.size(); i++) {
                places.add(new Place(results.get(i)));
            }

            return places;
        } catch (Exception e) {
            ErrorLogger.log("HereApiConnection reverseGeocoding - exception message", e.getMessage());
            ErrorLogger.log("HereApiConnection reverseGeocoding - exception result", result);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A mutable holder that both parsers fill; its public fields are read by the Place constructor
     * and by the comparator.
     */
    public class Result {
        public double latitude;
        public double longitude;
        public String label;
        public String houseNumber;
        public String street;
        public String postalCode;
        public String district;
        public String title;
        public String href;

        {
            latitude = longitude = 0d;
            // Every string starts as "", so the isEmpty checks in this class never meet a field
            // that was never set.
            label = houseNumber = street = postalCode = district = title = href = "";
        }
    }
}
