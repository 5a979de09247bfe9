/*
 * Decodes the type-4 message, whose body is one unsigned two-byte value from 0 to 65535.
 */
package protocol;

public class IntPacket extends Packet {

    public int value=0;

    public IntPacket()
    {
        type=4;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        value=readUnsignedShort (in);
    }



}
