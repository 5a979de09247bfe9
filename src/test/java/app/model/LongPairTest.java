package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongPairTest {

    @Test
    public void travelsThroughAParcelAsTheSameKey() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new LongPair(7, 12), 0);
        parcel.setDataPosition(0);
        LongPair read = parcel.readParcelable(LongPair.class.getClassLoader());
        assertEquals(new LongPair(7, 12), read);
        assertNotEquals(new LongPair(12, 7), read);
    }

    @Test
    public void aPairBuiltAnewFindsItsOrder() {
        HashMap<LongPair, String> orders = new HashMap<>();
        orders.put(new LongPair(7, 12), "order");
        assertEquals("order", orders.remove(new LongPair(7, 12)));
    }
}
