/*
 * Encodes the type-20 request as one length-prefixed string holding the name.
 */
package protocol;

public class NameRequest extends Packet {

    public String name="";

    public NameRequest()
    {
        type=20;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll (writeString (name));
        return out;
    }

}
