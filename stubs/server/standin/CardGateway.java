// Stand-in for the card gateway's sandbox that payment.token.CardTokenClient posts to,
// over HTTPS on 127.0.0.1 with a certificate signed by the CA in the asset cert/ca-espago-sandbox.crt
// (its key store is card-gateway.p12 beside this file). The app posts card forms to <prefix>tokens
// and CVVs to <prefix>cvv with its public key; the tokens are kept in memory. The API stand-in turns
// a card token into a client (a saved card), checks CVV tokens against a client's card, and sends
// the user to 3-D Secure pages served here, which run the confirmation they were opened for.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public class CardGateway {
    public static final String PUBLIC_KEY = "pk_standin";
    public static final String PRIVATE_KEY = "sk_standin";

    /** A card the gateway has seen; once its token is taken it is a client of the shop. */
    public static class Card {
        public String id;
        public String number, month, year, cvv, firstName, lastName, company;
        /** Enrolled in 3-D Secure: the holder confirms at the bank's page. */
        public boolean enrolled;
    }

    private final HttpsServer server;
    private final Map<String, Card> cardTokens = new ConcurrentHashMap<>();
    private final Map<String, String> cvvTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> cvvValidTo = new ConcurrentHashMap<>();
    private final Map<String, Card> clients = new ConcurrentHashMap<>();
    private final Map<String, Runnable> pages = new ConcurrentHashMap<>();

    public CardGateway(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/standin/card-gateway.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        // Conscrypt, as on the app's side: the JDK's own TLS server resets the handshakes of a
        // Conscrypt client once Conscrypt is the first security provider.
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/sandbox/api/", this::handle);
        server.createContext("/sandbox/3ds/", this::confirm);
    }

    /** The URL prefix the app's settings hand to CardTokenClient. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/sandbox/api/";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes the card of an unused token a client; null for an unknown or used token.
     */
    public Card createClient(String cardToken) {
        Card card = cardToken == null ? null : cardTokens.remove(cardToken);
        if (card != null) {
            card.id = "cli_" + UUID.randomUUID().toString().substring(0, 12);
            clients.put(card.id, card);
        }
        return card;
    }

    public boolean enrolled(String clientId) {
        return clients.get(clientId).enrolled;
    }

    /**
     * Uses up a CVV token; true when it is still valid and holds the client card's CVV.
     */
    public boolean checkCvv(String clientId, String cvvToken) {
        String cvv = cvvTokens.remove(cvvToken);
        Long validTo = cvvValidTo.remove(cvvToken);
        Card card = clients.get(clientId);
        return cvv != null && card != null && cvv.equals(card.cvv) && validTo * 1000 > System.currentTimeMillis();
    }

    /**
     * A 3-D Secure page: opening it confirms, and runs the confirmation once.
     */
    public String securePage(Runnable onConfirm) {
        String id = UUID.randomUUID().toString();
        pages.put(id, onConfirm);
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/sandbox/3ds/" + id;
    }

    private void confirm(HttpExchange exchange) throws IOException {
        Runnable onConfirm = pages.remove(exchange.getRequestURI().getPath().substring("/sandbox/3ds/".length()));
        if (onConfirm != null) {
            onConfirm.run();
        }
        send(exchange, onConfirm != null ? 200 : 404, "text/html",
                onConfirm != null ? "<p>Confirmed. Go back to the app.</p>" : "<p>This page has expired.</p>");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((PUBLIC_KEY + ":").getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), pair.substring(eq + 1));
            }
        }
        JsonObject answer;
        String path = exchange.getRequestURI().getPath().substring("/sandbox/api/".length());
        if (!expected.equals(auth) || !"POST".equals(exchange.getRequestMethod())) {
            answer = error("authorization failed");
        } else if (path.equals("tokens")) {
            answer = cardToken(form);
        } else if (path.equals("cvv")) {
            answer = cvvToken(form);
        } else {
            answer = error("no such call");
        }
        send(exchange, answer.has("error") ? 422 : 201, "application/vnd.espago.v3+json", answer.toString());
    }

    private JsonObject cardToken(Map<String, String> form) {
        Card card = new Card();
        card.number = form.getOrDefault("card[number]", "");
        card.month = form.getOrDefault("card[month]", "");
        card.year = form.getOrDefault("card[year]", "");
        card.cvv = form.getOrDefault("card[verification_value]", "");
        card.firstName = form.getOrDefault("card[first_name]", "");
        card.lastName = form.getOrDefault("card[last_name]", "");
        if (!card.number.matches("\\d{13,19}") || !luhn(card.number)) {
            return error("card number is not valid");
        }
        if (!card.month.matches("\\d{1,2}") || !card.year.matches("\\d{4}") || Integer.parseInt(card.month) < 1 || Integer.parseInt(card.month) > 12) {
            return error("expiry date is not valid");
        }
        Calendar now = Calendar.getInstance();
        if (Integer.parseInt(card.year) * 12 + Integer.parseInt(card.month) < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return error("card has expired");
        }
        if (!card.cvv.matches("\\d{3}")) {
            return error("verification value is not valid");
        }
        card.company = card.number.startsWith("4") ? "VI" : card.number.matches("5[1-5].*|2[2-7].*") ? "MC" : "MD";
        // The sandbox's 3-D Secure cards: numbers starting 4000.
        card.enrolled = card.number.startsWith("4000");
        String id = "cc_" + UUID.randomUUID().toString().substring(0, 12);
        cardTokens.put(id, card);
        int created = (int) (System.currentTimeMillis() / 1000);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("created_at", created);
        json.addProperty("used", false);
        JsonObject cardJson = new JsonObject();
        cardJson.addProperty("company", card.company);
        cardJson.addProperty("last4", card.number.substring(card.number.length() - 4));
        cardJson.addProperty("year", Integer.parseInt(card.year));
        cardJson.addProperty("month", Integer.parseInt(card.month));
        cardJson.addProperty("first_name", card.firstName);
        cardJson.addProperty("last_name", card.lastName);
        cardJson.addProperty("created_at", created);
        cardJson.add("authorized", null);
        json.add("card", cardJson);
        return json;
    }

    private JsonObject cvvToken(Map<String, String> form) {
        String cvv = form.getOrDefault("verification_value", "");
        if (!cvv.matches("\\d{3}")) {
            return error("verification value is not valid");
        }
        String id = "cv_" + UUID.randomUUID().toString().substring(0, 12);
        int created = (int) (System.currentTimeMillis() / 1000);
        cvvTokens.put(id, cvv);
        cvvValidTo.put(id, created + 600L);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("valid_to", created + 600);
        json.addProperty("created_at", created);
        json.addProperty("used", false);
        return json;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
