/*
 * Mutable holder for one pickup point of a zone: a title, the city, street and building number of
 * its address, and its coordinates. Each value is set through its own setter after construction,
 * and each getter returns the field as it was last set.
 */
package zones;

/**
 * A named pickup point of a zone, with its street address.
 */
public class Stop {
    /**
     * The text fields start as empty strings, so a getter returns "" rather than null until a
     * setter passes something else; latitude and longitude start at 0.0.
     */
    private String title = "";
    private String city = "";
    private String street = "";
    private String number = "";
    private double latitude;
    private double longitude;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
