package geocoder;

import java.util.List;

import app.model.Place;
import geocoding.HereApiConnection;

/**
 * Address search (autocomplete) through HERE around a point. It always gives an ArrayList, empty
 * when the request fails.
 */
public class GeocoderApi {

    private final int searchLimit;

    /**
     * @param searchLimit the most places given back; 0 or less keeps them all
     */
    public GeocoderApi(int searchLimit) {
        this.searchLimit = searchLimit;
    }

    public List<Place> search(String text, double latitude, double longitude) {
        return GeocoderClient.limit(new HereApiConnection().getAutocomplete(text, latitude, longitude), searchLimit);
    }
}
