/*
 * Stand-in for a corporate's order server: the WebSocket end of app.net.OrderServerClient, with the
 * HTTP server that hands out bill PDFs (GET /bill?l=<corporate>&b=<bill id>).
 * It listens on 127.0.0.1 only. Each request is one binary message, [type u8][length u32][body],
 * decoded with the protocol.Packet readers; each reply is the request's pair, built with the
 * Packet writers from what this server keeps in memory: a few taxis around the corporate's point,
 * the orders by id, moved through their states as time passes, and the bills of closed rides.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import model.Discount;
import model.IdRef;
import model.Order;
import model.TaxiInfo;
import protocol.Packet;
import protocol.PacketBuffer;

/**
 * Each binary request goes through the synchronized answer, which first calls refresh with the
 * clock shifted by passTime, so each open order's state is derived from time since its taxi was
 * assigned: 3 for ten seconds, 4 while the taxi drives to pickup at 30 km/h, 14 during the ride,
 * then 6, when close frees the taxi, adds a bill and, for an order with a card number, calls
 * cardRideClosed. Scheduled orders stay in state 1 until fifteen minutes before pickup; orders
 * without a free taxi sit in state 2 and try again on each refresh. start returns only after
 * onStart releases the latch.
 */
public class OrderServer extends WebSocketServer {

    static final double BASE_FARE = 8.0;
    static final double PRICE_PER_KM = 2.6;
    static final double KM_PER_HOUR = 30.0;
    static final long ACCEPT_MS = 10_000;
    // Scheduled orders get a taxi this long before their pickup time.
    static final long LEAD_MS = 15 * 60_000;
    // A ride without a destination lasts this long.
    static final long UNKNOWN_RIDE_MS = 10 * 60_000;
    static final String CURRENCY = "PLN";

    // Discount keys: key -> name, code, percent off.
    static final Map<String, Discount> DISCOUNTS = new HashMap<>();
    static {
        DISCOUNTS.put("WELCOME10", record("Welcome", 1, 10));
        DISCOUNTS.put("NIGHT15", record("Night ride", 2, 15));
        DISCOUNTS.put("FRIEND20", record("Friend", 3, 20));
    }

    static class Taxi {
        final TaxiInfo info = new TaxiInfo();
        Ride ride;
    }

    public static class Ride {
        public final Order order;
        // As ordered: the type (1 nearest, 2 cheapest, 3 that taxi, 4 at the agreed price) and the
        // agreed price (0: the company's own).
        public int type;
        public double agreedPrice;
        public double price;
        Taxi taxi;
        long assignedAt;
        long toPickupMs;
        long travelMs;
        double startLatitude, startLongitude;

        Ride(Order order) {
            this.order = order;
        }

        public int taxiId() {
            return taxi == null ? 0 : taxi.info.id;
        }
    }

    static class Bill {
        long id;
        String account;
        Date date;
        double amount;
        Order order;
    }

    private final double latitude, longitude;
    private final List<Taxi> taxis = new ArrayList<>();
    private final Map<Long, Ride> rides = new LinkedHashMap<>();
    private final List<Bill> bills = new ArrayList<>();
    private long nextId = System.currentTimeMillis() / 1000;
    private long clockOffset = 0;
    private final HttpServer billServer;
    private final CountDownLatch started = new CountDownLatch(1);
    /** Told of each closed ride that the customer pays with a saved card, with its price. */
    public volatile BiConsumer<Order, Double> cardRideClosed;

    /**
     * Port 0 takes any free port; the app's settings need a four-digit one.
     */
    public static OrderServer start(int port, int billPort, double latitude, double longitude) throws Exception {
        OrderServer server = new OrderServer(port, billPort, latitude, longitude);
        server.setReuseAddr(true);
        server.start();
        server.billServer.start();
        if (!server.started.await(10, TimeUnit.SECONDS))
            throw new IOException("order server did not start on port " + port);
        return server;
    }

