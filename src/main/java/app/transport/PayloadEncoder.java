package app.transport;

public abstract class PayloadEncoder {
    private PayloadEncoder() {
    }

    /**
     * Built once when the class loads and shared by every encode call.
     */
    private static final d2.h_2 encoder = d2.h_2.a().d(EncoderConfig.CONFIG).c();

    public static byte[] encode(Object obj) {
        return encoder.c(obj);
    }

    public abstract k0.a_2 getEncoding();
}
