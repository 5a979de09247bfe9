/*
 * Decodes the type-6 reply into a two-byte id followed by a full order record, read field by
 * field.
 */
package protocol;

import model.Order;

public class OrderDataReply extends Packet {
    
    public int id=0;
    public Order order=new Order();

    public OrderDataReply()
    {
        type=6;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Two-byte id, then the order.
        id=readUnsignedShort (in);
        order=readOrder (in);
    }

}
