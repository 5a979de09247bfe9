/*
 * Parcelable order record carrying time, route, seat count, price, state and driver details.
 * writeToParcel and the Parcel constructor mirror each other field by field, so any new field must
 * be added at the same position in both.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {

  public long orderTime;
  public Route route;
  public int seats;
  public double price;

  public int state;

  public String driverName;

  public String driverPhone;

  public String vehicle;

  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel output, int flags) {
    output.writeLong(orderTime);
    // The nested Route is written with its class name and read back using Route's class loader.
    output.writeParcelable(route, flags);
    output.writeInt(seats);
    output.writeDouble(price);
    output.writeInt(state);
    output.writeString(driverName);
    output.writeString(driverPhone);
    output.writeString(vehicle);
  }

  /**
   * Fields stay at Java defaults: zeros, a null route and null strings.
   */
  public Order() { }

  public Order(Parcel input) {
    this.orderTime = input.readLong();
    this.route = input.readParcelable(Route.class.getClassLoader());
    this.seats = input.readInt();
    this.price = input.readDouble();
    this.state = input.readInt();
    this.driverName = input.readString();
    this.driverPhone = input.readString();
    this.vehicle = input.readString();
  }

  public static final Creator<Order> CREATOR = new Creator<Order>() {
    @Override
    public Order createFromParcel(Parcel input) {
      return new Order(input);
    }

    @Override
    public Order[] newArray(int size) {
      return new Order[size];
    }
  };
}
