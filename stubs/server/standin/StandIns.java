// Starts every stand-in server of this machine (the app's API, the two corporates' order servers,
// the geocoder and the card gateway), for the tests and for the start command, and stops them.
package standin;

public class StandIns {
    public static final int API_PORT = 8080;
    public static final int ORDER_PORT = 8090;
    public static final int BILL_PORT = 8091;
    public static final int GEOCODER_PORT = 8092;
    public static final int CARD_PORT = 8094;
    public static final int SECOND_ORDER_PORT = 8095;
    public static final int SECOND_BILL_PORT = 8096;

    public ApiServer api;
    /** The order servers of corporate 1 (Gdańsk) and corporate 2 (Sopot). */
    public OrderServer orders, secondOrders;
    public GeocoderServer geocoder;
    public CardGateway cards;

    public static StandIns start() throws Exception {
        StandIns standIns = new StandIns();
        standIns.orders = OrderServer.start(ORDER_PORT, BILL_PORT, 54.352, 18.6466);
        standIns.secondOrders = OrderServer.start(SECOND_ORDER_PORT, SECOND_BILL_PORT, 54.4418, 18.5601);
        standIns.cards = new CardGateway(CARD_PORT);
        standIns.cards.start();
        standIns.api = new ApiServer(API_PORT, standIns.cards, standIns.orders.getUrl(), standIns.secondOrders.getUrl());
        GeocoderServer.trustCertificate();
        standIns.geocoder = new GeocoderServer(GEOCODER_PORT);
        standIns.geocoder.start();
        standIns.api.settings.put("here_places_url_android", standIns.geocoder.getUrl());
        standIns.api.settings.put("here_reverse_geocoder_url_android", standIns.geocoder.getUrl());
        standIns.api.start();
        // The companies report each ride paid by card to the app's backend.
        for (OrderServer server : new OrderServer[] {standIns.orders, standIns.secondOrders}) {
            server.cardRideClosed = (order, price) -> standIns.api.addPayment(order.login, order.cardNumber, price, order.fromAddress, order.fromHouseNumber, order.fromCity);
        }
        return standIns;
    }

    public void stop() throws Exception {
        api.stop();
        orders.shutdown();
        secondOrders.shutdown();
        geocoder.stop();
        cards.stop();
    }
}
