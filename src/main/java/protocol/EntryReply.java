/*
 * Decodes the type-36 reply in this order: a two-byte code, then a discount record, then a
 * length-prefixed string.
 */
package protocol;

import model.Discount;

public class EntryReply extends Packet {

    public int code=0;
    public Discount discount=new Discount();
    public String text="";

    public EntryReply()
    {
        type=36;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        code=readUnsignedShort (in);
        discount=readDiscount (in);
        text=readString (in);
    }

}
