package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.AppConfig;
import app.net.CorporateAddress;
import app.net.NewOrderCallbacks;
import model.Bill;
import model.IdRef;
import model.ItemEntry;
import model.Order;
import protocol.EntryReply;
import protocol.FullSyncReply;
import protocol.IntPacket;
import protocol.ItemListReply;
import protocol.ProfileBatchReply;
import protocol.ProfileResponse;
import protocol.ReservedPacket;
import protocol.SequenceAck;
import protocol.StatusReply;
import standin.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class OrderRunnablesTest {
    private static final double LAT = 52.2297, LON = 21.0122;
    private static final long DAY = 24 * 3600_000L;

    private final NewOrderCallbacks.Listener listener = new NewOrderCallbacks.Listener() {
        public void onActualizationRequired() { }
        public void onNoActualizationRequired() { }
    };
    private OrderServer server;
    private CorporateAddress address;
    private Object reply;

    @Before
    public void startServer() throws Exception {
        server = OrderServer.start(0, 0, LAT, LON);
        address = new CorporateAddress(server.getUrl(), "", 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private Order order(String login, double toLatitude) {
        Order order = new Order();
        order.login = login;
        order.corporateId = 7;
        order.fromAddress = "Marszałkowska 10";
        order.fromLatitude = LAT + 0.01;
        order.fromLongitude = LON;
        order.toLatitude = toLatitude;
        order.toLongitude = LON + 0.02;
        return order;
    }

    private StatusReply add(Order order) {
        new AddOrderRunnable(order, "device", true, "", listener, address, "") {
            @Override public void onSuccess(StatusReply r) { reply = r; }
        }.run();
        return (StatusReply) reply;
    }

    private ReservedPacket simulate(Order order) {
        new SimulateRunnable(order, listener, address, "") {
            @Override public void onSuccess(ReservedPacket r) { reply = r; }
            @Override public void onError(int code) { throw new AssertionError("simulation failed with error " + code); }
        }.run();
        return (ReservedPacket) reply;
    }

    @Test
    public void sentOrderGetsATaxiAndIsAmongTheOpenOrders() {
        Order sent = order("500100200", LAT + 0.03);
        StatusReply added = add(sent);
        assertEquals(1, added.statusCode);

        new OrderStatusTask(added.timestamp, listener, address) {
            @Override public void onSuccess(FullSyncReply r) { reply = r; }
        }.run();
        FullSyncReply status = (FullSyncReply) reply;
        assertEquals(1, status.id);
        assertEquals(3, status.ref.id);
        assertFalse(status.extended.name.isEmpty());
        assertEquals(sent.pickupDate, status.end);

        new GetOrdersRunnable("500100200", listener, address) {
            @Override public void onSuccess(ProfileBatchReply r) { reply = r; }
        }.run();
        Order open = ((ProfileBatchReply) reply).profiles.get(0);
        assertEquals(added.timestamp, open.id);
        assertEquals("Marszałkowska 10", open.fromAddress);
        assertEquals(7, open.corporateId);
    }

    @Test
    public void priceAndTravelTimeGrowWithTheDistance() {
        ReservedPacket near = simulate(order("500100200", LAT + 0.02));
        ReservedPacket far = simulate(order("500100200", LAT + 0.08));
        assertEquals(1, near.status);
        assertTrue(near.price > 0 && far.price > near.price);
        assertTrue(far.travelTime > near.travelTime);
        assertTrue(near.arrivalTime.after(new Date()));
    }

    @Test
    public void cancelEndsTheOrderOnlyOnce() {
        long id = add(order("500100200", LAT + 0.03)).timestamp;
        for (int expected : new int[] {1, 0}) {
            new SetOrderStateTask(id, new IdRef(9), listener, address) {
                @Override public void onSuccess(IntPacket r) { reply = r; }
            }.run();
            assertEquals(expected, ((IntPacket) reply).value);
        }
        new GetOrderDataRunnable(id, listener, address) {
            @Override public void onSuccess(ProfileResponse r) { reply = r; }
        }.run();
        assertEquals(2, ((ProfileResponse) reply).id);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historyAndBillsInADateRange() throws Exception {
        long id = add(order("500300400", LAT + 0.03)).timestamp;
        server.passTime(3 * 3600_000L);
        AppConfig config = new AppConfig();
        config.serverUrl = server.getUrl();
        ArrayList<AppConfig> configs = new ArrayList<>(Collections.singletonList(config));
        Date now = new Date();

        new OrderQueryTask(configs, "500300400", new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), listener) {
            @Override public void onSuccess(ArrayList<Order> r) { reply = r; }
        }.run();
        assertEquals(id, ((ArrayList<Order>) reply).get(0).id);
        new OrderQueryTask(configs, "500300400", new Date(now.getTime() - 3 * DAY), new Date(now.getTime() - 2 * DAY), listener) {
            @Override public void onSuccess(ArrayList<Order> r) { reply = r; }
        }.run();
        assertTrue(((ArrayList<Order>) reply).isEmpty());

        new BaseBillsTask(configs, "500300400", new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), listener) {
            @Override public void onSuccess(ArrayList<Bill> r) { reply = r; }
        }.run();
        Bill bill = ((ArrayList<Bill>) reply).get(0);
        assertTrue(bill.amount > 0);
        HttpURLConnection pdf = (HttpURLConnection) new URL("http://" + bill.host + "/bill?l=7&b=" + bill.id).openConnection();
        assertEquals("application/pdf", pdf.getContentType());
        try (InputStream in = pdf.getInputStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), "ISO-8859-1"));
        }
    }

    @Test
    public void knownAndUnknownDiscountKeys() {
        new CheckDiscountKeyRunnable("welcome10", listener, address) {
            @Override public void onSuccess(EntryReply r) { reply = r; }
        }.run();
        assertEquals(1, ((EntryReply) reply).code);
        assertEquals(10.0, ((EntryReply) reply).entry.getAmount(), 0.001);
        new CheckDiscountKeyRunnable("NOSUCHKEY", listener, address) {
            @Override public void onSuccess(EntryReply r) { reply = r; }
        }.run();
        assertEquals(0, ((EntryReply) reply).code);
        assertFalse(((EntryReply) reply).entry.isSet());
    }

    @Test
    public void taxisAreNearTheCorporate() {
        new GetTaxiPositionListRunnable(listener, address) {
            @Override public void onSuccess(ItemListReply r) { reply = r; }
        }.run();
        ArrayList<ItemEntry> taxis = ((ItemListReply) reply).items;
        assertFalse(taxis.isEmpty());
        for (ItemEntry taxi : taxis)
            assertTrue(Math.abs(taxi.latitude - LAT) < 0.05 && Math.abs(taxi.longitude - LON) < 0.05);
    }

    @Test
    public void lastOrderOfTheSameLogin() {
        long id = add(order("500500600", LAT + 0.03)).timestamp;
        new GetLastOrderRunnable(order("500500600", LAT + 0.03), listener, address) {
            @Override public void onSuccess(SequenceAck r) { reply = r; }
        }.run();
        assertEquals(1, ((SequenceAck) reply).sequence);
        assertEquals(id, ((SequenceAck) reply).stamp);
        new GetLastOrderRunnable(order("500999999", LAT + 0.03), listener, address) {
            @Override public void onSuccess(SequenceAck r) { reply = r; }
        }.run();
        assertEquals(0, ((SequenceAck) reply).sequence);
    }

    @Test
    public void noServerGivesErrorCodeTwo() {
        new GetOrdersRunnable("500100200", listener, new CorporateAddress("ws://127.0.0.1:1", "", 0)) {
            @Override public void onError(int code) { reply = code; }
        }.run();
        assertEquals(2, reply);
    }
}
