package protocol;

public class TimestampReply extends Packet {
    public long timestamp=0;

    public TimestampReply() {
        type=44;
    }

    @Override
    public PacketBuffer encode() {
        PacketBuffer out=new PacketBuffer();
        // Eight bytes, big-endian, like TimestampRequest.
        out.appendAll(writeLong(timestamp));
        return out;
    }
}
