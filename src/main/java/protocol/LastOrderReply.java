/*
 * Decodes the type-15 reply into a status and an order id. At least ten bytes are needed, or
 * TruncatedDataException is thrown.
 */
package protocol;

public class LastOrderReply extends Packet {
    
    public int status=0;
    public long orderId=0;

    public LastOrderReply()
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
