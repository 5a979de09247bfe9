/*
 * Builds the type-254 sync message by serialising a start time, duration, reference, order and
 * full taxi record into one buffer in that fixed order. ExtendedSync reads the same sequence back.
 */
package protocol;

import java.util.Date;

import model.IdRef;
import model.Order;
import model.TaxiInfo;

public class BasicSync extends Packet {
    
    public Date startTime=new Date();
    /**
     * Sent as eight big-endian bytes, so every long value goes out unchanged.
     */
    public long duration=0;
    public IdRef ref=new IdRef();
    public Order order=new Order();
    public TaxiInfo extended=new TaxiInfo();

    public BasicSync()
    {
        type=254;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll (writeDate (startTime));
        out.appendAll (writeLong (duration));
        out.appendAll (writeIdRef (ref));
        out.appendAll (writeOrder (order));
        // Uses the full extended layout including the comment, matching readTaxiInfo in
        // ExtendedSync.
        out.appendAll (writeTaxiInfo (extended));
        return out;
    }

}