    OrderServer(int port, int billPort, double latitude, double longitude) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.latitude = latitude;
        this.longitude = longitude;
        String[][] fleet = {
            {"Adam Nowak", "Toyota Corolla", "+48600100201", "WA 1201"},
            {"Ewa Kowalska", "Skoda Octavia", "+48600100202", "WA 1202"},
            {"Piotr Lis", "Kia Ceed", "+48600100203", "WA 1203"},
            {"Anna Wrona", "Hyundai i30", "+48600100204", "WA 1204"},
            {"Marek Sowa", "Ford Focus", "+48600100205", "WA 1205"}};
        for (int i = 0; i < fleet.length; i++) {
            Taxi taxi = new Taxi();
            taxi.info.id = i + 1;
            taxi.info.name = fleet[i][0];
            taxi.info.carName = fleet[i][1];
            taxi.info.phone = fleet[i][2];
            taxi.info.comment = fleet[i][3];
            // Spread on a spiral from 0.6 to 3 km around the corporate's point.
            double km = 0.6 * (i + 1), angle = Math.toRadians(72 * i);
            taxi.info.latitude = latitude + km * Math.cos(angle) / 111.0;
            taxi.info.longitude = longitude + km * Math.sin(angle) / (111.0 * Math.cos(Math.toRadians(latitude)));
            taxis.add(taxi);
        }
        billServer = HttpServer.create(new InetSocketAddress("127.0.0.1", billPort), 0);
        billServer.createContext("/bill", this::serveBill);
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    public String getBillHost() {
        return "127.0.0.1:" + billServer.getAddress().getPort();
    }

    public void shutdown() throws InterruptedException {
        billServer.stop(0);
        stop(1000);
    }

    // Moves this server's clock forward, as if that much time had passed.
    public synchronized void passTime(long millis) {
        clockOffset += millis;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.close();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        PacketBuffer in = new PacketBuffer(bytes);
        try {
            int type = Packet.readByte(in);
            Packet.readInt(in);
            PacketBuffer out = new PacketBuffer();
            int replyType = answer(type, in, out);
            out.prependAll(Packet.writeInt(out.size()));
            out.prependAll(Packet.encodeByte(replyType));
            conn.send(out.toByteArray());
        } catch (RuntimeException e) {
            // A request that does not decode, or a type this server does not answer.
            System.err.println("order server: " + e);
            conn.close();
        }
    }

    /**
     * Reads one request body and writes its reply body; returns the reply type.
     */
    synchronized int answer(int type, PacketBuffer in, PacketBuffer out) {
        long now = System.currentTimeMillis() + clockOffset;
        refresh(now);
        switch (type) {
            case 47:
                addOrder(in, out, now);
                return 2;
            case 46:
                simulate(in, out, now);
                return 39;
            case 44:
                status(rides.get(Packet.readLong(in)), out, now);
                return 45;
            case 3:
                setState(rides.get(Packet.readLong(in)), Packet.readIdRef(in).id, out, now);
                return 4;
            case 5: {
                Ride ride = rides.get(Packet.readLong(in));
                boolean open = ride != null && !ride.order.isFinished();
                out.appendAll(Packet.writeShort(open ? 1 : 2));
                out.appendAll(Packet.writeOrder(open ? ride.order : new Order()));
                return 6;
            }
            case 20: {
                String login = Packet.readString(in);
                List<Order> open = new ArrayList<>();
                for (Ride ride : rides.values())
                    if (ride.order.login.equals(login) && !ride.order.isFinished())
                        open.add(ride.order);
                out.appendAll(Packet.writeShort(1));
                writeOrders(open, out);
                return 21;
            }
            case 25: {
                String login = Packet.readString(in);
                Date start = Packet.readDate(in), end = Packet.readDate(in);
                List<Order> history = new ArrayList<>();
                for (Ride ride : rides.values())
                    if (ride.order.login.equals(login) && within(ride.order.pickupDate, start, end))
                        history.add(ride.order);
                writeOrders(history, out);
                return 26;
            }
            case 22:
                bills(Packet.readString(in), Packet.readDate(in), Packet.readDate(in), out);
                return 23;
            case 35: {
                Discount discount = DISCOUNTS.get(Packet.readString(in).trim().toUpperCase(Locale.ROOT));
                out.appendAll(Packet.writeShort(discount != null ? 1 : 0));
                out.appendAll(Packet.writeDiscount(discount != null ? discount : new Discount()));
                out.appendAll(Packet.writeString(discount != null ? discount.name : "unknown key"));
                return 36;
            }
            case 11:
                out.appendAll(Packet.writeShort(taxis.size()));
                for (Taxi taxi : taxis) {
                    double[] at = position(taxi, now);
                    out.appendAll(Packet.writeShort(taxi.info.id));
                    out.appendAll(Packet.writeDouble(at[0]));
                    out.appendAll(Packet.writeDouble(at[1]));
                    out.appendAll(Packet.encodeByte(taxi.ride == null ? 0 : 1));
                }
                return 12;
            case 14:
                lastOrder(Packet.readOrder(in), out, now);
                return 15;
            default:
                throw new IllegalArgumentException("no answer for packet type " + type);
        }
    }

