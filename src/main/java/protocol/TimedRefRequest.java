package protocol;

import model.IdRef;

public class TimedRefRequest extends Packet {

    public long timestamp=0;
    public IdRef ref=new IdRef();

    public TimedRefRequest()
    {
        type=3;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll(writeLong(timestamp));
        // Eight-byte timestamp, then a two-byte reference id.
        out.appendAll(writeIdRef(ref));
        return out;
    }

}
