// Stand-in for the app's own backend (the HTTP API behind api.HttpApiConnection, startup.AppConfigTask
// and app.tma.api.TmaApi). It runs on this machine only and keeps everything in memory: accounts by
// phone number, the passwords it "sends by SMS" (it logs them), the number to call and the calls it
// was told about, profiles, history addresses, voucher accounts, cards, payments, ratings, the orders
// the app registers, free rides, the user's last position (sent while fast booking is on), and a
// catalog of cities with taxi companies that take orders only by phone.
// Each answer is a JSON object whose "status" is -1 on success or an error code of the app.
// Cards are the clients that the card gateway stand-in makes from its tokens; payments of card-paid
// rides move through their states here (charged with the saved card or a CVV token, with 3-D Secure
// at the gateway's page for enrolled cards). Vouchers are verified per corporate from a small table,
// which also names the phone numbers whose accounts they are (GET /qr/<code> draws a voucher's QR
// code), and GET /api/customer/bill-payment-option/by-phone-number/<phone>
// lists the cashless payment options of the companies that have the phone on their lists.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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

import javax.imageio.ImageIO;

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
        public final List<Payment> payments = new ArrayList<>();
        /** Free rides the user has; the user's position while fast booking is on. */
        public int freeTickets;
        public double[] location;
    }

    /**
     * A card-paid ride's payment: 1 new, 2 confirmed by the user, 7 waiting for 3-D Secure, 3 paid,
     * 6 cancelled.
     */
    public static class Payment {
        public long id;
        public String cardId;
        public double amount;
        public JsonObject origin;
        public int state = 1;
        public String securePage;
    }

    /**
     * Vouchers: code, account code, company, job, days until it expires, limit per corporate id,
     * then the phone numbers whose voucher account it is.
     */
    static final Object[][] VOUCHERS = {
        {"1111222233334444", "ACME1", "Acme Sp. z o.o.", "Sales department", 365, new double[][] {{1, 300}, {2, 120}}, new String[] {DEMO_PHONE}},
        {"2222333344445555", "CREW5", "Port Gdańsk", "Crew", 365, new double[][] {{1, 50}}, new String[] {"48508000005"}},
        {"5555666677778888", "BALTIC7", "Baltic Port S.A.", "Logistics", 365, new double[][] {{2, 0}, {3, 80}}, new String[0]},
        {"9999000011112222", "OLD1", "Acme Sp. z o.o.", "Sales department", -1, new double[][] {{1, 100}}, new String[0]},
    };

    /** Cashless payment options: company id, name, full name, group id, group name, taximeter offer, phones. */
    static final Object[][] BILL_OPTIONS = {
        {11, "ACME", "Acme Sp. z o.o.", 1, "Sales", 3, new String[] {DEMO_PHONE, "48501000060"}},
        {11, "ACME", "Acme Sp. z o.o.", 2, "", 4, new String[] {DEMO_PHONE}},
        {12, "BALTIC", "Baltic Port S.A.", 5, "Logistics", 0, new String[] {"48501000060"}},
    };

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final String[] orderServerUrls;
    private final CardGateway gateway;
    private final long started = System.currentTimeMillis();
    private long nextPaymentId = started / 1000;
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
     * @param gateway        the card gateway that issues the app's card tokens
     * @param orderServerUrls the ws:// addresses of the corporates' order servers, one per corporate
     */
    public ApiServer(int port, CardGateway gateway, String... orderServerUrls) throws IOException {
        this.orderServerUrls = orderServerUrls;
        this.gateway = gateway;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/api/customer/bill-payment-option/by-phone-number/", this::billOptions);
        server.createContext("/qr/", this::qrCode);
        server.createContext("/policy", exchange -> send(exchange, "text/html; charset=utf-8",
                "<html><body><h1>Privacy policy</h1><p>The stand-in keeps your phone number, name and orders in memory until it stops.</p></body></html>".getBytes(StandardCharsets.UTF_8)));

        settings.put("app_mode", "3");
        settings.put("sms_registration_enabled", "1");
        settings.put("show_phone_prefix", "1");
        settings.put("phone_prefix", "+48");
        settings.put("private_policy_http", url("policy"));
        settings.put("corporates_catalog_url", url("api/catalog/"));
        settings.put("payment_method_voucher_enabled", "1");
        settings.put("payment_method_cashless_enabled", "1");
        settings.put("payment_method_espago_enabled", "1");
        settings.put("card_gateway_url", gateway.url());
        settings.put("card_gateway_public_key", CardGateway.PUBLIC_KEY);
        settings.put("card_gateway_private_key", CardGateway.PRIVATE_KEY);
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
        catalog.add(catalogCity(1, "Elbląg", 54.1561, 19.4045, new Object[][] {{501, "Taxi Elbląg", 7.0, 2.8, "48556111111"}, {502, "Radio Taxi Elbląg", 6.0, 3.1, "48556222222"}}));
        catalog.add(catalogCity(2, "Malbork", 54.0359, 19.0266, new Object[][] {{601, "Taxi Malbork", 6.5, 3.0, "48557111111"}}));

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
        corporate.addProperty("serverUrl", orderServerUrls[id - 1]);
        return corporate;
    }

    private static JsonObject option(int code, String label, boolean selected) {
        JsonObject option = new JsonObject();
        option.addProperty("code", code);
        option.addProperty("label", label);
        option.addProperty("selected", selected);
        return option;
    }

    /**
     * A city of the catalog; its weight and score are the latitude and longitude of its centre.
     */
    private static JsonObject catalogCity(long id, String name, double latitude, double longitude, Object[][] companies) {
        JsonObject city = new JsonObject();
        city.addProperty("id", id);
        city.addProperty("name", name);
        city.addProperty("weight", latitude);
        city.addProperty("score", longitude);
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
        send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    /**
     * Places are the same by street, house number (city) and locality (name), whatever else the
     * app's copy carries.
     */
    private static boolean samePlace(JsonObject place, JsonObject other) {
        for (String key : new String[] {"address", "city", "name"}) {
            if (!text(place, key).equals(text(other, key))) {
                return false;
            }
        }
        return true;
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
            case "voucher/multiVerification":
                return multiVerification(request);
            case "voucher/verify":
                return verify(request);
            case "voucher/accountsByPhoneNumber":
                return accountsByPhoneNumber(request);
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
                return account.history.removeIf(place -> samePlace(place, request.getAsJsonObject("address"))) ? status(-1) : status(800);
            case "addOrRemoveVoucherAccount":
                return addOrRemoveVoucherAccount(account, request);
            case "getFreeTickets": {
                JsonObject answer = status(-1);
                answer.addProperty("value", account.freeTickets);
                return answer;
            }
            case "updateLocation":
                account.location = new double[] {request.get("latitude").getAsDouble(), request.get("longitude").getAsDouble()};
                return status(-1);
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
            case "addEspagoClient3dSecure":
                return addCard(account, text(request, "cardToken"));
            case "getEspagoClient": {
                JsonObject card = card(account, text(request, "reference"));
                if (card == null) {
                    return status(400);
                }
                JsonObject answer = status(-1);
                answer.add("card", card);
                return answer;
            }
            case "getActivePayment": {
                JsonObject answer = status(-1);
                for (Payment payment : account.payments) {
                    if (payment.state == 1 || payment.state == 2 || payment.state == 7) {
                        answer.add("order", order(payment));
                        return answer;
                    }
                }
                answer.add("order", JsonNull.INSTANCE);
                return answer;
            }
        }
        Payment payment = null;
        for (Payment p : account.payments) {
            if (request.has("paymentId") && p.id == request.get("paymentId").getAsLong()) {
                payment = p;
            }
        }
        if (payment == null) {
            return status(500);
        }
        switch (path) {
            case "getPaymentById": {
                JsonObject answer = status(-1);
                answer.add("order", order(payment));
                return answer;
            }
            case "setPaymentState": {
                int action = request.get("action").getAsInt();
                if (action == 2 && payment.state == 1 || action == 6 && payment.state != 3 && payment.state != 6) {
                    payment.state = action;
                    return status(-1);
                }
                return status(600);
            }
            case "espagoCharge":
                return charge(account, payment, text(request, "cardToken"));
        }
        return status(1);
    }

    /**
     * The taxi company reports a ride paid by a saved card; the rider confirms and pays it in the app.
     */
    public synchronized long addPayment(String phone, String cardId, double amount, String address, String number, String locality) {
        Payment payment = new Payment();
        payment.id = ++nextPaymentId;
        payment.cardId = cardId;
        payment.amount = amount;
        payment.origin = new JsonObject();
        payment.origin.addProperty("address", address);
        // As the app's places keep them: the house number in city, the locality in name.
        payment.origin.addProperty("city", number);
        payment.origin.addProperty("name", locality);
        accounts.get(phone).payments.add(payment);
        return payment.id;
    }

    private static JsonObject card(Account account, String cardId) {
        for (JsonObject card : account.cards) {
            if (card.get("id").getAsString().equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * A card of the gateway's token; a card enrolled in 3-D Secure is saved (charged without its
     * CVV) once the holder confirms it at the bank's page.
     */
    private JsonObject addCard(Account account, String cardToken) {
        CardGateway.Card client = gateway.createClient(cardToken);
        if (client == null) {
            return status(401);
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", client.id);
        card.addProperty("lastDigits", client.number.substring(client.number.length() - 4));
        card.addProperty("type", client.company);
        card.addProperty("saved", false);
        account.cards.add(card);
        JsonObject answer = status(-1);
        answer.addProperty("count", account.cards.size());
        if (client.enrolled) {
            answer.addProperty("label", gateway.securePage(() -> card.addProperty("saved", true)));
        }
        return answer;
    }

    /**
     * Charges a confirmed payment with its saved card, or with a CVV token for the card; a charge by
     * CVV of a card enrolled in 3-D Secure waits for the bank's page.
     */
    private JsonObject charge(Account account, Payment payment, String cvvToken) {
        JsonObject card = card(account, payment.cardId);
        boolean saved = card != null && card.get("saved").getAsBoolean();
        JsonObject result = new JsonObject();
        result.addProperty("redirectUrl", "");
        result.addProperty("failed", false);
        result.addProperty("errorMessage", "");
        JsonObject answer = status(-1);
        if (payment.state != 2 || card == null) {
            answer = status(600);
        } else if (cvvToken.isEmpty() ? !saved : !gateway.checkCvv(payment.cardId, cvvToken)) {
            answer = status(600);
            result.addProperty("errorMessage", "The bank refused the card: its CVV code is needed or not correct.");
        } else if (!saved && gateway.enrolled(payment.cardId)) {
            payment.state = 7;
            payment.securePage = gateway.securePage(() -> {
                if (payment.state == 7) {
                    payment.state = 3;
                }
            });
            result.addProperty("redirectUrl", payment.securePage);
        } else {
            payment.state = 3;
        }
        answer.add("address", result);
        return answer;
    }

    private JsonObject order(Payment payment) {
        JsonObject route = new JsonObject();
        route.add("origin", payment.origin);
        JsonObject order = new JsonObject();
        order.addProperty("orderTime", payment.id);
        order.add("route", route);
        order.addProperty("price", payment.amount);
        order.addProperty("state", payment.state);
        order.addProperty("driverName", payment.cardId);
        order.addProperty("vehicle", payment.securePage);
        return order;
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

    private Object[] voucher(String voucherCode, String accountCode) {
        for (Object[] voucher : VOUCHERS) {
            if (voucher[0].equals(voucherCode) || voucher[1].equals(accountCode)) {
                return voucher;
            }
        }
        return null;
    }

    /**
     * Whether the voucher pays for a ride of the corporate (at the date, if one is given), and up to
     * what amount: -1 verified, 1400 unknown, 1401 expired, 1402 limit used up, 1404 not in this
     * city, 1405 not at this date.
     */
    private JsonObject verification(Object[] voucher, String code, long corporateId, Long date) {
        JsonObject details = new JsonObject();
        details.addProperty("quanenorCorporateId", corporateId);
        details.addProperty("qrCodeValue", voucher != null ? (String) voucher[0] : code);
        int error = 1400;
        if (voucher != null) {
            long expires = started + (Integer) voucher[4] * 86400000L;
            error = 1404;
            for (double[] limit : (double[][]) voucher[5]) {
                if (limit[0] == corporateId) {
                    error = limit[1] > 0 ? -1 : 1402;
                    details.addProperty("acceptableAmount", limit[1]);
                }
            }
            error = System.currentTimeMillis() > expires ? 1401 : date != null && date > expires ? 1405 : error;
            details.addProperty("companyName", (String) voucher[2]);
            details.addProperty("jobName", (String) voucher[3]);
            details.addProperty("qrCodeUrl", url("qr/" + voucher[0]));
        }
        details.addProperty("errorCode", error);
        return details;
    }

    private JsonObject multiVerification(JsonObject request) {
        String code = text(request, "voucherCode");
        Object[] voucher = voucher(code, text(request, "accountCode"));
        JsonObject answer = new JsonObject();
        JsonArray verifications = new JsonArray();
        int error = voucher == null ? 1400 : 0;
        for (JsonElement corporateId : request.getAsJsonArray("corporateIds")) {
            JsonObject details = verification(voucher, code, corporateId.getAsLong(), null);
            int detailsError = details.get("errorCode").getAsInt();
            error = error == 0 || detailsError == -1 ? detailsError : error;
            verifications.add(details);
        }
        answer.addProperty("errorCode", error);
        answer.add("verifications", verifications);
        return answer;
    }

    /**
     * The voucher accounts of a phone number that pay for rides of any of the corporates.
     */
    private JsonObject accountsByPhoneNumber(JsonObject request) {
        String phone = text(request, "phoneNumber");
        JsonArray accounts = new JsonArray();
        for (Object[] voucher : VOUCHERS) {
            boolean corporate = false;
            for (double[] limit : (double[][]) voucher[5]) {
                corporate |= request.getAsJsonArray("corporateIds").contains(new JsonPrimitive((long) limit[0]));
            }
            if (corporate && List.of((String[]) voucher[6]).contains(phone)) {
                JsonObject account = new JsonObject();
                account.addProperty("text", (String) voucher[0]);
                accounts.add(account);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("accounts", accounts);
        return answer;
    }

    private JsonObject verify(JsonObject request) {
        String code = text(request, "voucherCode");
        JsonElement date = request.get("date");
        JsonObject details = verification(voucher(code, null), code, request.get("corporateId").getAsLong(),
                date == null || date.isJsonNull() ? null : date.getAsLong());
        JsonObject answer = new JsonObject();
        answer.add("errorCode", details.get("errorCode"));
        answer.add("details", details);
        return answer;
    }

    private void billOptions(HttpExchange exchange) throws IOException {
        String phone = exchange.getRequestURI().getPath().substring("/api/customer/bill-payment-option/by-phone-number/".length());
        JsonArray options = new JsonArray();
        for (Object[] row : BILL_OPTIONS) {
            if (List.of((String[]) row[6]).contains(phone)) {
                JsonObject option = new JsonObject();
                option.addProperty("billCompanyId", (Integer) row[0]);
                option.addProperty("billCompanyName", (String) row[1]);
                option.addProperty("billCompanyFullName", (String) row[2]);
                option.addProperty("billGroupId", (Integer) row[3]);
                option.addProperty("billGroupName", (String) row[4]);
                option.addProperty("defaultTaximeterOfferId", (Integer) row[5]);
                options.add(option);
            }
        }
        send(exchange, "application/json", options.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The QR code of a voucher, as the scanner reads it: {"type":"voucher","id":"<code>"}.
     */
    private void qrCode(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestURI().getPath().substring("/qr/".length());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            BitMatrix matrix = new QRCodeWriter().encode("{\"type\":\"voucher\",\"id\":\"" + code + "\"}", BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
                }
            }
            ImageIO.write(image, "png", png);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        send(exchange, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