    private void addOrder(PacketBuffer in, PacketBuffer out, long now) {
        Order order = Packet.readOrder(in);
        Packet.readString(in);
        int orderType = Packet.readUnsignedShort(in);
        int taxiId = Packet.readUnsignedShort(in);
        double agreedPrice = Packet.readDouble(in);
        Packet.readByte(in);
        Discount discount = Packet.readDiscount(in);
        int code;
        Ride ride = null;
        // Order type 3 with a taxi id asks for that taxi.
        boolean fixedTaxi = orderType == 3 && taxiId != 0;
        Taxi wanted = fixedTaxi ? taxi(taxiId) : null;
        if (order.pickupDate.getTime() < now - 5 * 60_000) {
            code = 5;
        } else if (duplicate(order)) {
            code = 8;
        } else if (fixedTaxi && (wanted == null || wanted.ride != null)) {
            code = 9;
        } else {
            order.id = nextId++;
            ride = new Ride(order);
            ride.type = orderType;
            ride.agreedPrice = agreedPrice;
            ride.price = agreedPrice > 0 ? agreedPrice : price(order, discount);
            rides.put(order.id, ride);
            if (order.pickupDate.getTime() > now + LEAD_MS) {
                order.state = new IdRef(1);
            } else {
                Taxi taxi = wanted != null ? wanted : nearestFree(order.fromLatitude, order.fromLongitude);
                if (taxi != null)
                    assign(ride, taxi, now);
                else
                    order.state = new IdRef(2);
            }
            code = order.state.id == 2 ? 3 : 1;
        }
        String[] texts = {"", "accepted", "failed", "waiting for a free taxi", "", "pickup date in the past",
                "", "", "order already exists", "selected taxi not available"};
        out.appendAll(Packet.writeShort(code));
        out.appendAll(Packet.writeLong(ride != null ? order.id : 0));
        out.appendAll(Packet.writeString(texts[code]));
    }

    private void simulate(PacketBuffer in, PacketBuffer out, long now) {
        Order order = Packet.readOrder(in);
        int orderType = Packet.readUnsignedShort(in);
        int taxiId = Packet.readUnsignedShort(in);
        Discount discount = Packet.readDiscount(in);
        boolean fixedTaxi = orderType == 3 && taxiId != 0;
        Taxi taxi = fixedTaxi ? taxi(taxiId) : nearestFree(order.fromLatitude, order.fromLongitude);
        int status = fixedTaxi && (taxi == null || taxi.ride != null) ? 5 : taxi == null ? 3 : 1;
        long arrival = now + ACCEPT_MS + (taxi == null ? 0 : drive(taxi.info.latitude, taxi.info.longitude,
                order.fromLatitude, order.fromLongitude));
        out.appendAll(Packet.writeShort(status));
        // Without a free taxi the arrival time is unknown (0).
        out.appendAll(Packet.writeDate(new Date(taxi == null ? 0 : Math.max(arrival, order.pickupDate.getTime()))));
        out.appendAll(Packet.writeInt((int) (travel(order) / 1000)));
        out.appendAll(Packet.writeDouble(price(order, discount)));
        // The price holds for one rate; the upper end of its range is a fifth above.
        out.appendAll(Packet.writeDouble(1.0));
        out.appendAll(Packet.writeDouble(1.2));
        TaxiInfo info = taxi != null ? taxi.info : new TaxiInfo();
        out.appendAll(Packet.writeShort(info.id));
        out.appendAll(Packet.writeString(info.name));
        out.appendAll(Packet.writeString(info.carName));
        out.appendAll(Packet.writeString(info.phone));
        out.appendAll(Packet.writeDouble(info.latitude));
        out.appendAll(Packet.writeDouble(info.longitude));
        out.appendAll(Packet.writeShort(taxi == null || taxi.ride == null ? 0 : 1));
    }

