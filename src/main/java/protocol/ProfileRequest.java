package protocol;

import model.Order;

public class ProfileRequest extends Packet {
    
    public Order profile=new Order();

    public ProfileRequest()
    {
        type=14;
    }

    @Override
    public PacketBuffer encode()
    {
        PacketBuffer out=new PacketBuffer();
        // Body is a single full profile record.
        out.appendAll(writeProfile(profile));
        return out;
    }

}
