/*
 * Checks a JSON helper built on Gson's streaming reader and writer. Parsing and writing back gives
 * the compact input text unchanged, an empty document parses to the JsonNull singleton, and a
 * document cut off inside an object throws JsonSyntaxException.
 */
package json.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.StringReader;
import org.junit.Test;

public class JsonElementsTest {

    /**
     * Wraps the text in a JsonReader over a StringReader, so each test can pass a plain string.
     */
    private static JsonElement parse(String json) {
        return JsonElements.parse(new JsonReader(new StringReader(json)));
    }

    @Test
    public void parsesAndWritesBackADocument() throws Exception {
        String json = "{\"order\":[12,\"Main St\",true,null]}";
        StringBuilder out = new StringBuilder();
        // asWriter turns the StringBuilder into a Writer, so the JsonWriter's output lands in out;
        // a default JsonWriter adds no whitespace, which lets the result match the compact input
        // exactly.
        JsonElements.write(parse(json), new JsonWriter(JsonElements.asWriter(out)));
        assertEquals(json, out.toString());
    }

    @Test
    public void emptyDocumentIsJsonNullButATruncatedOneIsASyntaxError() {
        // assertSame demands the shared JsonNull.INSTANCE itself, not just an equal value.
        assertSame(JsonNull.INSTANCE, parse(""));
        assertThrows(JsonSyntaxException.class, () -> parse("{\"order\":"));
    }
}
