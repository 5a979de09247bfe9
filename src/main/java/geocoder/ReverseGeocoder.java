package geocoder;

import java.util.List;

import app.model.Place;

/**
 * Reverse geocoding for the map. Never returns null.
 */
public class ReverseGeocoder {

    /**
     * @param type the corporate's reverse_geocoder_type_android; HERE is the only provider the
     *             app has, so it answers every type
     */
    public ReverseGeocoder(int type) {
    }

    public List<Place> getAddresses(double latitude, double longitude) {
        return new GeocoderClient(0).reverseGeocode(latitude, longitude);
    }
}
