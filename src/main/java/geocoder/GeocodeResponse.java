package geocoder;

/**
 * An answer of a geocoder; each item is one place.
 */
public class GeocodeResponse {

    public static class GeocodeItem {
        public double latitude, longitude;
        public String address = "";
        public String city = "";
        public String name = "";
        public String region = "";
    }
}
