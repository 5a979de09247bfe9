/*
 * Decodes the type-255 sync message into a start time, duration, reference, order and full taxi
 * record, taking each from the front of the buffer.
 */
package protocol;

import java.util.Date;

import model.IdRef;
import model.Order;
import model.TaxiInfo;

public class ExtendedSync extends Packet {
    
    public Date startTime=new Date();
    public long duration=0;
    public IdRef ref=new IdRef();
    public Order order=new Order();
    public TaxiInfo extended=new TaxiInfo();
    
    /**
     * Reads the same field order BasicSync writes: date, duration, reference, order, extended
     * info.
     */
    public ExtendedSync()
    {
        type=255;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        // Dates travel as eight bytes of milliseconds, so a short buffer throws here before any
        // later field is read.
        startTime=readDate (in);
        duration=readLong (in);
        ref=readIdRef (in);
        order=readOrder (in);
        extended=readTaxiInfo (in);
    }

}
