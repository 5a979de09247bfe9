package protocol;

import model.Discount;
import model.Order;

public class NewOrderRequest extends Packet {

    public Order order=new Order();
    public String email="";
    public int orderType=0;
    public int taxiId=0;
    public double price=0.0;
    public boolean validAddresses=false;
    public Discount discount=new Discount();
    public String phone="";
    public String serviceId;
    public String services;
    public String cashlessId;
    public int cashlessType=0;
    public int cashlessSubtype=1;

    
    public NewOrderRequest()
    {
        type=47;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll(writeOrder(order));
        out.appendAll(writeString(email));
        // The order type and taxi id go out as two bytes and are truncated above 65535.
        out.appendAll(writeShort(orderType));
        out.appendAll(writeShort(taxiId));
        out.appendAll(writeDouble(price));
        // One byte: 1 for true, 0 for false.
        out.appendAll(encodeBoolean(validAddresses));
        out.appendAll(writeDiscount(discount));
        out.appendAll(writeString(phone));
        // The service id, services and cashless id start null and must be set before encoding.
        out.appendAll(writeString(serviceId));
        out.appendAll(writeString(services));
        out.appendAll(writeString(cashlessId));
        out.appendAll(writeInt(cashlessType));
        out.appendAll(writeInt(cashlessSubtype));
        return out;
    }

}
