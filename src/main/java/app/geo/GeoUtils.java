/*
 * Static helpers for fetching an image over HTTP, computing bearings and ellipsoid distances
 * between coordinates, formatting prices, distances and card numbers as text, checking short input
 * codes, and validating an order. Several price helpers and validateOrder read factors and limits
 * from App.getInstance(), so that singleton must be ready before they are called. validateOrder
 * measures its distances with distanceMeters, in meters. Formatted amounts use two decimals below
 * 50 and none from 50 up, and String.format follows the default locale, so the decimal separator
 * can be a comma.
 */
package app.geo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.util.Patterns;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import model.Order;

public class GeoUtils {

    /**
     * Blocks on network I/O, so on Android it must run off the main thread. Returns null on an
     * IOException or on a status of 400 or above; otherwise it returns whatever
     * BitmapFactory.decodeStream gives, which is null when the body is not a decodable image.
     */
    public static Bitmap downloadBitmap(String url) {

        Bitmap res = null;
        try {
            HttpURLConnection urlConnection = null;
            URL oURL = new URL(url);
            urlConnection = (HttpURLConnection) oURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                res = BitmapFactory.decodeStream(is);
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Returns null if either point is missing. The latitude difference is the atan2 x argument;
     * 90 is added afterwards, so the result is not limited to 0..360.
     */
    public static Float bearingDegrees(LatLng p1, LatLng p2) {

        if (p1 == null || p2 == null)
            return null;

        double dLat = p2.getLatitude() - p1.getLatitude();

        // atan2 yields -180..180, so the result spans -90..270. Example: p1 (0,0), p2 (1,0) gives
        // atan2(0,1) = 0, so 90; p2 (0,1) gives atan2(1,0) = 90, so 180.
        return (float) Math.toDegrees(Math.atan2(p2.getLongitude() - p1.getLongitude(), dLat)) + 90.0F;

    }

    // Returns distance in meters
    public static int distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        // Iterative inverse solution on the WGS-84 ellipsoid (Vincenty's method): a and b are the
        // equatorial and polar radii in meters, and f is the flattening, about 1/298.26.
        double a = 6378137, b = 6356752.3142, f = (a - b) / a; // WGS-84
        // ellipsiod
        double L = lng2 * (Math.PI/180) - lng1 * (Math.PI/180);
        double U1 = Math.atan((1-f) * Math.tan(lat1 * (Math.PI/180)));
        double U2 = Math.atan((1-f) * Math.tan(lat2 * (Math.PI/180)));
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
        double cosSqalpha;
        double sinSqsigma;
        double cos2sigmaM;
        double cossigma;
        double sinsigma;
        double sigma;

        // Refines lambda until its relative change falls below 1e-12 or 20 passes have run; with
        // no convergence it keeps the last values. When both longitudes are equal, lambda stays 0,
        // the test becomes 0/0 = NaN, NaN > 1e-12 is false, and the loop stops after one pass.
        double lambda = L, lambdaP, iterationLimit = 20;
        do {
            double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
            sinSqsigma = (cosU2 * sinLambda) * (cosU2 * sinLambda) + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
            sinsigma = Math.sqrt(sinSqsigma);

            cossigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinsigma, cossigma);

            // sinsigma is 0 for coincident points; the guard avoids dividing by zero.
            double sinalpha = sinsigma == 0 ? 0 : cosU1 * cosU2 * sinLambda / sinsigma;
            cosSqalpha = 1 - sinalpha * sinalpha;
            // cosSqalpha is 0 when both points lie on the equator, so this term is forced to 0
            // instead of dividing by zero.
            cos2sigmaM = cosSqalpha == 0 ? 0 : cossigma - 2 * sinU1 * sinU2 / cosSqalpha;
            double C = f / 16 * cosSqalpha * (4 + f * (4 - 3 * cosSqalpha));

            lambdaP = lambda;
            lambda = L + (1 - C) * f * sinalpha * (sigma + C * sinsigma * (cos2sigmaM + C * cossigma * (-1 + 2 * cos2sigmaM * cos2sigmaM)));

        } while (Math.abs((lambda-lambdaP) / lambda) > 1e-12 && --iterationLimit > 0);

        double uSq = cosSqalpha * (a * a - b * b) / (b * b);
        double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = B * sinsigma * (cos2sigmaM + B / 4 * (cossigma * (-1 + 2 * cos2sigmaM * cos2sigmaM) - B / 6 * cos2sigmaM * (-3 + 4 * sinsigma * sinsigma) * (-3 + 4 * cos2sigmaM * cos2sigmaM)));

        // The cast truncates toward zero, so 999.9 m becomes 999. Any distance on Earth, at most
        // about 2e7 m, fits in an int.
        int s = (int) (b * A * (sigma - deltaSigma));

        return s;
    }

