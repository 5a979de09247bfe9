package protocol;

import model.Order;

public class ProfileResponse extends Packet {
    
    public int id=0;
    public Order profile=new Order();

    public ProfileResponse()
    {
        type=6;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Two-byte id, then the profile.
        id=readUnsignedShort (in);
        profile=readProfile (in);
    }

}
