package protocol;

import java.util.Date;

import model.TaxiInfo;

/**
 * Reply to a price simulation (SimulationRequest). Status 1 means a taxi can come, 2 and 4 a
 * preference that cannot be met, 3 no free taxi, 5 the selected taxi is not available.
 */
public class SimulationReply extends Packet {

    public int status=0;
    public Date arrivalTime=new Date();
    // Seconds from the pickup to the destination.
    public int travelTime=0;
    public double price=0.0;
    public double rate=0.0;
    public double rangeRate=0.0;
    public TaxiInfo taxi=new TaxiInfo();

    public SimulationReply()
    {
        type=39;
    }

    @Override
    public void readFrom (PacketBuffer in)
    {
        status=readUnsignedShort (in);
        arrivalTime=readDate (in);
        travelTime=readInt (in);
        price=readDouble (in);
        rate=readDouble (in);
        rangeRate=readDouble (in);
        // The proposed taxi, without the comment string.
        taxi=readBasicInfo (in);
    }

}
