package tls;

/**
 * Application protocols offered over TLS; toString() gives the ALPN id.
 */
public enum Protocol {
    HTTP_1_1("http/1.1"),
    HTTP_2("h2");

    private final String protocol;

    Protocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return protocol;
    }
}
