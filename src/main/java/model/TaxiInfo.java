package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A taxi with its driver as the order server describes it: id, driver name, car, phone, position,
 * status and comment. It travels between screens as a Parcelable.
 */
public class TaxiInfo implements Parcelable {
    public int id = 0;
    public String name = "";
    public String carName = "";
    public String phone = "";
    public double latitude = 0.0;
    public double longitude = 0.0;
    public int status = 0;
    public String comment = "";

    public TaxiInfo() {
    }

    public TaxiInfo(Parcel input) {
        id = input.readInt();
        name = input.readString();
        carName = input.readString();
        phone = input.readString();
        latitude = input.readDouble();
        longitude = input.readDouble();
        status = input.readInt();
        comment = input.readString();
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        // Same order as the Parcel constructor reads.
        output.writeInt(id);
        output.writeString(name);
        output.writeString(carName);
        output.writeString(phone);
        output.writeDouble(latitude);
        output.writeDouble(longitude);
        output.writeInt(status);
        output.writeString(comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TaxiInfo> CREATOR = new Creator<TaxiInfo>() {
        @Override
        public TaxiInfo createFromParcel(Parcel input) {
            return new TaxiInfo(input);
        }

        @Override
        public TaxiInfo[] newArray(int size) {
            return new TaxiInfo[size];
        }
    };
}
