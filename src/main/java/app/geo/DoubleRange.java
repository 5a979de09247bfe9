package app.geo;

/**
 * A point given by latitude and longitude.
 */
public class DoubleRange {
    public double latitude;
    public double longitude;

    public DoubleRange(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
