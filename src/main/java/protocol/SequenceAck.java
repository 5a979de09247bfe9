package protocol;

public class SequenceAck extends Packet {
    
    public int status=0;
    public long orderId=0;

    public SequenceAck()
    {
        type=15;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Two-byte status, eight-byte order id.
        status=readUnsignedShort (in);
        orderId=readLong (in);
    }

}
