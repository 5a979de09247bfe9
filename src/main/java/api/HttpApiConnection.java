package api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Date;

import app.api.ChargeResponse;
import app.api.ApiResponse;
import app.api.ApiResult;
import app.api.AppSettings;
import app.api.VerifyPhonePasswordResponse;
import app.api.Counter;
import app.api.PaymentResponse;
import app.api.VoucherAccountResponse;
import app.api.CardListResponse;
import app.api.PaymentStateResponse;
import app.api.ActivePaymentResponse;
import app.api.GetPhonePasswordResponse;
import app.api.AddOrRemoveOrderResponse;
import app.api.RemoveHistoryAddressResponse;
import app.api.UpdateUserResponse;
import app.api.GetPasswordResponse;
import app.api.AddRateResponse;
import app.api.CardResponse;
import app.model.LongPair;
import app.model.Place;
import app.model.SearchFilter;
import app.network.HttpService;
import com.quanenor.tma.application.App;

/**
 * The app's own backend. Every call is one JSON POST to the base address plus the call's name,
 * carrying the user's phone number and password; the answer is decoded into the call's response
 * class. A call returns null when no answer came.
 */
public class HttpApiConnection {

    private final Credentials credentials;
    private final String baseUrl;
    private final HttpService http = new HttpService();
    private final Gson gson = new Gson();

    public HttpApiConnection(Credentials credentials, String baseUrl) {
        this.credentials = credentials;
        this.baseUrl = baseUrl;
    }

