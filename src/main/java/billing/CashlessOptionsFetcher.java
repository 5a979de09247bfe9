/*
 * Derives an HTTP base address from the corporate location's server URL once, when the fetcher is
 * built, then asks the cloud for the bill payment options tied to a phone number. The JSON array
 * reply is mapped field by field into PaymentOption objects, and a missing reply or bad JSON gives
 * an empty list instead of an error.
 */
package billing;

import com.quanenor.tma.application.App;

import app.network.HttpClient;
import app.network.HttpService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import billing.json.PaymentOption;

public class CashlessOptionsFetcher { // Класс для загрузки опций безналичной оплаты с сервера

    /**
     * Computed in the field initializer, so App's corporate location must already be set when an
     * instance is constructed, and later server changes are not seen by this instance.
     */
    private String baseUrl = toBaseUrl(App.getInstance().getCorporateLocation().getServerUrl());

    private HttpClient httpClient = new HttpService();

    private String toBaseUrl(String serverUrl) {
        String result = "unknown";
        if (serverUrl != null && !serverUrl.isEmpty()) {
            if (serverUrl.startsWith("wss://")) {
                result = serverUrl.replace("wss://", "https://").replace("/ws-tma", "");
            } else {
                result = "http://" + serverUrl.substring(5, serverUrl.length() - 4) + "8080";
            }
        }
        return result;
    }

    public List<PaymentOption> fetchOptionsByPhone(String phone) {
        // The phone number goes into the path as is, without URL encoding.
        String response = httpClient.getCloud(baseUrl + "/api/customer/bill-payment-option/by-phone-number/" + phone);
        if (response != null) {
            try {
                List<PaymentOption> result = new ArrayList<>();
                JSONArray jArr = new JSONArray(response);
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject object = jArr.getJSONObject(i);
                    // Explicit JSON nulls and absent keys both fall back to 0 or an empty string;
                    // defaultTaximeterOfferId is stored as the parent id.
                    PaymentOption option = new PaymentOption()
                            .setCompanyId(object.isNull("billCompanyId") ? 0 : object.optInt("billCompanyId", 0))
                            .setCompanyName(object.isNull("billCompanyName") ? "" : object.optString("billCompanyName", ""))
                            .setCompanyFullName(object.isNull("billCompanyFullName") ? "" : object.optString("billCompanyFullName", ""))
                            .setGroupId(object.isNull("billGroupId") ? 0 : object.optInt("billGroupId", 0))
                            .setGroupName(object.isNull("billGroupName") ? "" : object.optString("billGroupName", ""))
                            .setParentId(Integer.valueOf(object.isNull("defaultTaximeterOfferId") ? 0 : object.optInt("defaultTaximeterOfferId", 0)));
                    result.add(option);
                }
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }
}
