// Starts every stand-in server of this machine (the app's API and the corporates' order server),
// for the tests and for the start command, and stops them.
package standin;

public class StandIns {
    public static final int API_PORT = 8080;
    public static final int ORDER_PORT = 8090;
    public static final int BILL_PORT = 8091;

    public ApiServer api;
    public OrderServer orders;

    public static StandIns start() throws Exception {
        StandIns standIns = new StandIns();
        standIns.orders = OrderServer.start(ORDER_PORT, BILL_PORT, 54.352, 18.6466);
        standIns.api = new ApiServer(API_PORT, standIns.orders.getUrl());
        standIns.api.start();
        return standIns;
    }

    public void stop() throws Exception {
        api.stop();
        orders.shutdown();
    }
}
