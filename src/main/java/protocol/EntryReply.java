package protocol;

import model.RecordData;

public class EntryReply extends Packet {

    public int code=0;
    public RecordData entry=new RecordData();
    public String text="";

    public EntryReply()
    {
        type=36;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        code=readUnsignedShort (in);
        // Record layout: string name, two-byte code, fixed-point value.
        entry=readRecord (in);
        text=readString (in);
    }

}
