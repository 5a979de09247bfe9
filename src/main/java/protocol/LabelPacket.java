/*
 * Encodes the type-35 message as a single string: a two-byte length followed by the label's
 * encoded bytes.
 */
package protocol;

public class LabelPacket extends Packet {
    
    public String label="";

    public LabelPacket()
    {
        type=35;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll (writeString (label));
        return out;
    }

}
