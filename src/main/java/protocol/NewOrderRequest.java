package protocol;

import model.Discount;
import model.Order;

public class NewOrderRequest extends Packet {

    public Order order=new Order();
    public String name="";
    public int count=0;
    public int limit=0;
    public double ratio=0.0;
    public boolean enabled=false;
    public Discount discount=new Discount();
    public String description="";
    public String label;
    public String alias;
    public String tag;
    public int priority=0;
    public int weight=1;

    
    public NewOrderRequest()
    {
        type=47;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll(writeOrder(order));
        out.appendAll(writeString(name));
        // Count and limit go out as two bytes and are truncated above 65535.
        out.appendAll(writeShort(count));
        out.appendAll(writeShort(limit));
        out.appendAll(writeDouble(ratio));
        // One byte: 1 for true, 0 for false.
        out.appendAll(encodeBoolean(enabled));
        out.appendAll(writeDiscount(discount));
        out.appendAll(writeString(description));
        // Label, alias and tag start null and must be set before encoding.
        out.appendAll(writeString(label));
        out.appendAll(writeString(alias));
        out.appendAll(writeString(tag));
        out.appendAll(writeInt(priority));
        out.appendAll(writeInt(weight));
        return out;
    }

}
