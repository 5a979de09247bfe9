/*
 * Turns a received type number and body into a decoded message. createPacket picks the class for
 * that number, lets its readFrom consume the body from buf, and returns the object. The single
 * instance is built when the class loads, and getInstance returns it. An unknown number throws
 * UnknownPacketException before any bytes are read.
 */
package protocol;

import errors.UnknownPacketException;

public class PacketFactory {

    public static PacketFactory INSTANCE = new PacketFactory();

    private PacketFactory() {}

    public static synchronized PacketFactory getInstance() {
        return (INSTANCE);
    }

    /**
     * buf is consumed in place: after readFrom it holds only the bytes the packet did not read. A
     * TruncatedDataException from readFrom propagates to the caller unchanged.
     */
    public Packet createPacket (int type, PacketBuffer buf) {
        Packet p=null;
        switch (type) {
            // Case labels repeat the type numbers the constructors set. For example, 254 builds
            // BasicSync, whose constructor stores 254, so getType on the result returns the same
            // number.
            case 254:
                p = new BasicSync();
                break;
            case 45:
                p = new OrderStatusReply();
                break;
            case 255:
                p = new ExtendedSync();
                break;
            case 2:
                p = new StatusReply();
                break;
            // OrderDataRequest, OrderStatusRequest and SetOrderStateRequest only encode, so reaching
            // them here throws from the base readFrom.
            case 5:
                p = new OrderDataRequest();
                break;
            case 44:
                p = new OrderStatusRequest();
                break;
            case 6:
                p = new OrderDataReply();
                break;
            case 3:
                p = new SetOrderStateRequest();
                break;
            case 4:
                p = new IntPacket();
                break;
            case 12:
                p = new ItemListReply();
                break;
            case 36:
                p = new EntryReply();
                break;
            case 35:
                p = new LabelPacket();
                break;
            case 14:
                p = new LastOrderRequest();
                break;
            case 15:
                p = new LastOrderReply();
                break;
            case 20:
                p = new NameRequest();
                break;
            case 21:
                p = new OrderListReply();
                break;
            case 22:
                p = new TimeRangeRequest();
                break;
            case 23:
                p = new TaggedListReply();
                break;
            case 25:
                p = new OrderHistoryRequest();
                break;
            case 26:
                p = new OrderHistoryReply();
                break;
            case 27:
                p = new MeasurementReport();
                break;
            case 28:
                p = new ExtendedReply();
                break;
            case 39:
                p = new SimulationReply();
                break;
            case 11:
                p = new EmptyPacket();
                break;
            case 46:
                p = new SimulationRequest();
                break;
            case 47:
                p = new NewOrderRequest();
                break;
            default:
                // No packet is created for an unknown type, so nothing in buf is consumed.
                // sneakyThrow lets the exception escape without a throws clause.
                throw sneakyThrow(new UnknownPacketException());
        }
        // Reached only after a case assigned p, so p is not null here.
        p.readFrom(buf);
        return p;
    }

    // Rethrows any exception without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown as is.
        throw (T) thrown;
    }
}
