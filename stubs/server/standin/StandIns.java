// Starts every stand-in server of this machine (the app's API, the corporates' order server and
// the geocoder), for the tests and for the start command, and stops them.
package standin;

public class StandIns {
    public static final int API_PORT = 8080;
    public static final int ORDER_PORT = 8090;
    public static final int BILL_PORT = 8091;
    public static final int GEOCODER_PORT = 8092;

    public ApiServer api;
    public OrderServer orders;
    public GeocoderServer geocoder;

    public static StandIns start() throws Exception {
        StandIns standIns = new StandIns();
        standIns.orders = OrderServer.start(ORDER_PORT, BILL_PORT, 54.352, 18.6466);
        standIns.api = new ApiServer(API_PORT, standIns.orders.getUrl());
        GeocoderServer.trustCertificate();
        standIns.geocoder = new GeocoderServer(GEOCODER_PORT);
        standIns.geocoder.start();
        standIns.api.settings.put("here_places_url_android", standIns.geocoder.getUrl());
        standIns.api.settings.put("here_reverse_geocoder_url_android", standIns.geocoder.getUrl());
        standIns.api.start();
        return standIns;
    }

    public void stop() throws Exception {
        api.stop();
        orders.shutdown();
        geocoder.stop();
    }
}