    public static String formatDistance(double distance) {
        // Rounding to cents before the threshold test makes 49.996 become 50.0 and print as "50"
        // rather than "50.00".
        distance = Math.round(distance * 100) / 100d;
        String s;
        if (distance < 50)
            s = String.format("%.2f", distance);
        else
            s = String.format("%.0f", distance);
        return s;
    }

    public static String formatPriceWithRate(double price, double zoomFactor) {
        // calculatePrice applies the factor and rounds to cents before the 50 threshold is
        // checked.
        price = calculatePrice(price, zoomFactor);
        String s;
        if (price < 50)
            s = String.format("%.2f", price);
        else
            s = String.format("%.0f", price);
        return s;
    }

    /**
     * A zoomFactor of 0 means "use the list zoom factor from App". Example: price 12.345 with
     * factor 2 gives 24.69, and round(2469.0) / 100 is 24.69.
     */
    public static double calculatePrice(double price, double zoomFactor) {
        if (zoomFactor == 0)
            zoomFactor = App.getInstance().getListZoomFactor();
        if (zoomFactor != 1)
            price *= zoomFactor;
        return Math.round(price * 100) / 100d;
    }

    public static String formatPrice(double price) {
        return formatPriceRange(price, false);
    }

    /**
     * Example: price 40 with multiplier 1.25 gives "40.00 - 50.00". priceMin alone decides the
     * format of both ends. The else branch prints the unrounded price with two decimals even at 50
     * or more, so 120 becomes "120.00".
     */
    public static String formatPriceRange(double price, boolean forceShowRange) {

        String res;
        double priceMultiplier = App.getInstance().getPriceMultiplier();
        double priceMin, priceMax;

        // A range is shown only when the multiplier differs from 1 and either Fixy is off or the
        // caller forces it; otherwise the raw price is printed with two decimals.
        if (priceMultiplier != 1 && (!App.getInstance().isFixyEnabled() || forceShowRange)) {
            priceMin = (Math.round(price * 100) / 100d);
            priceMax = (Math.round(price * priceMultiplier * 100) / 100d);
            if (priceMin == priceMax)
                res = (priceMin < 50 ? String.format("%.2f", priceMin)
                        : String.format("%.0f", priceMin));
            else
                res = (priceMin < 50 ? String.format("%.2f - %.2f", priceMin, priceMax)
                        : String.format("%.0f - %.0f", priceMin, priceMax));
        }
        else {
            res = String.format("%.2f", price);
        }

        return res;
    }

    /**
     * Unlike formatPriceRange, no App flag is consulted here: a range appears whenever the zoom
     * factor changes the rounded price, and 0 means "use the map zoom factor". Example: price 60
     * with factor 1.5 gives "60 - 90"; factor 1 gives "60".
     */
    public static String formatPriceRangeWithRate(double price, double zoomFactor) {

        String res;
        double priceMax;

        if (zoomFactor == 0)
            zoomFactor = App.getInstance().getMapZoomFactor();

        double priceMin = (Math.round(price * 100) / 100d);
        priceMax = (Math.round(price * zoomFactor * 100) / 100d);
        if (priceMin == priceMax)
            res = (priceMin < 50 ? String.format("%.2f", priceMin)
                    : String.format("%.0f", priceMin));
        else
            res = (priceMin < 50 ? String.format("%.2f - %.2f", priceMin, priceMax)
                    : String.format("%.0f - %.0f", priceMin, priceMax));

        return res;
    }

