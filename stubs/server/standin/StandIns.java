// Starts every stand-in server of this machine (the app's API, the corporates' order server, the
// geocoder and the card gateway), for the tests and for the start command, and stops them.
package standin;

public class StandIns {
    public static final int API_PORT = 8080;
    public static final int ORDER_PORT = 8090;
    public static final int BILL_PORT = 8091;
    public static final int GEOCODER_PORT = 8092;
    public static final int CARD_PORT = 8094;

    public ApiServer api;
    public OrderServer orders;
    public GeocoderServer geocoder;
    public CardGateway cards;

    public static StandIns start() throws Exception {
        StandIns standIns = new StandIns();
        standIns.orders = OrderServer.start(ORDER_PORT, BILL_PORT, 54.352, 18.6466);
        standIns.cards = new CardGateway(CARD_PORT);
        standIns.cards.start();
        standIns.api = new ApiServer(API_PORT, standIns.orders.getUrl(), standIns.cards);
        GeocoderServer.trustCertificate();
        standIns.geocoder = new GeocoderServer(GEOCODER_PORT);
        standIns.geocoder.start();
        standIns.api.settings.put("here_places_url_android", standIns.geocoder.getUrl());
        standIns.api.settings.put("here_reverse_geocoder_url_android", standIns.geocoder.getUrl());
        standIns.api.start();
        // The company reports each ride paid by card to the app's backend.
        standIns.orders.cardRideClosed = (order, price) -> standIns.api.addPayment(order.login, order.cardNumber, price, order.fromAddress, order.fromCity);
        return standIns;
    }

    public void stop() throws Exception {
        api.stop();
        orders.shutdown();
        geocoder.stop();
        cards.stop();
    }
}
