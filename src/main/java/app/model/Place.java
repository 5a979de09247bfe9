/*
 * Builds one parcelable place model from several search, geocoding, stop and details result types.
 * Each constructor copies its source's fields and stores a source code: 0 for Coordinates, 1 for
 * SearchItem, 2 for HereApiConnection.Result, 3 for GeocodeItem, 5 for Stop, and 6 for Details and
 * PlaceResult. The three search and geocoding constructors then strip postcodes from name and
 * split a trailing number off the address. toString builds the display text that equals and
 * hashCode compare.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.geo.Coordinates;
import search.SearchResponse;
import geocoding.HereApiConnection;
import places.Details;
import places.PlaceResult;
import places.PlaceType;
import geocoder.GeocodeResponse;
import zones.Stop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Place implements Parcelable {

  public String name = "";
  public String address = "";
  public String city = "";
  public String region = "";
  public String countryCode = "";
  public String venue = "";
  public double latitude = 0., longitude = 0.;
  public int type = 0;
  public int source = 0;
  public boolean isPoi = false;

  /**
   * Maps the literal text "null" to empty; text must not be null, since compareTo is called on it.
   */
  private String cleanNull(String text) {
    return text.compareTo("null") == 0 ? "" : text;
  }

  private void applyDetails(Details details) {
    latitude = details.getLatitude();
    longitude = details.getLongitude();
    String houseNumber = cleanNull(details.getHouseNumber());
    address = cleanNull(details.getStreet());
    // A house number goes before the street: "12" and "Main St" give "12 Main St".
    if (!houseNumber.isEmpty()) address = houseNumber + " " + address;
    name = cleanNull(details.getName());
    city = cleanNull(details.getCity());
    source = 6;
    isPoi = (details.getType() == PlaceType.POI);
  }

  private String removePostcode(String postcode) {
    // remove 99-999 style strings
    if (postcode == null) return "";
    // Removes every two-digit, dash, three-digit run, then trims: "Centrum 12-345" gives
    // "Centrum".
    return postcode.replaceAll("\\d{2}-\\d{3}", "").trim();
  }

  private void splitHouseNumber() {
    // Runs only when address has text and city is empty, so a city set by the constructor is kept.
    if(!TextUtils.isEmpty(address) && TextUtils.isEmpty(city)) {
      // The lazy first group takes the shortest prefix before a trailing digit-led token: "Main
      // Street 12a" gives address "Main Street" and city "12a". An address not ending in such a
      // token is left unchanged.
      Pattern pattern = Pattern.compile("(.+?)\\s?([\\d]+[\\S]*)[\\s]*$");
      Matcher matcher = pattern.matcher(address);
      if(matcher.find()) {
        if(!TextUtils.isEmpty(matcher.group(1)) && !TextUtils.isEmpty(matcher.group(2))) {
          address = matcher.group(1).trim();
          city = matcher.group(2).trim();
        }
      }
    }
  }

  private void cleanPostcode() {
    name = removePostcode(name);
  }

  public boolean hasContactInfo() {
    // True when city or venue has text, or when the place is a POI.
    return !(TextUtils.isEmpty(city) && TextUtils.isEmpty(venue)) || isPoi;
  }

  public boolean hasLocation() {
    // A coordinate of exactly 0 counts as unset, as does an empty address.
    return !address.isEmpty() && latitude != 0 && longitude != 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Place) {
      Place place = (Place) o;
      return this.toString().compareTo(place.toString()) == 0;
    } else {
      return super.equals(o);
    }
  }

  // Equal places hash alike, as equals compares the display string.
  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  public Coordinates toLatLng() {
    return new Coordinates(latitude, longitude);
  }

  public String getShortName() {
    if(address.isEmpty())
      return name;

    String result = address;
    if (!city.isEmpty()) result += " " + city;
    return result;
  }

  @Override
  public String toString() {
    if(address.isEmpty())
      return name;

    // E.g. address "Main Street", city "12a" and name "Centrum" give "Main Street 12a, Centrum";
    // an empty address returns only the name.
    String result = address;
    if (!city.isEmpty()) result += " " + city;
    if (!name.isEmpty()) result += ", " + name;
    return result;
  }

  public Place() { }

  public Place(Stop item) {
    this.latitude = item.getLatitude();
    this.longitude = item.getLongitude();
    // Street goes to address, city to name and number to city; no postcode removal or number
    // splitting runs.
    this.address = item.getStreet();
    this.name = item.getCity();
    this.city = item.getNumber();
    this.source = 5;
  }

  public Place(SearchResponse.SearchItem item) {
    this.latitude = item.latitude;
    this.longitude = item.longitude;
    this.address = item.address;
    this.city = item.city;
    // An empty name falls back to fallbackName before the type checks, which may copy it into
    // address.
    this.name = item.name.isEmpty() ? item.fallbackName : item.name;
    this.region = item.region;

    if (item.type.equals("venue")) {
      // Venue results get the venue as a prefix, e.g. "Hall, Main Street 1"; county and locality
      // results use the name as the address.
      this.address = item.venue + ", " + item.address;
      this.venue = item.venue;
    } else if (item.type.equals("county") || item.type.equals("locality")) {
      this.address = this.name;
    }
    this.source = 1;

    cleanPostcode();
    splitHouseNumber();
  }

  public Place(HereApiConnection.Result item) {
    this.latitude = item.latitude;
    this.longitude = item.longitude;
    this.address = item.street;
    this.city = item.houseNumber;
    this.name = item.district;
    this.region = item.label;
    this.venue = item.title;

    // With no street but a house number, the number moves into address and city is cleared, so
    // splitHouseNumber then runs on it.
    if (TextUtils.isEmpty(this.address) && !TextUtils.isEmpty(this.city)) {
      this.address = this.city;
      this.city = "";
    }

    this.source = 2;

    cleanPostcode();
    splitHouseNumber();
  }

  public Place(GeocodeResponse.GeocodeItem item) {
    this.latitude = item.latitude;
    this.longitude = item.longitude;
    this.address = item.address;
    this.city = item.city;
    this.name = item.name;
    this.region = item.region;

    if (TextUtils.isEmpty(this.address) && !TextUtils.isEmpty(this.city)) {
      this.address = this.city;
      this.city = "";
    }

    this.source = 3;

    cleanPostcode();
    splitHouseNumber();
  }

  public Place(Coordinates item) {
    // Only coordinates are set; address stays empty, so hasLocation is false and toString gives
    // the empty name.
    this.latitude = item.latitude;
    this.longitude = item.longitude;
    this.source = 0;
  }

  public Place(Details details) {
    applyDetails(details);
  }

  public Place(PlaceResult item) {
    applyDetails(item.getDetails());
    // applyDetails runs first, then region and country code come from the result's info.
    region = item.getInfo().getRegion();
    countryCode = item.getInfo().getCountryCode();
  }

  public Place(Parcel input) {
    name = input.readString();
    address = input.readString();
    city = input.readString();
    region = input.readString();
    countryCode = input.readString();
    venue = input.readString();
    latitude = input.readDouble();
    longitude = input.readDouble();
    type = input.readInt();
    source = input.readInt();
    isPoi = input.readInt() != 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel output, int flags) {
    output.writeString(name);
    output.writeString(address);
    output.writeString(city);
    output.writeString(region);
    output.writeString(countryCode);
    output.writeString(venue);
    output.writeDouble(latitude);
    output.writeDouble(longitude);
    output.writeInt(type);
    output.writeInt(source);
    output.writeInt(isPoi ? 1 : 0);
  }

  public static final Creator<Place> CREATOR = new Creator<Place>() {
    @Override
    public Place createFromParcel(Parcel input) {
      return new Place(input);
    }

    @Override
    public Place[] newArray(int size) {
      return new Place[size];
    }
  };
}
