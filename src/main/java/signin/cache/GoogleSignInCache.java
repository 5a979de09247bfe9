/*
 * Reads a cached Google sign-in account from a private shared-preferences file through one lazily
 * created, process-wide instance. getInstance builds that instance under a static lock, and
 * readString serialises preference reads under a per-instance lock. loadSignInAccount does two
 * reads: first the default account key, then the stored account record under a key derived from
 * it.
 */
package signin.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class GoogleSignInCache {
    @GuardedBy("instanceLock")
    private static GoogleSignInCache instance = null;
    private static final Lock instanceLock = new ReentrantLock();
    private final Lock prefsLock = new ReentrantLock();
    @GuardedBy("prefsLock")
    private final SharedPreferences prefs;

    GoogleSignInCache(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Uses the application context so the singleton does not keep a short-lived context such as an
     * Activity alive; later calls ignore their context argument.
     */
    public static GoogleSignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new GoogleSignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Builds "prefix:suffix", so ("googleSignInAccount", "abc") gives "googleSignInAccount:abc";
     * the builder capacity is sized to exactly that length.
     */
    private static final String makeKey(String prefix, String suffix) {
        return new StringBuilder((prefix.length() + 1) + String.valueOf(suffix).length()).append(prefix).append(":").append(suffix).toString();
    }

    /**
     * Returns null when no default key is stored, when it is empty, when no record exists under
     * the derived key, or when the record throws JSONException.
     */
    public GoogleSignInAccount loadSignInAccount() {
        GoogleSignInAccount googleSignInAccount = null;
        String accountKey = readString("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(accountKey)) {
            String accountJson = readString(makeKey("googleSignInAccount", accountKey));
            if (accountJson != null) {
                try {
                    googleSignInAccount = GoogleSignInAccount.m(accountJson);
                } catch (JSONException e) {
                }
            }
        }
        return googleSignInAccount;
    }

    protected final String readString(String key) {
        this.prefsLock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }
}
