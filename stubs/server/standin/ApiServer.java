// Stand-in for the app's own backend (the HTTP API behind api.HttpApiConnection, startup.AppConfigTask
// and app.tma.api.TmaApi). It runs on this machine only and keeps everything in memory: accounts by
// phone number, the passwords it "sends by SMS" (it logs them), the number to call and the calls it
// was told about, profiles, history addresses, voucher accounts, cards, payments, ratings, the orders
// the app registers, and a catalog of cities with taxi companies that take orders only by phone.
// Each answer is a JSON object whose "status" is -1 on success or an error code of the app.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** The demo number of the login screen; its password is set here. */
    public static final String DEMO_PHONE = "48500000000";
    public static final String DEMO_PASSWORD = "demo";
    /** The number that users call to verify their phone. */
    public static final String VERIFICATION_NUMBER = "48587000000";

    public static class Account {
        public String phone;
        public String password = "";
        public String firstName = "", lastName = "", email = "";
        public String device = "", clientId = "", token = "";
        public boolean callExpected, callReceived;
        public final List<JsonObject> history = new ArrayList<>();
        public final List<String> vouchers = new ArrayList<>();
        public final List<JsonObject> cards = new ArrayList<>();
        public final List<JsonObject> orders = new ArrayList<>();
        public final List<JsonObject> ratings = new ArrayList<>();
        public final List<JsonObject> userActions = new ArrayList<>();
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final String orderServerUrl;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The last "SMS" sent to each phone number. */
    public final Map<String, String> sentSms = new ConcurrentHashMap<>();
    /** Settings handed to the app with every corporate; tests may change them. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    private final JsonArray corporates = new JsonArray();
    private final JsonArray options = new JsonArray();
    private final JsonArray catalog = new JsonArray();

    /**
     * @param port           where the API listens on 127.0.0.1
     * @param orderServerUrl the ws:// address of the corporates' order server
     */
    public ApiServer(int port, String orderServerUrl) throws IOException {
        this.orderServerUrl = orderServerUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);

        settings.put("app_mode", "3");
        settings.put("sms_registration_enabled", "1");
        settings.put("show_phone_prefix", "1");
        settings.put("phone_prefix", "+48");
        settings.put("private_policy_http", url("policy"));
        settings.put("corporates_catalog_url", url("api/catalog/"));
        settings.put("payment_method_voucher_enabled", "1");
        settings.put("payment_method_cashless_enabled", "1");
        settings.put("payment_method_espago_enabled", "1");
        settings.put("bills_enabled", "1");
        settings.put("history_orders_enabled", "1");
        settings.put("call_to_driver_enabled", "1");
        settings.put("discount_enabled", "1");
        settings.put("hotel_mode_enabled", "0");
        settings.put("hotel_mode_pin", "2468");

        corporates.add(corporate(1, "Taxi Gdańsk", "48581111111", 54.352, 18.6466));
        corporates.add(corporate(2, "Taxi Sopot", "48582222222", 54.4418, 18.5601));
        options.add(option(1, "Estate car", false));
        options.add(option(2, "Pets", false));
        options.add(option(3, "Child seat", false));
        options.add(option(4, "Air conditioning", false));
        options.add(option(10, "Card payment in the taxi", true));
        catalog.add(catalogCity(1, "Elbląg", new Object[][] {{501, "Taxi Elbląg", 7.0, 2.8, "48556111111"}, {502, "Radio Taxi Elbląg", 6.0, 3.1, "48556222222"}}));
        catalog.add(catalogCity(2, "Malbork", new Object[][] {{601, "Taxi Malbork", 6.5, 3.0, "48557111111"}}));

        Account demo = new Account();
        demo.phone = DEMO_PHONE;
        demo.password = DEMO_PASSWORD;
        demo.firstName = "Demo";
        demo.lastName = "User";
        accounts.put(DEMO_PHONE, demo);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The phone company tells the server that a number called the verification number.
     */
    public void incomingCall(String fromPhone) {
        Account account = accounts.get(fromPhone);
        if (account != null && account.callExpected) {
            account.callReceived = true;
        }
    }

    private JsonObject corporate(int id, String name, String phone, double latitude, double longitude) {
        JsonObject corporate = new JsonObject();
        corporate.addProperty("category", id);
        corporate.addProperty("title", name);
        corporate.addProperty("notes", phone);
        corporate.addProperty("latitude", latitude);
        corporate.addProperty("longitude", longitude);
        corporate.addProperty("serverUrl", orderServerUrl);
        return corporate;
    }

    private static JsonObject option(int code, String label, boolean selected) {
        JsonObject option = new JsonObject();
        option.addProperty("code", code);
        option.addProperty("label", label);
        option.addProperty("selected", selected);
        return option;
    }

    private static JsonObject catalogCity(long id, String name, Object[][] companies) {
        JsonObject city = new JsonObject();
        city.addProperty("id", id);
        city.addProperty("name", name);
        city.addProperty("enabled", true);
        city.addProperty("count", companies.length);
        JsonArray items = new JsonArray();
        for (Object[] c : companies) {
            JsonObject item = new JsonObject();
            item.addProperty("id", ((Number) c[0]).longValue());
            item.addProperty("name", (String) c[1]);
            item.addProperty("amount", (Double) c[2]);
            item.addProperty("rate", (Double) c[3]);
            item.addProperty("active", true);
            item.addProperty("code", ((Number) c[0]).toString());
            item.addProperty("label", (String) c[4]);
            items.add(item);
        }
        city.add("items", items);
        return city;
    }

    private JsonArray corporatesWithSettings() {
        JsonArray entries = new JsonArray();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("key", setting.getKey());
            entry.addProperty("value", setting.getValue());
            entries.add(entry);
        }
        JsonArray result = new JsonArray();
        for (JsonElement c : corporates) {
            JsonObject corporate = c.getAsJsonObject().deepCopy();
            corporate.add("entries", entries);
            corporate.add("options", options);
            result.add(corporate);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            answer = answer(path, request);
        } catch (RuntimeException e) {
            answer = status(1);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value instanceof JsonNull ? "" : value.getAsString();
    }

    protected JsonObject answer(String path, JsonObject request) {
        switch (path) {
            case "appConfig": {
                JsonObject answer = status(-1);
                answer.add("config", corporatesWithSettings().get(0));
                return answer;
            }
            case "catalog/cities":
                return cities(request);
            case "catalog/userAction":
                return userAction(request);
            case "getPassword":
                return getPassword(request);
            case "getPhonePassword":
                return getPhonePassword(request);
            case "verifyPhonePassword":
                return verifyPhonePassword(request);
            case "login":
                return login(request);
        }
        Account account = accounts.get(text(request, "phoneNumber"));
        if (account == null) {
            return status(101);
        }
        if (!account.password.equals(text(request, "password"))) {
            return status(100);
        }
        return call(path, account, request);
    }

    /**
     * The calls of a logged-in user.
     */
    protected JsonObject call(String path, Account account, JsonObject request) {
        switch (path) {
            case "updateUser":
                // The holder's name is on the saved cards: it cannot change while cards are saved.
                if (!account.cards.isEmpty() && !(account.firstName.equals(text(request, "firstName"))
                        && account.lastName.equals(text(request, "lastName")))) {
                    return status(7);
                }
                account.firstName = text(request, "firstName");
                account.lastName = text(request, "lastName");
                account.email = text(request, "email");
                return status(-1);
            case "deleteAccount":
                accounts.remove(account.phone);
                return status(-1);
            case "addRate":
                for (JsonObject rating : account.ratings) {
                    if (rating.get("orderId").equals(request.get("orderId"))
                            && rating.get("corporateId").equals(request.get("corporateId"))) {
                        return status(301);
                    }
                }
                account.ratings.add(request);
                return status(-1);
            case "addOrRemoveOrder":
                return addOrRemoveOrder(account, request);
            case "removeHistoryAddress":
                return account.history.remove(request.getAsJsonObject("address")) ? status(-1) : status(800);
            case "addOrRemoveVoucherAccount":
                return addOrRemoveVoucherAccount(account, request);
            case "getEspagoClients": {
                JsonObject answer = status(-1);
                answer.add("cards", gson.toJsonTree(account.cards));
                return answer;
            }
            case "deleteLogin": {
                String cardId = text(request, "cardId");
                if (!account.cards.removeIf(card -> card.get("id").getAsString().equals(cardId))) {
                    return status(400);
                }
                JsonObject answer = status(-1);
                answer.addProperty("value", account.cards.size());
                return answer;
            }
            case "getActivePayment": {
                JsonObject answer = status(-1);
                answer.add("order", JsonNull.INSTANCE);
                return answer;
            }
            case "addEspagoClient3dSecure":
                // No card gateway has issued this token.
                return status(400);
            case "getEspagoClient":
                return status(400);
            case "setPaymentState":
            case "espagoCharge":
            case "getPaymentById":
                // No payment with this id.
                return status(500);
        }
        return status(1);
    }

    private JsonObject getPassword(JsonObject request) {
        String phone = text(request, "phoneNumber");
        if (!phone.matches("\\d{9,15}")) {
            return status(3);
        }
        Account account = accounts.computeIfAbsent(phone, p -> newAccount(p));
        account.password = String.format("%04d", random.nextInt(10000));
        sentSms.put(phone, account.password);
        System.out.println("[api stand-in] SMS to +" + phone + ": your code is " + account.password);
        return status(-1);
    }

    private JsonObject getPhonePassword(JsonObject request) {
        String phone = text(request, "phoneNumber");
        if (!phone.matches("\\d{9,15}")) {
            return status(3);
        }
        Account account = accounts.computeIfAbsent(phone, p -> newAccount(p));
        account.callExpected = true;
        account.callReceived = false;
        JsonObject answer = status(-1);
        answer.addProperty("text", VERIFICATION_NUMBER);
        return answer;
    }

    private JsonObject verifyPhonePassword(JsonObject request) {
        Account account = accounts.get(text(request, "phoneNumber"));
        if (account == null) {
            return status(101);
        }
        if (!account.callReceived) {
            // The call has not come yet: the app asks again.
            return status(1100);
        }
        account.callExpected = account.callReceived = false;
        account.password = UUID.randomUUID().toString().substring(0, 8);
        JsonObject answer = status(-1);
        answer.addProperty("text", account.password);
        return answer;
    }

    private Account newAccount(String phone) {
        Account account = new Account();
        account.phone = phone;
        return account;
    }

    private JsonObject login(JsonObject request) {
        Account account = accounts.get(text(request, "phoneNumber"));
        if (account == null) {
            return status(101);
        }
        if (account.password.isEmpty() || !account.password.equals(text(request, "password"))) {
            return status(4);
        }
        account.device = text(request, "secret");
        account.clientId = text(request, "clientId");
        account.token = UUID.randomUUID().toString();

        JsonObject answer = status(-1);
        answer.addProperty("token", account.token);
        answer.addProperty("name", (account.firstName + " " + account.lastName).trim());
        answer.addProperty("phone", account.phone);
        answer.addProperty("email", account.email);
        JsonArray global = new JsonArray();
        JsonObject mode = new JsonObject();
        mode.addProperty("key", "app_mode");
        mode.addProperty("value", settings.get("app_mode"));
        global.add(mode);
        answer.add("settingEntries", global);
        answer.add("orderList", corporatesWithSettings());
        answer.add("orders", options);
        JsonArray vouchers = new JsonArray();
        for (String code : account.vouchers) {
            JsonObject voucher = new JsonObject();
            voucher.addProperty("text", code);
            vouchers.add(voucher);
        }
        answer.add("extras", vouchers);
        answer.add("attachments", gson.toJsonTree(account.history));
        JsonArray orders = new JsonArray();
        for (JsonObject order : account.orders) {
            orders.add(order.get("order"));
        }
        answer.add("addresses", orders);
        return answer;
    }

    private JsonObject addOrRemoveOrder(Account account, JsonObject request) {
        JsonElement key = request.get("order");
        if (request.get("action").getAsInt() == 1) {
            account.orders.removeIf(order -> order.get("order").equals(key));
            account.orders.add(request);
            // The addresses of an order become history addresses.
            for (String end : new String[] {"from", "to"}) {
                JsonElement place = request.get(end);
                if (place instanceof JsonObject && !account.history.contains(place)) {
                    account.history.add(0, place.getAsJsonObject());
                }
            }
            return status(-1);
        }
        return account.orders.removeIf(order -> order.get("order").equals(key)) ? status(-1) : status(203);
    }

    private JsonObject addOrRemoveVoucherAccount(Account account, JsonObject request) {
        String code = text(request.getAsJsonObject("account"), "text");
        if (request.get("action").getAsInt() == 1) {
            if (account.vouchers.contains(code)) {
                return status(701);
            }
            account.vouchers.add(code);
            return status(-1);
        }
        return account.vouchers.remove(code) ? status(-1) : status(700);
    }

    private Account byToken(JsonObject request) {
        for (Account account : accounts.values()) {
            if (!account.token.isEmpty() && account.token.equals(text(request, "token"))) {
                return account;
            }
        }
        return null;
    }

    private JsonObject cities(JsonObject request) {
        if (byToken(request) == null) {
            return status(100);
        }
        JsonObject answer = status(-1);
        answer.add("cities", catalog);
        return answer;
    }

    private JsonObject userAction(JsonObject request) {
        Account account = byToken(request);
        if (account == null) {
            return status(100);
        }
        for (JsonElement city : catalog) {
            for (JsonElement item : city.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsLong() == request.get("customerId").getAsLong()) {
                    account.userActions.add(request);
                    return status(-1);
                }
            }
        }
        return status(1);
    }
}
