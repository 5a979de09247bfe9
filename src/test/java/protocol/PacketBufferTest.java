/*
 * Checks PacketBuffer's order and consumption. prependAll puts a buffer's bytes in front and
 * appendAll puts them behind. takeByte removes bytes from the front as unsigned values and returns
 * -1 once the buffer is empty, and byteAt past the end reads 0.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketBufferTest {

    @Test
    public void prependKeepsOrderAndTakeEmptiesTheBuffer() {
        PacketBuffer body = new PacketBuffer(new byte[] {3, (byte) 0xFF});
        PacketBuffer head = new PacketBuffer(new byte[] {1, 2});
        // Prepending {1, 2} to {3, 0xFF} gives {1, 2, 3, 0xFF}, and the append then adds 4.
        body.prependAll(head);
        body.appendAll(new PacketBuffer(new byte[] {4}));
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xFF, 4}, body.toByteArray());

        assertEquals(1, body.takeByte());
        body.takeByte();
        body.takeByte();
        // The byte 0xFF comes back as 255, not -1, so -1 can mean the buffer is empty.
        assertEquals(255, body.takeByte());
        assertEquals(4, body.takeByte());
        assertEquals(-1, body.takeByte());
        // Index 7 lies past the data, and reading it gives 0 instead of throwing.
        assertEquals(0, body.byteAt(7));
    }
}
