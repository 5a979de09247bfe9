/*
 * Checks that ResourceIds.iconResId resolves in the app's resource table to an entry of type
 * drawable that can be loaded.
 */
package res.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void iconResIdNamesADrawableInTheResourceTable() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("drawable", resources.getResourceTypeName(ResourceIds.iconResId));
        // A null theme loads the drawable without any theme attributes.
        assertNotNull(resources.getDrawable(ResourceIds.iconResId, null));
    }
}
