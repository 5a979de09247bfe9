/*
 * Encodes the type-22 request as a name string followed by the start and end instants, each eight
 * bytes of milliseconds since the epoch.
 */
package protocol;

import java.util.Date;

public class TimeRangeRequest extends Packet {
    public String name="";
    public Date start=new Date();
    public Date end=new Date();

    public TimeRangeRequest()
    {
        type=22;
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
