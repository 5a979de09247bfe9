// Stand-in for the HERE geocoder that geocoding.HereApiConnection calls: the places autosuggest,
// a place's details (its href) and the 6.2 reverse geocoder, over HTTPS on this machine only. It
// answers from a small list of places in Gdańsk (streets with house numbers and a few named
// places): a search gives the places whose text holds every word of the query, nearest to the
// "at" point first; a reverse call gives the places nearest to the "prox" point. Its key pair and
// certificate (for 127.0.0.1) are in stubs/geocoder.p12, which the JVM that runs the app trusts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's three HERE calls from the fixed PLACES list on 127.0.0.1. Each context parses
 * the request, builds a Gson reply and passes it to answer, and trustCertificate has to run before
 * the app's first HTTPS call so the client accepts this server's certificate.
 */
public class GeocoderServer {

    public static final String KEY_STORE = "stubs/geocoder.p12";
    public static final String KEY_STORE_PASSWORD = "standin";

    /** One place: a street address, and a name for named places ("" for plain addresses). */
    static class Entry {
        final int id;
        final String name, street, number, city;
        final double latitude, longitude;

        Entry(int id, String name, String street, String number, String city, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.street = street;
            this.number = number;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        String address() {
            return street + " " + number;
        }

        String text() {
            return (name + " " + address() + " " + city).toLowerCase(Locale.ROOT);
        }

        double distance(double lat, double lon) {
            double dx = (longitude - lon) * Math.cos(Math.toRadians(lat));
            double dy = latitude - lat;
            return Math.sqrt(dx * dx + dy * dy);
        }
    }

    static final Entry[] PLACES = {
            new Entry(1, "", "Piwna", "1", "Gdańsk", 54.34960, 18.65440),
            new Entry(2, "", "Piwna", "19", "Gdańsk", 54.34952, 18.65330),
            new Entry(3, "", "Piwna", "32", "Gdańsk", 54.349473, 18.652747),
            new Entry(4, "", "Piwna", "51", "Gdańsk", 54.34940, 18.65050),
            new Entry(5, "", "Długa", "1", "Gdańsk", 54.34880, 18.64870),
            new Entry(6, "", "Długa", "45", "Gdańsk", 54.34862, 18.65250),
            new Entry(7, "", "Mariacka", "10", "Gdańsk", 54.34890, 18.65550),
            new Entry(8, "", "Szeroka", "67", "Gdańsk", 54.35080, 18.65650),
            new Entry(9, "", "Wały Jagiellońskie", "1", "Gdańsk", 54.35230, 18.64680),
            new Entry(10, "Bazylika Mariacka", "Podkramarska", "5", "Gdańsk", 54.34975, 18.65330),
            new Entry(11, "Fontanna Neptuna", "Długi Targ", "1", "Gdańsk", 54.34850, 18.65340),
            new Entry(12, "Dworzec Gdańsk Główny", "Podwale Grodzkie", "2", "Gdańsk", 54.35590, 18.64350),
            new Entry(13, "Żuraw", "Szeroka", "68", "Gdańsk", 54.35100, 18.65700),
    };

    private final HttpsServer server;

    public GeocoderServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        // Conscrypt serves TLS: the JDK's own TLS fails to start in a JVM where Conscrypt comes
        // first among the providers (Robolectric puts it there), as Conscrypt refuses binary curves.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // No apiKey or app credentials are checked on any of these paths, unlike HERE, which
        // rejects calls without valid credentials.
        server.createContext("/places/v1/autosuggest", exchange -> answer(exchange, autosuggest(query(exchange))));
        server.createContext("/places/v1/places/", exchange -> answer(exchange, details(exchange)));
        server.createContext("/6.2/reversegeocode.json", exchange -> answer(exchange, reverse(query(exchange))));
    }

    /**
     * Makes this JVM trust the stand-in's certificate, unless a trust store is already set (as the
     * tests do), before anything opens an HTTPS connection.
     */
    public static void trustCertificate() {
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
            System.setProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that the app's settings name for both HERE hosts. */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * Only the first two comma-separated fields are read. The radius that a 6.2 prox value carries
     * as its third field is ignored, so reverse gives the nearest places however far away they
     * are, where HERE limits results to that radius.
     */
    private static double[] point(String value) {
        String[] parts = value.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static List<Entry> nearest(List<Entry> entries, double[] point, int count) {
        entries.sort(Comparator.comparingDouble(e -> e.distance(point[0], point[1])));
        return entries.subList(0, Math.min(count, entries.size()));
    }

    private JsonObject autosuggest(Map<String, String> query) {
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[\\s,]+");
        List<Entry> found = new ArrayList<>();
        for (Entry entry : PLACES) {
            boolean matches = true;
            for (String word : words) {
                matches &= entry.text().contains(word);
            }
            if (matches) {
                found.add(entry);
            }
        }
        JsonArray results = new JsonArray();
        for (Entry entry : nearest(found, point(query.get("at")), Integer.parseInt(query.getOrDefault("size", "5")))) {
            JsonObject result = new JsonObject();
            JsonArray position = new JsonArray();
            position.add(entry.latitude);
            position.add(entry.longitude);
            result.add("position", position);
            if (entry.name.isEmpty()) {
                result.addProperty("resultType", "address");
                result.addProperty("title", entry.address());
                result.addProperty("vicinity", entry.city);
            } else {
                result.addProperty("resultType", "place");
                result.addProperty("title", entry.name);
                result.addProperty("vicinity", entry.address() + "\n" + entry.city);
                result.addProperty("href", getUrl() + "/places/v1/places/" + entry.id);
            }
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    private JsonObject details(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        Entry entry = PLACES[Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) - 1];
        JsonObject address = new JsonObject();
        address.addProperty("district", entry.city);
        JsonObject location = new JsonObject();
        location.add("address", address);
        JsonObject answer = new JsonObject();
        answer.add("location", location);
        return answer;
    }

    private JsonObject reverse(Map<String, String> query) {
        JsonArray results = new JsonArray();
        List<Entry> all = new ArrayList<>(List.of(PLACES));
        for (Entry entry : nearest(all, point(query.get("prox")), Integer.parseInt(query.getOrDefault("maxresults", "5")))) {
            JsonObject position = new JsonObject();
            position.addProperty("Latitude", entry.latitude);
            position.addProperty("Longitude", entry.longitude);
            JsonObject address = new JsonObject();
            address.addProperty("Label", entry.address() + ", " + entry.city);
            address.addProperty("Street", entry.street);
            address.addProperty("HouseNumber", entry.number);
            address.addProperty("City", entry.city);
            JsonObject location = new JsonObject();
            location.add("DisplayPosition", position);
            location.add("Address", address);
            JsonObject result = new JsonObject();
            result.add("Location", location);
            results.add(result);
        }
        // HERE always sends one View, even with no results.
        JsonObject view = new JsonObject();
        view.add("Result", results);
        JsonArray views = new JsonArray();
        views.add(view);
        JsonObject response = new JsonObject();
        response.add("View", views);
        JsonObject answer = new JsonObject();
        answer.add("Response", response);
        return answer;
    }

    private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Always sends status 200 with a JSON body. HERE itself answers bad requests or
        // credentials with 4xx errors.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
