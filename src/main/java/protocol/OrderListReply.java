/*
 * Decodes the type-21 reply as a two-byte id, a two-byte count, then that many order records,
 * which are appended to orders in the order they arrive.
 */
package protocol;

import java.util.ArrayList;

import model.Order;

public class OrderListReply extends Packet {
    
    public int id=0;
    public ArrayList<Order> orders=new ArrayList<Order>();

    public OrderListReply()
    {
        type=21;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        id=readUnsignedShort (in);
        // The id precedes the two-byte order count.
        int count=readUnsignedShort (in);
        for (int i=0;i<count;i++)
            orders.add (readOrder (in));
    }

}
