/*
 * Decodes the type-28 reply as a two-byte id, a full taxi record including its comment, and one
 * scaled offset value, consumed in that order.
 */
package protocol;

import model.OffsetValue;
import model.TaxiInfo;

public class ExtendedReply extends Packet {

    public int id=0;
    public TaxiInfo extended=new TaxiInfo();
    public OffsetValue offset=new OffsetValue();

    public ExtendedReply()
    {
        type=28;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        id=readUnsignedShort (in);
        extended=readTaxiInfo (in);
        offset=readOffset (in);
    }

}
