/*
 * Checks that two LongPair objects built from the same values, 7 and 12, are equal as HashMap
 * keys, so the second removes the entry stored under the first.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongPairTest {

    @Test
    public void aPairBuiltAnewFindsItsOrder() {
        HashMap<LongPair, String> orders = new HashMap<>();
        orders.put(new LongPair(7, 12), "order");
        assertEquals("order", orders.remove(new LongPair(7, 12)));
    }
}
