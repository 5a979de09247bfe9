/*
 * Encodes the type-44 request, whose body is only the order id.
 */
package protocol;

public class OrderStatusRequest extends Packet {
    public long orderId=0;

    public OrderStatusRequest() {
        type=44;
    }

    @Override
    public PacketBuffer encode() {
        PacketBuffer out=new PacketBuffer();
        // Eight bytes, big-endian, like OrderDataRequest.
        out.appendAll(writeLong(orderId));
        return out;
    }
}
