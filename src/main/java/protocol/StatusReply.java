package protocol;

public class StatusReply extends Packet {

    public int statusCode=0;
    public long orderId=0;
    public String statusText=new String();

    public StatusReply()
    {
        type=2;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Status code is two unsigned bytes, the order id eight.
        statusCode=readUnsignedShort (in);
        orderId=readLong (in);
        statusText=readString (in);   
    }

}
