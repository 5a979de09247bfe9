package app.auth;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {
    Task<String> getToken();

    /**
     * Declares no methods; addListener only registers an instance.
     */
    interface Listener {
    }

    void addListener(Listener listener);

    String getId();
}