    private void status(Ride ride, PacketBuffer out, long now) {
        TaxiInfo taxi = new TaxiInfo();
        List<double[]> route = new ArrayList<>();
        Date arrival = ride != null ? ride.order.pickupDate : new Date(now);
        double kmLeft = 0;
        if (ride != null && ride.taxi != null) {
            double[] at = position(ride.taxi, now);
            taxi = copy(ride.taxi.info);
            taxi.latitude = at[0];
            taxi.longitude = at[1];
            taxi.status = ride.order.isFinished() ? 0 : 1;
            arrival = new Date(ride.assignedAt + ACCEPT_MS + ride.toPickupMs);
            route.add(at);
            Order o = ride.order;
            if (o.state.id == 3 || o.state.id == 4)
                route.add(new double[] {o.fromLatitude, o.fromLongitude});
            else if (o.state.id == 14 && hasDestination(o))
                route.add(new double[] {o.toLatitude, o.toLongitude});
            for (int i = 1; i < route.size(); i++)
                kmLeft += km(route.get(i - 1)[0], route.get(i - 1)[1], route.get(i)[0], route.get(i)[1]);
        }
        out.appendAll(Packet.writeShort(ride != null ? 1 : 2));
        out.appendAll(Packet.writeIdRef(ride != null ? ride.order.state : new IdRef()));
        out.appendAll(Packet.writeTaxiInfo(taxi));
        out.appendAll(Packet.writeDouble(kmLeft));
        out.appendAll(Packet.writeDate(arrival));
        out.appendAll(Packet.writeShort(0));
        out.appendAll(Packet.writeShort(route.size()));
        for (double[] point : route) {
            out.appendAll(Packet.writeDouble(point[0]));
            out.appendAll(Packet.writeDouble(point[1]));
        }
        out.appendAll(Packet.writeDate(ride != null ? ride.order.pickupDate : new Date(now)));
    }

    /**
     * 9: the customer resigns, before getting into the car. 13: too long waiting for a free taxi.
     */
    private void setState(Ride ride, int state, PacketBuffer out, long now) {
        boolean done = false;
        if (ride != null && !ride.order.isFinished()) {
            int current = ride.order.state.id;
            if (state == 9 && current != 14 || state == 13 && current == 2) {
                ride.order.state = new IdRef(state);
                if (ride.taxi != null) {
                    double[] at = position(ride.taxi, now);
                    ride.taxi.info.latitude = at[0];
                    ride.taxi.info.longitude = at[1];
                    ride.taxi.ride = null;
                }
                done = true;
            }
        }
        out.appendAll(Packet.writeShort(done ? 1 : 0));
    }

    private void bills(String account, Date start, Date end, PacketBuffer out) {
        List<String> found = new ArrayList<>();
        for (Bill bill : bills)
            if (bill.account.equals(account) && within(bill.date, start, end))
                found.add(String.format(Locale.ROOT, "{\"id\":%d,\"number\":\"%s\",\"date\":%d,\"amount\":%.2f,\"currency\":\"%s\",\"corporateId\":%d}",
                        bill.id, number(bill), bill.date.getTime(), bill.amount, CURRENCY, bill.order.corporateId));
        out.appendAll(Packet.writeString(getBillHost()));
        out.appendAll(Packet.writeShort(found.size()));
        for (String bill : found)
            out.appendAll(Packet.writeString(bill));
    }

