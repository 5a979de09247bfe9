/*
 * Checks GoogleSignInCache reading an account from the "com.google.android.gms.signin" shared
 * preferences. The "defaultGoogleSignInAccount" entry holds a key, and the account JSON is stored
 * under "googleSignInAccount:" followed by that key. loadSignInAccount returns null when nothing
 * is stored and when the stored JSON does not parse.
 */
package signin.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInCacheTest {

    @Test
    public void loadsTheAccountStoredUnderItsKeysOrNull() {
        Context context = RuntimeEnvironment.getApplication();
        GoogleSignInCache cache = GoogleSignInCache.getInstance(context);
        assertNull(cache.loadSignInAccount());

        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        // commit() writes synchronously, so the cache's next read sees the entries; "{broken" is
        // JSON that does not parse.
        prefs.edit().putString("defaultGoogleSignInAccount", "k1").putString("googleSignInAccount:k1", "{broken").commit();
        assertNull(cache.loadSignInAccount());

        // Replacing only the account entry under the same key k1 is enough for the load to
        // succeed.
        prefs.edit().putString("googleSignInAccount:k1", "{\"email\":\"rider@example.com\"}").commit();
        assertEquals("rider@example.com", cache.loadSignInAccount().getEmail());
    }
}
