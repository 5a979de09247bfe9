package model;

import java.util.Date;

import app.model.Place;

/**
 * One order as the screens build it and as it travels in the order protocol
 * (Packet.readOrder/writeOrder). Strings start empty: the packet cannot carry null.
 */
public class Order {
    public long id = 0;
    public IdRef state = new IdRef();
    public String login = "";
    public long corporateId = 0;

    public String fromAddress = "";
    public String fromCity = "";
    public String fromHouseNumber = "";
    public double fromLatitude = 0.0;
    public double fromLongitude = 0.0;

    public String toAddress = "";
    public String toCity = "";
    public String toHouseNumber = "";
    public double toLatitude = 0.0;
    public double toLongitude = 0.0;

    // One shared Date marks an order for now; a scheduled order gets its own pickup Date.
    public Date createdDate = new Date();
    public Date pickupDate = createdDate;

    // Option ids, each followed by a space.
    public String preferences = "";
    public String comment = "";
    public String voucherNumber = "";
    public String cardNumber = "";
    public String cashlessId = "";
    public int cashlessType = 0;
    public int cashlessSubtype = 0;
    // The record's last text slot, which no screen fills.
    public String extra = "";

    /**
     * Closed (6), cancelled (7, 8), resigned (9), deleted (10) or without a taxi (13).
     */
    public boolean isFinished() {
        return state.id == 6 || isCancelled();
    }

    public boolean isCancelled() {
        return (state.id >= 7 && state.id <= 10) || state.id == 13;
    }

    /**
     * The pickup as a Place, which keeps the house number in city and the locality in name.
     */
    public Place getFromPlace() {
        return place(fromAddress, fromHouseNumber, fromCity, fromLatitude, fromLongitude);
    }

    public Place getToPlace() {
        return place(toAddress, toHouseNumber, toCity, toLatitude, toLongitude);
    }

    private static Place place(String address, String houseNumber, String locality, double latitude, double longitude) {
        Place place = new Place();
        place.address = address;
        place.city = houseNumber;
        place.name = locality;
        place.latitude = latitude;
        place.longitude = longitude;
        return place;
    }
}
