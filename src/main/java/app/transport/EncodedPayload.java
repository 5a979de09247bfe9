/*
 * Pairs event bytes with the encoding they are in, and compares payloads by content, so two
 * payloads with equal arrays and encodings count as equal.
 */
package app.transport;

import com.google.android.datatransport.Encoding;

import java.util.Arrays;

/**
 * Event bytes together with the encoding they are in.
 */
public final class EncodedPayload {
    private final Encoding encoding;
    private final byte[] bytes;

    public EncodedPayload(Encoding encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncodedPayload)) {
            return false;
        }
        EncodedPayload that = (EncodedPayload) o;
        // Arrays.equals compares the byte contents, not the array references.
        return encoding.equals(that.encoding) && Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        // Multiplication binds before XOR, so the encoding's scaled hash is mixed with the bytes'
        // content hash, in step with equals.
        return encoding.hashCode() * 1000003 ^ Arrays.hashCode(bytes);
    }
}
