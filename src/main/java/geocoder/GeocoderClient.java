package geocoder;

import java.util.ArrayList;
import java.util.List;

import app.model.Place;
import geocoding.HereApiConnection;

/**
 * Reverse geocoding of a point through HERE. A failed request gives an empty list, never null.
 */
public class GeocoderClient {

    private final int resultLimit;

    /**
     * @param resultLimit the most places given back; 0 or less keeps them all
     */
    public GeocoderClient(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    public List<Place> reverseGeocode(double latitude, double longitude) {
        return limit(new HereApiConnection().reverseGeocode(latitude, longitude), resultLimit);
    }

    static ArrayList<Place> limit(List<Place> places, int resultLimit) {
        ArrayList<Place> result = new ArrayList<>();
        if (places != null) {
            result.addAll(resultLimit > 0 && places.size() > resultLimit ? places.subList(0, resultLimit) : places);
        }
        return result;
    }
}
