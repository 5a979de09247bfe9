package protocol;

import java.util.ArrayList;

import model.ItemEntry;

public class ItemListReply extends Packet {
    
    public ArrayList<ItemEntry> items=new ArrayList<ItemEntry>();

    public ItemListReply()
    {
        type=12;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        int count=readUnsignedShort (in);
        // Each item: two-byte id, two fixed-point doubles, one state byte.
        for (int i=0;i<count;i++)
            items.add (readStatSample (in));
    }


}