    /**
     * The newest order of the same login placed in the last ten minutes: 1 when it is taken, 2 when
     * it waits for a taxi, with its id; 0 when there is none.
     */
    private void lastOrder(Order order, PacketBuffer out, long now) {
        Ride last = newest(order.login);
        if (last != null && last.order.createdDate.getTime() <= now - 10 * 60_000)
            last = null;
        out.appendAll(Packet.writeShort(last == null ? 0 : last.order.state.id == 2 ? 2 : 1));
        out.appendAll(Packet.writeLong(last == null ? 0 : last.order.id));
    }

    /**
     * The newest order of a login, or null.
     */
    public synchronized Ride newest(String login) {
        Ride last = null;
        for (Ride ride : rides.values())
            if (ride.order.login.equals(login))
                last = ride;
        return last;
    }

    /**
     * Moves every open order along: taxis for waiting and due scheduled orders, then accepted (3),
     * taxi on its way (4), customer in the car (14) and closed (6), which frees the taxi and bills
     * the ride.
     */
    private void refresh(long now) {
        for (Ride ride : rides.values()) {
            Order order = ride.order;
            if (order.isFinished())
                continue;
            if (ride.taxi == null) {
                if (order.state.id == 1 && now < order.pickupDate.getTime() - LEAD_MS)
                    continue;
                Taxi taxi = nearestFree(order.fromLatitude, order.fromLongitude);
                if (taxi == null) {
                    order.state = new IdRef(2);
                    continue;
                }
                assign(ride, taxi, now);
            }
            long t = now - ride.assignedAt;
            int state = t < ACCEPT_MS ? 3 : t < ACCEPT_MS + ride.toPickupMs ? 4
                    : t < ACCEPT_MS + ride.toPickupMs + ride.travelMs ? 14 : 6;
            if (state != order.state.id)
                order.state = new IdRef(state);
            if (state == 6)
                close(ride, now);
        }
    }

    private void assign(Ride ride, Taxi taxi, long now) {
        taxi.ride = ride;
        ride.taxi = taxi;
        ride.assignedAt = now;
        ride.startLatitude = taxi.info.latitude;
        ride.startLongitude = taxi.info.longitude;
        ride.toPickupMs = drive(taxi.info.latitude, taxi.info.longitude, ride.order.fromLatitude, ride.order.fromLongitude);
        ride.travelMs = travel(ride.order);
        ride.order.state = new IdRef(3);
    }

    private void close(Ride ride, long now) {
        Order order = ride.order;
        ride.taxi.info.latitude = hasDestination(order) ? order.toLatitude : order.fromLatitude;
        ride.taxi.info.longitude = hasDestination(order) ? order.toLongitude : order.fromLongitude;
        ride.taxi.ride = null;
        Bill bill = new Bill();
        bill.id = bills.size() + 1;
        bill.account = order.login;
        bill.date = new Date(now);
        bill.amount = ride.price;
        bill.order = order;
        bills.add(bill);
        if (!order.cardNumber.isEmpty() && cardRideClosed != null)
            cardRideClosed.accept(order, ride.price);
    }

    private double[] position(Taxi taxi, long now) {
        Ride ride = taxi.ride;
        if (ride == null)
            return new double[] {taxi.info.latitude, taxi.info.longitude};
        Order o = ride.order;
        long t = now - ride.assignedAt - ACCEPT_MS;
        if (t <= 0)
            return new double[] {ride.startLatitude, ride.startLongitude};
        if (t < ride.toPickupMs)
            return between(ride.startLatitude, ride.startLongitude, o.fromLatitude, o.fromLongitude, (double) t / ride.toPickupMs);
        if (!hasDestination(o))
            return new double[] {o.fromLatitude, o.fromLongitude};
        return between(o.fromLatitude, o.fromLongitude, o.toLatitude, o.toLongitude,
                Math.min(1.0, (double) (t - ride.toPickupMs) / ride.travelMs));
    }

    private Taxi nearestFree(double lat, double lon) {
        Taxi nearest = null;
        for (Taxi taxi : taxis)
            if (taxi.ride == null && (nearest == null
                    || km(lat, lon, taxi.info.latitude, taxi.info.longitude) < km(lat, lon, nearest.info.latitude, nearest.info.longitude)))
                nearest = taxi;
        return nearest;
    }

