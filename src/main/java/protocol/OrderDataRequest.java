package protocol;

public class OrderDataRequest extends Packet {
    
    public long timestamp=0;

    public OrderDataRequest()
    {
        type=5;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        // Eight bytes, big-endian.
        out.appendAll(writeLong(timestamp));
        return out;
    }

}
