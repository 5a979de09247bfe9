package protocol;

import model.Discount;
import model.Order;

public class SimulationRequest extends Packet {

    public Order order=new Order();
    public int orderType=0;
    public int taxiId=0;
    public Discount discount=new Discount();
    public String serviceId;
    public String services;
    public String cashlessId;
    public int cashlessType=0;
    public int cashlessSubtype=1;


    public SimulationRequest()
    {
        type=46;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out = new PacketBuffer();
        out.appendAll(writeOrder(order));
        out.appendAll(writeShort(orderType));
        out.appendAll(writeShort(taxiId));
        // Nested record is name, two-byte code, then value as fixed-point.
        out.appendAll(writeDiscount(discount));
        // The service id, services and cashless id start null; writeString cannot encode null, so
        // set them before encoding.
        out.appendAll(writeString(serviceId));
        out.appendAll(writeString(services));
        out.appendAll(writeString(cashlessId));
        // The cashless type and subtype are four bytes each, unlike the order type and taxi id.
        out.appendAll(writeInt(cashlessType));
        out.appendAll(writeInt(cashlessSubtype));
        return out;
    }

}
