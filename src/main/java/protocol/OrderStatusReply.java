/*
 * Decodes the type-45 status reply in this order: id, reference, full taxi record, scale, start
 * date, flags, a counted list of route points and, last, the end date.
 */
package protocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.geo.Coordinates;
import model.TaxiInfo;
import model.IdRef;

public class OrderStatusReply extends Packet {
    
    public int id=0;
    public IdRef ref=new IdRef();
    public TaxiInfo taxi=new TaxiInfo();
    public double scale=0.0;
    public Date start=new Date();
    public Date end=new Date();
    public int flags=0;
    public List<Coordinates> route=new ArrayList<Coordinates>();

    public OrderStatusReply()
    {
        type=45;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        id=readUnsignedShort (in);
        ref=readIdRef (in);
        taxi=readTaxiInfo (in);
        scale=readDouble (in);
        start=readDate (in);
        // The end date comes after the route points, not next to start; reordering desynchronises
        // every later field.
        flags=readUnsignedShort (in);
        int count=readUnsignedShort (in);
        for (int i=0;i<count;i++)
            route.add (new Coordinates (readDouble (in),readDouble (in)));
        end=readDate (in);
    }

}
