package parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes {@link Parcelable} objects to {@link Parcel}s
 */
public class ParcelWriter {

    /**
     * Begins the header of an object
     * 
     * @param dest
     *            parcel to be written to
     * @return object start position
     */
    public static int beginObjectHeader(android.os.Parcel dest) {
        // Objects use the fixed tag 20293 and always take the variable-size header form.
        return beginVariableHeader(dest, 20293);
    }

    /**
     * Finishes writing the object
     * 
     * @param dest
     *            parcel to be written to
     * @param start
     *            object start position
     */
    public static void finishObjectHeader(android.os.Parcel dest, int start) {
        finishVariableHeader(dest, start);
    }

    /**
     * Writes primitive boolean value to parcel
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     */
    public static void writeBoolean(android.os.Parcel dest, int tag, boolean value) {
        // Fixed-size values pack their size into the header's upper 16 bits: tag 3 with 4 bytes
        // gives 0x00040003.
        writeHeader(dest, tag, 4);
        dest.writeInt(value ? 1 : 0);
    }

    /**
     * Write a Bundle
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the object to be written
     * @param value
     *            Bundle to be written
     * @param writeEvenNull
     *            even if the object is null, header should be written
     */
    public static void writeBundle(android.os.Parcel dest, int tag, android.os.Bundle value, boolean writeEvenNull) {
        // A null value writes nothing, or with writeEvenNull a header of size 0, so a reader sees
        // the tag with empty data.
        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }
        int start = beginVariableHeader(dest, tag);
        dest.writeBundle(value);
        finishVariableHeader(dest, start);
    }

    /**
     * Writes primitive float value to parcel
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     */
    public static void writeFloat(android.os.Parcel dest, int tag, float value) {
        writeHeader(dest, tag, 4);
        dest.writeFloat(value);
    }

    /**
     * Writes {@link IBinder} to parcel
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     * @param writeEvenNull
     *            even if the object is null, header should be written
     */
    public static void writeStrongBinder(android.os.Parcel dest, int tag, android.os.IBinder value,
            boolean writeEvenNull) {
        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }
        int start = beginVariableHeader(dest, tag);
        dest.writeStrongBinder(value);
        finishVariableHeader(dest, start);
    }

    /**
     * Writes primitive int value to parcel
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     */
    public static void writeInt(android.os.Parcel dest, int tag, int value) {
        writeHeader(dest, tag, 4);
        dest.writeInt(value);
    }

    /**
     * Writes int array to parcel
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     * @param writeEvenNull
     *            even if the object is null, header should be written
     */
    public static void writeIntArray(android.os.Parcel dest, int tag, int[] value, boolean writeEvenNull) {
        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }
        int start = beginVariableHeader(dest, tag);
        dest.writeIntArray(value);
        finishVariableHeader(dest, start);
    }

    /**
     * Writes long value to parcel
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     */
    public static void writeLong(android.os.Parcel dest, int tag, long value) {
        writeHeader(dest, tag, 8);
        dest.writeLong(value);
    }

    /**
     * Writes {@link Parcelable} entity to {@link Parcel}
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the parcelable object
     * @param value
     *            parcelable object to be written
     * @param parcelableFlags
     *            flags, 0 or as given in {@link Parcelable#writeToParcel(Parcel, int)}
     * @param writeEvenNull
     *            if value is null, header should be written
     */
    public static void writeParcelable(android.os.Parcel dest, int tag, android.os.Parcelable value,
            int parcelableFlags, boolean writeEvenNull) {

        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }
        int start = beginVariableHeader(dest, tag);
        value.writeToParcel(dest, parcelableFlags);
        finishVariableHeader(dest, start);
    }

    /**
     * Writes a string to {@link Parcel} object
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     * @param writeEvenNull
     *            if value is null, header should be written
     */
    public static void writeString(android.os.Parcel dest, int tag, java.lang.String value, boolean writeEvenNull) {
        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }
        int start = beginVariableHeader(dest, tag);
        dest.writeString(value);
        finishVariableHeader(dest, start);
    }

    /**
     * Writes list of strings to a {@link Parcel} object
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the value
     * @param value
     *            value to be written
     * @param writeEvenNull
     *            if value is null, header should be written
     */
    public static void writeStringList(android.os.Parcel dest, int tag, java.util.List<String> value,
            boolean writeEvenNull) {

        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }

        int start = beginVariableHeader(dest, tag);
        dest.writeStringList(value);
        finishVariableHeader(dest, start);
    }

    /**
     * Writes an array of Parcelable objects, each prefixed with its size
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the parcelable objects
     * @param value
     *            objects to be written
     * @param parcelableFlags
     *            parcelable flags to be transmitted to children
     * @param writeEvenNull
     *            true if header should be written even if array is null
     */
    public static <T extends android.os.Parcelable> void writeParcelableArray(android.os.Parcel dest, int tag,
            T[] value, int parcelableFlags, boolean writeEvenNull) {

        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }

        T parcelable;
        int start = beginVariableHeader(dest, tag);
        int count = value.length;
        dest.writeInt(count);
        for (int position = 0; position < count; position++) {
            parcelable = value[position];
            if (parcelable == null) {
                // A null element is a lone 0 int; present elements start with 1 and then their
                // byte length.
                dest.writeInt(0);
            }
            else {
                writeNestedParcelable(dest, parcelable, parcelableFlags);
            }
        }
        finishVariableHeader(dest, start);
    }

    /**
     * Writes a list of Parcelable objects, each prefixed with its size
     * 
     * @param dest
     *            parcel to be written to
     * @param tag
     *            tag to be associated with the parcelable objects
     * @param value
     *            objects to be written
     * @param writeEvenNull
     *            true if header should be written even if list is null
     */
    public static <T extends android.os.Parcelable> void writeParcelableList(android.os.Parcel dest, int tag,
            java.util.List<T> value, boolean writeEvenNull) {
        if (value == null) {
            if (writeEvenNull) {
                writeHeader(dest, tag, 0);
            }
            return;
        }
        T parcelable;
        int start = beginVariableHeader(dest, tag);

        int count = value.size();
        dest.writeInt(count);
        for (int position = 0; position < count; position++) {
            parcelable = value.get(position);
            if (parcelable == null) {
                dest.writeInt(0);
            }
            else {
                // List elements always get flags 0, unlike writeParcelableArray which passes the
                // caller's flags.
                writeNestedParcelable(dest, parcelable, 0);
            }

        }
        finishVariableHeader(dest, start);
    }

    /**
     * Writes a header whose size is filled in later by {@link #finishVariableHeader(Parcel, int)}.
     * 
     * @return position right after the header
     */
    private static int beginVariableHeader(android.os.Parcel dest, int tag) {
        // The upper 16 bits all set mark that the real size follows in the next int; tag must fit
        // in the low 16 bits or it corrupts the marker.
        dest.writeInt(0xFFFF0000 | tag);
        // Placeholder size, overwritten by finishVariableHeader once the payload length is known.
        dest.writeInt(0);
        return dest.dataPosition();
    }

    /**
     * Ends {@link #beginVariableHeader(Parcel, int)} by writing the size of the data written since start
     * 
     * @param start
     *            position returned by {@link #beginVariableHeader(Parcel, int)}
     */
    private static void finishVariableHeader(android.os.Parcel dest, int start) {
        int end = dest.dataPosition();
        // Start minus 4 is the placeholder int written just before start; the position is restored
        // so writing continues after the payload.
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    private static void writeHeader(android.os.Parcel dest, int tag, int size) {
        // Size must be below 65536 and tag fit in 16 bits, or the two fields overlap.
        dest.writeInt(size << 16 | tag);
    }

    private static void writeNestedParcelable(android.os.Parcel dest, android.os.Parcelable parcelable, int flags) {
        int before = dest.dataPosition();
        // The 1 marks a present element; its slot is then reused for the length, e.g. a 12-byte
        // payload leaves 12 there.
        dest.writeInt(1);
        int start = dest.dataPosition();
        parcelable.writeToParcel(dest, flags);
        int end = dest.dataPosition();
        // Jumping back to before replaces the 1 with the payload length, so the written marker is
        // never read as 1.
        dest.setDataPosition(before);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }
}
