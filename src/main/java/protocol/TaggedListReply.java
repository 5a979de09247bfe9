/*
 * Decodes the type-23 reply as a prefix string, a two-byte count, then that many strings. Each
 * string is wrapped in a Bill together with the prefix that was read first.
 */
package protocol;

import java.util.ArrayList;

import model.Bill;

public class TaggedListReply extends Packet {
    
    public String prefix="";
    public ArrayList<Bill> items=new ArrayList<Bill>();

    public TaggedListReply()
    {
        type=23;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        prefix=readString (in);
        int count=readUnsignedShort (in);
        for (int i=0;i<count;i++)
            items.add (readTagged (in,prefix));
    }

}