    private Taxi taxi(int id) {
        for (Taxi taxi : taxis)
            if (taxi.info.id == id)
                return taxi;
        return null;
    }

    private boolean duplicate(Order order) {
        for (Ride ride : rides.values()) {
            Order o = ride.order;
            if (!o.isFinished() && o.login.equals(order.login) && o.fromLatitude == order.fromLatitude
                    && o.fromLongitude == order.fromLongitude && o.pickupDate.equals(order.pickupDate))
                return true;
        }
        return false;
    }

    /**
     * Base fare plus a rate per km, less a known discount's percent; 0 without a destination.
     */
    private static double price(Order order, Discount discount) {
        if (!hasDestination(order))
            return 0;
        double price = BASE_FARE + PRICE_PER_KM * km(order.fromLatitude, order.fromLongitude, order.toLatitude, order.toLongitude);
        for (Discount known : DISCOUNTS.values())
            if (known.code == discount.code && known.name.equals(discount.name))
                price *= (100 - known.value) / 100;
        return Math.round(price * 100) / 100.0;
    }

    private static long travel(Order order) {
        return hasDestination(order) ? drive(order.fromLatitude, order.fromLongitude, order.toLatitude, order.toLongitude) : UNKNOWN_RIDE_MS;
    }

    private static long drive(double lat1, double lon1, double lat2, double lon2) {
        return (long) (km(lat1, lon1, lat2, lon2) / KM_PER_HOUR * 3_600_000);
    }

    private static boolean hasDestination(Order order) {
        return order.toLatitude != 0 || order.toLongitude != 0;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] between(double lat1, double lon1, double lat2, double lon2, double part) {
        return new double[] {lat1 + (lat2 - lat1) * part, lon1 + (lon2 - lon1) * part};
    }

    private static boolean within(Date date, Date start, Date end) {
        return !date.before(start) && !date.after(end);
    }

    private static void writeOrders(List<Order> orders, PacketBuffer out) {
        out.appendAll(Packet.writeShort(orders.size()));
        for (Order order : orders)
            out.appendAll(Packet.writeOrder(order));
    }

    private static Discount record(String name, int code, double value) {
        Discount record = new Discount();
        record.name = name;
        record.code = code;
        record.value = value;
        return record;
    }

    private static TaxiInfo copy(TaxiInfo info) {
        TaxiInfo copy = new TaxiInfo();
        copy.id = info.id;
        copy.name = info.name;
        copy.carName = info.carName;
        copy.phone = info.phone;
        copy.comment = info.comment;
        return copy;
    }

    private static String number(Bill bill) {
        return "B/" + new SimpleDateFormat("yyyy", Locale.ROOT).format(bill.date) + "/" + bill.id;
    }

    /**
     * l names the corporate, which is this server's; b is the bill id.
     */
    // A bill is named by its corporate (l) and its id (b).
    private synchronized Bill findBill(String query) {
        List<String> parts = java.util.Arrays.asList(query == null ? new String[0] : query.split("&"));
        for (Bill bill : bills)
            if (parts.contains("b=" + bill.id) && parts.contains("l=" + bill.order.corporateId))
                return bill;
        return null;
    }

    private void serveBill(HttpExchange exchange) throws IOException {
        Bill bill = findBill(exchange.getRequestURI().getQuery());
        byte[] body = bill == null ? "no such bill".getBytes(StandardCharsets.UTF_8) : pdf(bill);
        exchange.getResponseHeaders().set("Content-Type", bill == null ? "text/plain" : "application/pdf");
        exchange.sendResponseHeaders(bill == null ? 404 : 200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * A one-page PDF listing the bill, in Helvetica.
     */
    private static byte[] pdf(Bill bill) {
        Order o = bill.order;
        String[] lines = {"Bill " + number(bill),
                "Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(bill.date),
                "Order " + o.id + ": " + o.fromAddress + " " + o.fromCity + " - " + o.toAddress + " " + o.toCity,
                String.format(Locale.ROOT, "Amount: %.2f %s", bill.amount, CURRENCY)};
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
        for (String line : lines)
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
