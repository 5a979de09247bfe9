/*
 * Encodes the type-3 request as the eight-byte order id followed by the two-byte reference id, ten
 * bytes in all. A reference id above 65535 keeps only its low sixteen bits.
 */
package protocol;

import model.IdRef;

public class SetOrderStateRequest extends Packet {

    public long orderId=0;
    public IdRef ref=new IdRef();

    public SetOrderStateRequest()
    {
        type=3;
    }

    @Override
    public PacketBuffer encode ()
    {
        PacketBuffer out=new PacketBuffer();
        out.appendAll(writeLong(orderId));
        // Eight-byte order id, then a two-byte reference id.
        out.appendAll(writeIdRef(ref));
        return out;
    }

}
