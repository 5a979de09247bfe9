package app.net;

/**
 * Where a corporate's order server is: a ws:// or wss:// URL, or else a plain address, and a port.
 */
public class CorporateAddress {

    private final String wsUrl;
    private final String httpUrl;
    private final int port;

    public CorporateAddress(String wsUrl, String httpUrl, int port) {
        this.wsUrl = wsUrl;
        this.httpUrl = httpUrl;
        this.port = port;
    }

    public String getServerUrl() {
        return wsUrl.isEmpty() ? httpUrl : wsUrl;
    }
}
