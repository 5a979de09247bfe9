package places;

/**
 * A place found by a search: its details and the region it lies in.
 */
public class PlaceResult {
    private Details details = new Details();
    private Info info = new Info();

    public Details getDetails() {
        return details;
    }

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private String region = "", countryCode = "";

        public String getRegion() {
            return region;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
