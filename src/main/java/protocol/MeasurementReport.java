/*
 * Encodes the type-27 report as a two-byte id, an eight-byte timestamp and two four-byte
 * fixed-point bounds, eighteen bytes in all.
 */
package protocol;

import java.util.Date;

public class MeasurementReport extends Packet {
    
    public int id=0;
    public Date timestamp=new Date();
    public double min=0.0;
    public double max=0.0;
    
    public MeasurementReport()
    {
        type=27;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        // An id above 65535 keeps only its low sixteen bits.
        out.appendAll(writeShort(id));
        out.appendAll(writeDate(timestamp));
        // Each bound is scaled by one million, so 12.5 goes out as 12500000.
        out.appendAll(writeDouble(min));
        out.appendAll(writeDouble(max));
        return out;
    }

}
