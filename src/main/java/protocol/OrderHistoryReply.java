package protocol;

import java.util.ArrayList;

import model.Order;

public class OrderHistoryReply extends Packet {
    
    public ArrayList<Order> orders=new ArrayList<Order>();

    public OrderHistoryReply()
    {
        type=26;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Two-byte count of orders, followed by that many full order records.
        int count=readUnsignedShort (in);
        for (int i=0;i<count;i++)
            orders.add (readOrder (in));
    }

}
