/*
 * Encodes the type-14 request, whose body is only the serialised order, in the field order that
 * readOrder expects.
 */
package protocol;

import model.Order;

public class LastOrderRequest extends Packet {
    
    public Order order=new Order();

    public LastOrderRequest()
    {
        type=14;
    }

    @Override
    public PacketBuffer encode()
    {
        PacketBuffer out=new PacketBuffer();
        // Body is a single full order record.
        out.appendAll(writeOrder(order));
        return out;
    }

}
