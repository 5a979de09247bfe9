/*
 * Parcelable pair of longs with value equality, usable as a hash key and passed between Android
 * components through a Parcel. writeToParcel and the Parcel constructor must keep
 * first-then-second order, and CREATOR rebuilds instances through that constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LongPair implements Parcelable {

  public long first, second;

  public LongPair(long first, long second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object other) {
    boolean result = false;
    if (other instanceof LongPair) {
      LongPair that = (LongPair) other;
      result = (this.first == that.first && this.second == that.second);
    } else {
      // A non-LongPair falls back to identity equality.
      result = super.equals(other);
    }
    return result;
  }

  // Equal pairs hash alike, so a pair built anew finds its entry in a hash map.
  @Override
  public int hashCode() {
    // E.g. the pair (1, 2) hashes to 31 * 1 + 2 = 33.
    return 31 * Long.hashCode(first) + Long.hashCode(second);
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel output, int flags) {
    output.writeLong(this.first);
    output.writeLong(this.second);
  }

  /**
   * Leaves both values at 0.
   */
  public LongPair() { }

  public LongPair(Parcel input) {
    // Reads in the order writeToParcel wrote; swapping these lines would exchange the two values.
    this.first = input.readLong();
    this.second = input.readLong();
  }

  public static final Creator<LongPair> CREATOR = new Creator<LongPair>() {
    @Override
    public LongPair createFromParcel(Parcel input) {
      return new LongPair(input);
    }

    @Override
    public LongPair[] newArray(int size) {
      return new LongPair[size];
    }
  };
}
