package app.order;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.net.CorporateAddress;
import app.net.OrderServerClient;

@RunWith(RobolectricTestRunner.class)
public class OrderRunnablesTest {
    /**
     * Neither listener callback is expected in this test, so both do nothing.
     */
    private final OrderServerClient.Listener listener = new OrderServerClient.Listener() {
        public void onActualizationRequired() { }
        public void onNoActualizationRequired() { }
    };
    private Object reply;

    @Test
    public void noServerGivesErrorCodeTwo() {
        // Port 1 on the local host is given as the order server address, and run() is called on
        // the test thread. The assertion follows at once, so error code 2 must reach onError
        // before run() returns.
        new GetOrdersRunnable("500100200", listener, new CorporateAddress("ws://127.0.0.1:1", "", 0)) {
            @Override public void onError(int code) { reply = code; }
        }.run();
        assertEquals(2, reply);
    }
}
