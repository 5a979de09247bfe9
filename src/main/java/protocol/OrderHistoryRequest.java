/*
 * Encodes the type-25 request as a name string and two eight-byte millisecond timestamps, start
 * before end. The bytes are laid out exactly as in TimeRangeRequest.
 */
package protocol;

import java.util.Date;

public class OrderHistoryRequest extends Packet {

    public String name="";
    public Date start=new Date();
    public Date end=new Date();

    public OrderHistoryRequest()
    {
        type=25;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll(writeString(name));
        out.appendAll(writeDate(start));
        out.appendAll(writeDate(end));
        return out;
    }
}
