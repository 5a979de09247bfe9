/*
 * Encodes the type-5 request as the order id alone, in eight big-endian bytes.
 */
package protocol;

public class OrderDataRequest extends Packet {
    
    public long orderId=0;

    public OrderDataRequest()
    {
        type=5;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll(writeLong(orderId));
        return out;
    }

}
