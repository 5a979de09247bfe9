package protocol;

import model.Discount;
import model.Order;

public class SimulationRequest extends Packet {

    public Order order=new Order();
    public int mode=0;
    public int revision=0;
    public Discount discount=new Discount();
    public String title;
    public String subtitle;
    public String note;
    public int minCount=0;
    public int maxCount=1;


    public SimulationRequest()
    {
        type=46;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out = new PacketBuffer();
        out.appendAll(writeOrder(order));
        out.appendAll(writeShort(mode));
        out.appendAll(writeShort(revision));
        // Nested record is name, two-byte code, then value as fixed-point.
        out.appendAll(writeDiscount(discount));
        // Title, subtitle and note start null; writeString cannot encode null, so set them before
        // encoding.
        out.appendAll(writeString(title));
        out.appendAll(writeString(subtitle));
        out.appendAll(writeString(note));
        // minCount and maxCount are four bytes each, unlike mode and revision, which are two.
        out.appendAll(writeInt(minCount));
        out.appendAll(writeInt(maxCount));
        return out;
    }

}