    private <T extends ApiResponse> T call(String name, JsonObject request, Class<T> responseClass) {
        request.addProperty("phoneNumber", credentials.phoneNumber);
        request.addProperty("password", credentials.password);
        String answer = http.post(baseUrl + name, request.toString());
        if (answer == null) {
            return null;
        }
        try {
            return gson.fromJson(answer, responseClass);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static JsonObject request() {
        return new JsonObject();
    }

    public AppSettings login(String secret) {
        JsonObject request = request();
        request.addProperty("secret", secret);
        request.addProperty("clientId", App.getInstance().getClientId());
        return call("login", request, AppSettings.class);
    }

    /**
     * Asks the server to send a password by SMS.
     */
    public GetPasswordResponse getPassword(String deviceId, Date date, int driverNumber) {
        return call("getPassword", registration(deviceId, date, driverNumber), GetPasswordResponse.class);
    }

    /**
     * Asks for the number that the user calls to verify the phone; the answer's text holds it.
     */
    public GetPhonePasswordResponse getPhonePassword(String deviceId, Date date, int driverNumber) {
        return call("getPhonePassword", registration(deviceId, date, driverNumber), GetPhonePasswordResponse.class);
    }

    private static JsonObject registration(String deviceId, Date date, int driverNumber) {
        JsonObject request = request();
        request.addProperty("deviceId", deviceId);
        request.addProperty("date", date.getTime());
        request.addProperty("driverNumber", driverNumber);
        return request;
    }

    /**
     * Succeeds once the call came, with the password as the answer's text.
     */
    public VerifyPhonePasswordResponse verifyPhonePassword(String deviceId) {
        JsonObject request = request();
        request.addProperty("deviceId", deviceId);
        return call("verifyPhonePassword", request, VerifyPhonePasswordResponse.class);
    }

    public UpdateUserResponse updateUser(String firstName, String lastName, String email) {
        JsonObject request = request();
        request.addProperty("firstName", firstName);
        request.addProperty("lastName", lastName);
        request.addProperty("email", email);
        return call("updateUser", request, UpdateUserResponse.class);
    }

    public ApiResponse deleteAccount() {
        return call("deleteAccount", request(), ApiResponse.class);
    }

    public AddRateResponse addRate(int orderId, int corporateId, int carRate, int travelTimeRate, int driverRate, String comment) {
        JsonObject request = request();
        request.addProperty("orderId", orderId);
        request.addProperty("corporateId", corporateId);
        request.addProperty("carRate", carRate);
        request.addProperty("travelTimeRate", travelTimeRate);
        request.addProperty("driverRate", driverRate);
        request.addProperty("comment", comment);
        return call("addRate", request, AddRateResponse.class);
    }

    /**
     * Registers (action 1) or removes (action 2) an order of a corporate with the backend.
     */
    public AddOrRemoveOrderResponse addOrRemoveOrder(LongPair order, int action, Place from, Place to, Date pickupDate, Date createdDate) {
        JsonObject request = request();
        request.add("order", gson.toJsonTree(order));
        request.addProperty("action", action);
        request.add("from", gson.toJsonTree(from));
        request.add("to", gson.toJsonTree(to));
        request.addProperty("pickupDate", pickupDate != null ? pickupDate.getTime() : null);
        request.addProperty("createdDate", createdDate != null ? createdDate.getTime() : null);
        return call("addOrRemoveOrder", request, AddOrRemoveOrderResponse.class);
    }

    public CardListResponse getEspagoClients() {
        return call("getEspagoClients", request(), CardListResponse.class);
    }

    /**
     * Deletes a saved card; the answer's value is the number of cards left.
     */
    public Counter deleteLogin(String cardId) {
        JsonObject request = request();
        request.addProperty("cardId", cardId);
        return call("deleteLogin", request, Counter.class);
    }

    /**
     * Saves the card of a gateway token; the answer's label is the 3-D Secure page to open, if
     * any, and its count the number of cards.
     */
    public ApiResult addEspagoClient3dSecure(String cardToken) {
        JsonObject request = request();
        request.addProperty("cardToken", cardToken);
        return call("addEspagoClient3dSecure", request, ApiResult.class);
    }

    public PaymentStateResponse setPaymentState(long paymentId, int action, String comment) {
        JsonObject request = request();
        request.addProperty("paymentId", paymentId);
        request.addProperty("action", action);
        request.addProperty("comment", comment);
        return call("setPaymentState", request, PaymentStateResponse.class);
    }

    /**
     * Charges a payment with the saved card, or with the card of a CVV token.
     */
    public ChargeResponse espagoCharge(long paymentId, String cardToken) {
        JsonObject request = request();
        request.addProperty("paymentId", paymentId);
        request.addProperty("cardToken", cardToken);
        return call("espagoCharge", request, ChargeResponse.class);
    }

    public CardResponse getEspagoClient(String reference) {
        JsonObject request = request();
        request.addProperty("reference", reference);
        return call("getEspagoClient", request, CardResponse.class);
    }

    public PaymentResponse getPaymentById(long paymentId) {
        JsonObject request = request();
        request.addProperty("paymentId", paymentId);
        return call("getPaymentById", request, PaymentResponse.class);
    }

    public ActivePaymentResponse getActivePayment() {
        return call("getActivePayment", request(), ActivePaymentResponse.class);
    }

    public RemoveHistoryAddressResponse removeHistoryAddress(Place address) {
        JsonObject request = request();
        request.add("address", gson.toJsonTree(address));
        return call("removeHistoryAddress", request, RemoveHistoryAddressResponse.class);
    }

    /**
     * The number of free rides the user has, as the answer's value.
     */
    public Counter getFreeTickets() {
        return call("getFreeTickets", request(), Counter.class);
    }

    /**
     * The user's position, which the backend keeps while update_user_location is on.
     */
    public ApiResponse updateLocation(double latitude, double longitude) {
        JsonObject request = request();
        request.addProperty("latitude", latitude);
        request.addProperty("longitude", longitude);
        return call("updateLocation", request, ApiResponse.class);
    }

    /**
     * Adds (action 1) or removes (action 2) a voucher account.
     */
    public VoucherAccountResponse addOrRemoveVoucherAccount(int action, SearchFilter account) {
        JsonObject request = request();
        request.addProperty("action", action);
        request.add("account", gson.toJsonTree(account));
        return call("addOrRemoveVoucherAccount", request, VoucherAccountResponse.class);
    }
}
