package app.auth;

import u1.i_2;

public interface TokenProvider {
    i_2<String> getToken();

    /**
     * Declares no methods; addListener only registers an instance.
     */
    interface Listener {
    }

    void addListener(Listener listener);

    String getId();
}
