package search;

/**
 * An answer of a place search; each item is one place.
 */
public class SearchResponse {

    public static class SearchItem {
        public double latitude, longitude;
        public String address = "";
        public String city = "";
        public String name = "";
        public String fallbackName = "";
        public String region = "";
        /**
         * The kind of place: "venue", "street", "locality", "county" ...
         */
        public String type = "";
        public String venue = "";
    }
}
