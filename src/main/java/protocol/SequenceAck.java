package protocol;

public class SequenceAck extends Packet {
    
    public int sequence=0;
    public long stamp=0;

    public SequenceAck()
    {
        type=15;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Two-byte sequence, eight-byte stamp.
        sequence=readUnsignedShort (in);
        stamp=readLong (in);
    }

}
