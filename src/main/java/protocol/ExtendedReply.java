package protocol;

import model.ExtendedInfo;
import model.OffsetValue;

public class ExtendedReply extends Packet {

    public int id=0;
    public ExtendedInfo extended=new ExtendedInfo();
    public OffsetValue offset=new OffsetValue();

    public ExtendedReply()
    {
        type=28;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        id=readUnsignedShort (in);
        extended=readExtendedInfo (in);
        // Offset is one fixed-point double.
        offset=readOffset (in);
    }

}