    /**
     * Adds a dash after characters 4, 8 and 12 only, so 16 characters become "1234-5678-9012-3456"
     * with no trailing dash. Longer input gets no more dashes. Characters are not filtered, and
     * null input throws.
     */
    public static String formatCardNumber(String cardNumber) {
        String newText = "";
        for (int i = 0; i < cardNumber.length(); i++) {
            newText += cardNumber.charAt(i);
            if (((i + 1) % 4) == 0 && i < 15)
                newText += "-";
        }
        return newText;
    }

    /**
     * Returns (distance, distance times the corporate factor rounded to a whole number). Example:
     * 1500 with factor 0.002 gives (1500, 3).
     */
    public static Pair<Long, Long> calculatePricePair(long distance) {
        double priceFactor = App.getInstance().getCorporateDistanceFactor();
        long price = (int) Math.round(distance * priceFactor);  // Round price
        return new Pair<>(distance, price);
    }

    public static boolean containsDigit(String s) {
        // String.matches must match the whole string, hence .* on both sides of \d.
        return s.matches(".*\\d.*");
    }

    public static String stripPostalCode(String streetName) {

        String res = streetName;
        // Removes two-digit, dash, three-digit groups such as "12-345", then trims.
        res = res.replaceAll("[\\d]{2}-[\\d]{3}", "").trim();

        // Remove also regional code from Latvia (LV 1000), possible spaces in between
        res = res.replaceAll("([Ll][Vv])?[- ]?\\d{4}", "").trim();

        return res;
    }

    /**
     * This check and the three below test only length and the presence of at least one digit, so
     * "a1b" passes here. Null input throws.
     */
    public static boolean isThreeDigitCode(String code) {
        return !code.isEmpty() && containsDigit(code) && code.length() == 3;
    }

    public static boolean isOneOrTwoDigitCode(String code) {
        return !code.isEmpty() && containsDigit(code)
                && (code.length() == 2 || code.length() == 1);
    }

    public static boolean isCardNumber(String cardNumber) {
        return !cardNumber.isEmpty() && containsDigit(cardNumber)
                && cardNumber.length() == 16;
    }

    public static boolean isFourDigitCode(String code) {
        return !code.isEmpty() && containsDigit(code) && code.length() == 4;
    }

    /**
     * An empty address counts as valid.
     */
    public static boolean isEmailValid(String email) {
        if (email.isEmpty())
            return true;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Returns 0 if no errors were detected
    public static int validateOrder(Order order, boolean checkDestinationPoint) {

        if (order == null)
            return 0;

        if (!order.getFromPlace().hasLocation())
            return R.string.start_address_is_incorrect;

        if (checkDestinationPoint && !order.getToPlace().hasLocation())
            return R.string.destination_address_is_incorrect;

        // Validate "Max distance from city center to order location"
        if (App.getInstance().getCorporateLocationPoint() != null
                && GeoUtils.distanceMeters(
                        order.getFromPlace().latitude,
                        order.getFromPlace().longitude,
                        App.getInstance().getCorporateLocationPoint().latitude,
                        App.getInstance().getCorporateLocationPoint().longitude)
                        > App.getInstance().getMaxDistFromCityCenter()) {

            return R.string.max_dist_from_city_center_to_order_exc;
        }

        // The length checks run whenever the destination has a location, even if
        // checkDestinationPoint is false.
        if (order.getToPlace().hasLocation()) {

            int d = distanceMeters(order.getFromPlace().latitude, order.getFromPlace().longitude,
                    order.getToPlace().latitude, order.getToPlace().longitude);

            // Validate order min length
            if (d < App.getInstance().getMinOrderLength())
                return R.string.min_order_len_exc;

            // Validate order max length
            if (d > App.getInstance().getMaxOrderLength())
                return R.string.max_order_len_exc;
        }

        return 0;
    }
}
