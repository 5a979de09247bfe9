package app.transport;

import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

public abstract class PayloadEncoder {
    private PayloadEncoder() {
    }

    /**
     * Built once when the class loads and shared by every encode call.
     */
    private static final Gson encoder = new GsonBuilder().setFieldNamingStrategy(EncoderConfig.CONFIG).create();

    public static byte[] encode(Object obj) {
        return encoder.toJson(obj).getBytes(StandardCharsets.UTF_8);
    }

    public abstract ClientMetrics getEncoding();
}
