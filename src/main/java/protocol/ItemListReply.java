/*
 * Decodes the type-12 reply as a two-byte count followed by that many eleven-byte taxi position
 * records.
 */
package protocol;

import java.util.ArrayList;

import model.TaxiPosition;

public class ItemListReply extends Packet {
    
    public ArrayList<TaxiPosition> items=new ArrayList<TaxiPosition>();

    public ItemListReply()
    {
        type=12;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // A count of zero leaves items empty and consumes only these two bytes.
        int count=readUnsignedShort (in);
        for (int i=0;i<count;i++)
            items.add (readTaxiPosition (in));
    }


}
