package app.voucher.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import java.util.ArrayList;
import java.util.Date;

import app.model.AppConfig;
import app.model.SearchFilter;
import app.network.HttpService;

/**
 * Verification of voucher accounts at the app's backend: whether a voucher (16-digit code) or an
 * account code may pay for rides of a corporate, and up to what amount. Error code -1 means
 * verified; a call returns null when no answer came.
 */
public class VoucherApi {

    public static class VerificationDetails {
        public int errorCode;
        public String qrCodeValue;
        public String companyName;
        public String jobName;
        public String qrCodeUrl;
        public double acceptableAmount;
        public long quanenorCorporateId;
    }

    public static class VerificationResult {
        public int errorCode;
        public VerificationDetails details;
    }

    public static class AccountsResult {
        public ArrayList<SearchFilter> accounts = new ArrayList<>();
    }

    public static class MultiVerificationResult {
        public int errorCode;
        public ArrayList<VerificationDetails> verifications = new ArrayList<>();
    }

    private final HttpService http = new HttpService();
    private final Gson gson = new Gson();

    /**
     * Verifies a voucher code, or the voucher of an account code, for each corporate.
     */
    public MultiVerificationResult multiVerification(ArrayList<AppConfig> corporates, String voucherCode, String accountCode) {
        JsonArray corporateIds = new JsonArray();
        for (AppConfig corporate : corporates) {
            corporateIds.add(corporate.category);
        }
        JsonObject request = new JsonObject();
        request.add("corporateIds", corporateIds);
        request.addProperty("voucherCode", voucherCode);
        request.addProperty("accountCode", accountCode);
        return call("voucher/multiVerification", request, MultiVerificationResult.class);
    }

    /**
     * Verifies a voucher code for a ride of the corporate at the given date.
     */
    public VerificationResult verify(long corporateId, String code, Date date) {
        JsonObject request = new JsonObject();
        request.addProperty("corporateId", corporateId);
        request.addProperty("voucherCode", code);
        request.addProperty("date", date != null ? date.getTime() : null);
        return call("voucher/verify", request, VerificationResult.class);
    }

    /**
     * The voucher accounts that the corporates keep for a phone number.
     */
    public AccountsResult accountsByPhoneNumber(String phoneNumber, ArrayList<Integer> corporateIds) {
        JsonObject request = new JsonObject();
        request.addProperty("phoneNumber", phoneNumber);
        request.add("corporateIds", gson.toJsonTree(corporateIds));
        return call("voucher/accountsByPhoneNumber", request, AccountsResult.class);
    }

    private <T> T call(String name, JsonObject request, Class<T> resultClass) {
        String answer = http.post(App.getInstance().getApiUrl() + name, request.toString());
        if (answer == null) {
            return null;
        }
        try {
            return gson.fromJson(answer, resultClass);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * True for a voucher that exists but cannot pay now (verified, limit used up, blocked, not in
     * this city, not at this time); false for one that is not valid or has expired for good.
     */
    public static boolean isRetryable(int errorCode) {
        return errorCode != 1400 && errorCode != 1401;
    }

    public static int getErrorMessageRes(int errorCode) {
        switch (errorCode) {
            case 1400:
                return R.string.http_api_error_1400;
            case 1401:
                return R.string.http_api_error_1401;
            case 1402:
                return R.string.http_api_error_1402;
            case 1403:
                return R.string.http_api_error_1403;
            case 1404:
                return R.string.http_api_error_1404;
            case 1405:
                return R.string.http_api_error_1405;
            default:
                return R.string.error_unknown;
        }
    }
}
