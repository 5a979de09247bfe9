package protocol;

import java.util.ArrayList;

import model.Order;

public class ProfileListReply extends Packet {
    
    public ArrayList<Order> profiles=new ArrayList<Order>();

    public ProfileListReply()
    {
        type=26;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Two-byte count of profiles, followed by that many full profile records.
        int count=readUnsignedShort (in);
        for (int i=0;i<count;i++)
            profiles.add (readProfile (in));
    }

}
