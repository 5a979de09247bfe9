/*
 * Writes an object header and three kinds of field with ParcelWriter, then reads the raw Parcel
 * back int by int to check the byte layout. The header is an int with 0xFFFF in the high half and
 * 20293 in the low half, followed by a size int. A field header packs the id in the low 16 bits
 * and the length in the high 16 bits. When the high half is 0xFFFF, the length comes in the next
 * int instead.
 */
package parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import app.model.LongPair;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

    @Test
    public void headerAndFieldsReadBackFromTheParcel() {
        Parcel parcel = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, 42);
        ParcelWriter.writeString(parcel, 3, "taxi", false);
        ParcelWriter.writeString(parcel, 4, null, false);
        ParcelWriter.writeParcelableList(parcel, 5, Arrays.asList(new LongPair(7, 12), null), false);
        ParcelWriter.finishObjectHeader(parcel, start);

        parcel.setDataPosition(0);
        // The first header int: 0xFFFF0000 | 20293.
        assertEquals(0xFFFF0000 | 20293, parcel.readInt());
        // The size written by finishObjectHeader counts the bytes after the two header ints, hence
        // dataSize() - 8.
        assertEquals(parcel.dataSize() - 8, parcel.readInt());
        // An int field uses the short form: length 4 and id 2 give 4 << 16 | 2 = 262146, with the
        // value in the next int.
        assertEquals(4 << 16 | 2, parcel.readInt());
        assertEquals(42, parcel.readInt());
        // A string field uses the long form: 0xFFFF in the high half with id 3, then its byte
        // length as a separate int.
        assertEquals(0xFFFF0000 | 3, parcel.readInt());
        int stringSize = parcel.readInt();
        int stringStart = parcel.dataPosition();
        assertEquals("taxi", parcel.readString());
        // The stored length must equal exactly the bytes that readString consumes.
        assertEquals(stringSize, parcel.dataPosition() - stringStart);
        // The null string written with false produced no bytes, so the next int is already the
        // header of field 5.
        assertEquals(0xFFFF0000 | 5, parcel.readInt());
        // Skips the list field's byte length.
        parcel.readInt();
        // Element count, which includes the null element.
        assertEquals(2, parcel.readInt());
        // Each non-null element is preceded by its size: 16 bytes for LongPair(7, 12), that is two
        // longs.
        assertEquals(16, parcel.readInt());
        assertEquals(7, parcel.readLong());
        assertEquals(12, parcel.readLong());
        // A null element is written as a single 0 int.
        assertEquals(0, parcel.readInt());
        // The position equals dataSize, so nothing was written past the last field.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }
}
