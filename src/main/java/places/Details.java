package places;

/**
 * The details of one place: where it is, its address and what it is.
 */
public class Details {
    private double latitude, longitude;
    private String houseNumber = "", street = "", name = "", city = "";
    private PlaceType type = PlaceType.ADDRESS;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public PlaceType getType() {
        return type;
    }
}
