/*
 * Parcelable route with a creation time, origin and destination places, a note and a status.
 * Fields are written and read in the same order, and the two places are nested parcelables
 * restored with Place's class loader.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Route implements Parcelable {

  public long createdAt;
  public Place origin, destination;
  public String note;
  public String status;

  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel output, int flags) {
    output.writeLong(createdAt);
    output.writeParcelable(origin, flags);
    output.writeParcelable(destination, flags);
    output.writeString(note);
    output.writeString(status);
  }

  /**
   * Leaves both places and both strings null.
   */
  public Route() { }

  public Route(Parcel input) {
    this.createdAt = input.readLong();
    // Origin must be read before destination to match the write order.
    this.origin = input.readParcelable(Place.class.getClassLoader());
    this.destination = input.readParcelable(Place.class.getClassLoader());
    this.note = input.readString();
    this.status = input.readString();
  }

  public static final Creator<Route> CREATOR = new Creator<Route>() {
    @Override
    public Route createFromParcel(Parcel input) {
      return new Route(input);
    }

    @Override
    public Route[] newArray(int size) {
      return new Route[size];
    }
  };
}
