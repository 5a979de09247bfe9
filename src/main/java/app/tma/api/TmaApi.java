package app.tma.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.quanenor.tma.application.App;

import app.network.HttpService;
import app.tma.api.model.CityList;
import app.tma.api.model.UserActionResult;

/**
 * The corporates catalog (setting corporates_catalog_url): the cities with the taxi companies
 * that take orders only by phone, and the requests to call one of them. Calls carry the session
 * token and return null when no answer came.
 */
public class TmaApi {
    private final String token;
    private final HttpService http = new HttpService();
    private final Gson gson = new Gson();

    public TmaApi(String token) {
        this.token = token;
    }

    private <T> T call(String name, JsonObject request, Class<T> responseClass) {
        request.addProperty("token", token);
        String answer = http.post(App.getInstance().getCorporatesCatalogUrl() + name, request.toString());
        try {
            return answer == null ? null : gson.fromJson(answer, responseClass);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public CityList getCities() {
        return call("cities", new JsonObject(), CityList.class);
    }

    public UserActionResult postUserAction(String phone, long customerId, String action) {
        JsonObject request = new JsonObject();
        request.addProperty("phone", phone);
        request.addProperty("customerId", customerId);
        request.addProperty("action", action);
        return call("userAction", request, UserActionResult.class);
    }
}
