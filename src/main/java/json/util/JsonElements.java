/*
 * Reads and writes Gson JsonElement trees over streaming readers and writers, turning stream-level
 * exceptions into Gson's unchecked ones. parse tells an empty input, which yields JsonNull, apart
 * from input that ends too soon, which is a syntax error. asWriter lets writer-based output target
 * any Appendable.
 */
package json.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

public final class JsonElements {

    public static JsonElement parse(JsonReader reader) {
        // Stays true only until peek returns, so an EOF raised later by read, after a token was
        // seen, is reported as malformed input rather than as an empty document.
        boolean empty = true;
        try {
            // an EOFException from peek() means the document is empty
            reader.peek();
            empty = false;
            return TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            if (empty) {
                return JsonNull.INSTANCE;
            }
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    public static void write(JsonElement element, JsonWriter jsonWriter) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(jsonWriter, element);
    }

    /**
     * An existing Writer is returned unchanged, so closing the result closes it; any other
     * Appendable gets a wrapper whose flush and close do nothing.
     */
    public static Writer asWriter(Appendable appendable) {
        return appendable instanceof Writer
                ? (Writer) appendable
                : new AppendableWriter(appendable);
    }

    private static final class AppendableWriter extends Writer {
        /**
         * One sequence object is reused for every array write; each call repoints it at the
         * caller's array, and it keeps that reference after the call returns.
         */
        private final CharArraySequence buffer = new CharArraySequence();
        private final Appendable target;

        AppendableWriter(Appendable target) {
            this.target = target;
        }

        @Override public void write(char[] chars, int off, int len) throws IOException {
            buffer.chars = chars;
            // append takes start and end positions rather than a length, hence off + len.
            target.append(buffer, off, off + len);
        }

        @Override public void write(int c) throws IOException {
            // The int is narrowed to char, keeping only its low 16 bits.
            target.append((char) c);
        }

        @Override public void flush() {}
        @Override public void close() {}

        static class CharArraySequence implements CharSequence {
            char[] chars;

            @Override
            public char charAt(int index) {
                return chars[index];
            }

            @Override
            public int length() {
                // Reports the whole backing array rather than the slice being written; the start
                // and end passed to append are what bound the copy.
                return chars.length;
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return new String(chars, start, end - start);
            }
        }
    }
}
