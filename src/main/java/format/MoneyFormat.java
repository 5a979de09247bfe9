package format;

import com.quanenor.tma.application.App;

import java.util.Locale;

/**
 * Amounts as shown to the user: two decimals and the currency of the current corporate
 * (setting price_currency).
 */
public class MoneyFormat {

    public static String format(double amount) {
        return formatDecimals(amount, 2);
    }

    public static String formatDecimals(double amount, int decimals) {
        return format(String.format(Locale.US, "%." + decimals + "f", amount));
    }

    /**
     * For amounts that are already text, such as a price range or "500+".
     */
    public static String format(String amount) {
        return format(amount, App.getInstance().getPriceCurrency());
    }

    public static String formatText(String amount) {
        return format(amount);
    }

    public static String format(double amount, String currency) {
        return format(String.format(Locale.US, "%.2f", amount), currency);
    }

    public static String formatPrice(double price, String currency) {
        return format(price, currency);
    }

    public static String formatTariff(double tariff) {
        return format(tariff) + "/km";
    }

    private static String format(String amount, String currency) {
        return currency == null || currency.isEmpty() ? amount : amount + " " + currency.toUpperCase(Locale.US);
    }
}
