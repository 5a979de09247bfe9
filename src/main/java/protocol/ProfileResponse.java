package protocol;

import model.Order;

public class ProfileResponse extends Packet {
    
    public int id=0;
    public Order order=new Order();

    public ProfileResponse()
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
