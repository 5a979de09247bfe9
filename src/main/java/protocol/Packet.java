/*
 * Holds a message's type number and the static codecs that every message class composes. Each
 * writer returns a fresh PacketBuffer of big-endian bytes, which encode appends in order. Each
 * reader consumes bytes from the front of a shared PacketBuffer. Reads remove bytes and carry no
 * tags, so a decoder must call readers in exactly its writer's sequence, and one wrong field
 * shifts every later one. Shorts take two bytes, ints four, and longs and dates eight; doubles are
 * four-byte fixed-point; strings are a two-byte length followed by bytes. Readers throw
 * TruncatedDataException when too few bytes remain.
 */
package protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import errors.TruncatedDataException;
import model.Bill;
import model.Discount;
import model.IdRef;
import model.OffsetValue;
import model.Order;
import model.TaxiInfo;
import model.TaxiPosition;

public class Packet {
    /**
     * Message type number, 0 here. Each subclass constructor overwrites it, and PacketFactory
     * switches on the same numbers.
     */
    protected int type=0;

    /**
     * Reads a taxi record in the order writeTaxiInfo emits it: a two-byte id, three strings, two
     * scaled doubles, a two-byte status, then the comment string.
     */
    public static TaxiInfo readTaxiInfo (PacketBuffer data)
    {
        TaxiInfo result=new TaxiInfo();
        result.id=readUnsignedShort (data);
        result.name=readString (data);
        result.carName=readString (data);
        result.phone=readString (data);
        result.latitude=readDouble (data);
        result.longitude=readDouble (data);
        result.status=readUnsignedShort (data);
        result.comment=readString (data);
        return result;
    }

    public static PacketBuffer writeTaxiInfo (TaxiInfo value)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.appendAll (writeShort (value.id));
        buf.appendAll (writeString (value.name));
        buf.appendAll (writeString (value.carName));
        buf.appendAll (writeString (value.phone));
        buf.appendAll (writeDouble (value.latitude));
        buf.appendAll (writeDouble (value.longitude));
        buf.appendAll (writeShort (value.status));
        buf.appendAll (writeString (value.comment));
        return buf;
    }

    /**
     * Reads an eleven-byte position: a two-byte id, two scaled four-byte coordinates and a
     * one-byte state from 0 to 255.
     */
    public static TaxiPosition readTaxiPosition (PacketBuffer data)
    {
        TaxiPosition result=new TaxiPosition();
        result.id=readUnsignedShort (data);
        result.latitude=readDouble (data);
        result.longitude=readDouble (data);
        result.state=readByte (data);
        return result;
    }

    /**
     * The offset is a single scaled four-byte value, so it keeps at most six decimal places.
     */
    public static OffsetValue readOffset (PacketBuffer data)
    {
        OffsetValue result=new OffsetValue();
        result.value=readDouble (data);
        return result;
    }
    
    /**
     * Only the string comes from the buffer. The caller supplies source, so a prefix read once can
     * tag every item.
     */
    public static Bill readTagged (PacketBuffer data, String source)
    {
        Bill result=new Bill(readString(data), source);
        return result;
    }

    /**
     * DataOutputStream.writeBoolean emits one byte: 1 for true and 0 for false.
     */
    public static PacketBuffer encodeBoolean (boolean b)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBoolean(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketBuffer buf = new PacketBuffer(bos.toByteArray());
        return buf;
    }

    /**
     * Checking the size first stops takeByte from returning its -1 empty marker, so the result is
     * always 0 to 255.
     */
    public static int readByte (PacketBuffer data)
    {
        if (data.size()< 1) throw sneakyThrow(new TruncatedDataException());
        return data.takeByte();
    }

    /**
     * writeByte keeps only the low eight bits, so 300 goes out as 44.
     */
    public static PacketBuffer encodeByte (int b)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketBuffer buf = new PacketBuffer(bos.toByteArray());
        return buf;
    }

    /**
     * A date is eight bytes of milliseconds since the epoch, matching writeDate's use of getTime.
     */
    public static Date readDate (PacketBuffer data)
    {
        Date result=new Date(readLong (data));
        return result;
    }

    public static PacketBuffer writeDate (Date value)
    {
        return writeLong (value.getTime());
    }

    /**
     * The field order, name then code then value, mirrors writeDiscount. The code is read
     * unsigned, so it lands in 0 to 65535.
     */
    public static Discount readDiscount (PacketBuffer data)
    {
        Discount result=new Discount();
        result.name=readString (data);
        result.code=readUnsignedShort (data);
        result.value=readDouble (data);
        return result;
    }

    public static PacketBuffer writeDiscount (Discount value)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.appendAll (writeString (value.name));
        buf.appendAll (writeShort (value.code));
        buf.appendAll (writeDouble (value.value));
        return buf;
    }

    // Doubles travel as fixed-point integers scaled by one million.
    public static double readDouble(PacketBuffer data)
    {
        int result = 0;
        result = readInt(data);

        // A received 55750000 becomes 55.75. Negative integers from readInt stay negative after
        // scaling.
        return result / 1000000.0;
    }

    public static PacketBuffer writeDouble (double value)
    {
        int temp;
        // The cast truncates toward zero after scaling, so 1.0000019 goes out as 1000001. Inputs
        // beyond about plus or minus 2147.48 saturate at the int limits.
        temp = (int)(value * 1000000);
        return writeInt(temp);
    }

    public static int readInt (PacketBuffer data)
    {
        int result=0;

        // All four bytes are checked before any is taken, so a short buffer throws without
        // consuming anything.
        if (data.size()< 4) {

            throw sneakyThrow(new TruncatedDataException());
        }
        // The bytes are big-endian and summed in a long so the unsigned total can exceed the int
        // range. The final cast wraps it: FF FF FF FE gives 4294967294 and then -2.
        result=(int)(( (data.takeByte() * 256L +data.takeByte()) * 256L + data.takeByte()) * 256L + data.takeByte());
        return result;
    }

    /**
     * DataOutputStream.writeInt emits four bytes, high byte first, which is the layout readInt
     * expects.
     */
    public static PacketBuffer writeInt (int value)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketBuffer buf = new PacketBuffer(bos.toByteArray());
        return buf;
    }

    public static long readLong (PacketBuffer data)
    {
        long result=0;
        // As in readInt, all eight bytes are checked before any is consumed.
        if (data.size()< 8) throw sneakyThrow(new TruncatedDataException());
        // Big-endian accumulation in long arithmetic wraps past 2^63 and yields the
        // two's-complement value, so eight FF bytes read back as -1.
        result=( ( ( (( (data.takeByte() * 256L +data.takeByte()) * 256L + data.takeByte()) * 256L + data.takeByte() ) * 256L +data.takeByte()) * 256L +data.takeByte()) * 256L + data.takeByte()) * 256L + data.takeByte();
        return result;
    }

    /**
     * Emits eight bytes, high byte first, so readLong on the result returns src unchanged.
     */
    public static PacketBuffer writeLong (long src)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong (src);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketBuffer buf = new PacketBuffer(bos.toByteArray());
        return buf;
    }

    /**
     * Field order must match writeOrder exactly; there are no tags or lengths to recover from a
     * mismatch.
     */
    public static Order readOrder (PacketBuffer data)
    {
        Order order=new Order();
        order.id=readLong (data);
        order.state=readIdRef (data);
        order.login=readString (data);
        order.cardNumber=readString (data);
        order.fromHouseNumber=readString (data);
        order.fromAddress=readString (data);
        order.fromCity=readString (data);
        order.comment=readString (data);
        order.fromLatitude=readDouble (data);
        order.fromLongitude=readDouble (data);
        order.toAddress=readString (data);
        order.toCity=readString (data);
        order.toHouseNumber=readString (data);
        order.toLatitude=readDouble (data);
        order.toLongitude=readDouble (data);
        order.createdDate=readDate (data);
        order.pickupDate=readDate (data);
        order.preferences=readString (data);
        order.voucherNumber=readString (data);
        order.cashlessId=readString (data);
        order.corporateId=readInt (data);
        order.extra=readString (data);
        return order;
    }

    /**
     * Writes the 22 fields in exactly readOrder's sequence. Strings have variable length and dates
     * take eight bytes, so changing one field's encoding shifts everything after it.
     */
    public static PacketBuffer writeOrder (Order order)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.appendAll (writeLong (order.id));
        buf.appendAll (writeIdRef (order.state));
        buf.appendAll (writeString (order.login));
        buf.appendAll (writeString (order.cardNumber));
        buf.appendAll (writeString (order.fromHouseNumber));
        buf.appendAll (writeString (order.fromAddress));
        buf.appendAll (writeString (order.fromCity));
        buf.appendAll (writeString (order.comment));
        buf.appendAll (writeDouble (order.fromLatitude));
        buf.appendAll (writeDouble (order.fromLongitude));
        buf.appendAll (writeString (order.toAddress));
        buf.appendAll (writeString (order.toCity));
        buf.appendAll (writeString (order.toHouseNumber));
        buf.appendAll (writeDouble (order.toLatitude));
        buf.appendAll (writeDouble (order.toLongitude));
        buf.appendAll (writeDate (order.createdDate));
        buf.appendAll (writeDate (order.pickupDate));
        buf.appendAll (writeString (order.preferences));
        buf.appendAll (writeString (order.voucherNumber));
        buf.appendAll (writeString (order.cashlessId));
        // The corporate id goes out as a four-byte int, mirroring readInt in readOrder.
        buf.appendAll (writeInt ((int) order.corporateId));
        buf.appendAll (writeString (order.extra));
        return buf;
    }

    /**
     * An IdRef is read as its id alone, two unsigned bytes.
     */
    public static IdRef readIdRef (PacketBuffer data)
    {
        IdRef result=new IdRef();
        result.id=readUnsignedShort (data);
        return result;
    }

    public static PacketBuffer writeIdRef (IdRef value)
    {
        PacketBuffer buf=new PacketBuffer();
        buf.appendAll (writeShort (value.id));
        return buf;
    }

    /**
     * Reads two big-endian bytes as an unsigned value: 01 2C gives 300 and FF FF gives 65535,
     * never a negative number.
     */
    public static int readUnsignedShort (PacketBuffer data)
    {
        int result=0;
        if (data.size()< 2) {
            throw sneakyThrow(new TruncatedDataException());
        }
        result=data.takeByte() * 256 + data.takeByte();
        return result;
    }

    /**
     * writeShort keeps the low sixteen bits, so 70000 goes out as 4464, and -1 goes out as FF FF,
     * which readUnsignedShort returns as 65535.
     */
    public static PacketBuffer writeShort (int value)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeShort(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketBuffer buf = new PacketBuffer(bos.toByteArray());
        return buf;
    }

    /**
     * Reads a two-byte byte count, then that many bytes, decoded as UTF-8; a count of zero yields
     * the empty string. Each byte is checked on its own, so a short buffer throws midway, after
     * the length and some bytes have already been consumed.
     */
    public static String readString (PacketBuffer data)
    {
        String result = "";
        int temp;
        temp = readUnsignedShort (data);
        byte[] buf = new byte[temp];

        for (int i = 0; i < temp; i++)
        {
            buf[i] = (byte)readByte (data);
        }
        try
        {
            result = new String(buf, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = String.valueOf(buf);
        }
        return result;
    }

    /**
     * writeUTF emits a two-byte length and then the characters in Java's modified UTF-8. An
     * IOException, such as one for a string too long for the length prefix, is only printed.
     */
    public static PacketBuffer writeString (String value)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PacketBuffer buf = new PacketBuffer(bos.toByteArray());
        return buf;
    }

    /**
     * Same layout as readTaxiInfo without the trailing comment string; using the wrong one
     * misaligns every later field.
     */
    public static TaxiInfo readBasicInfo (PacketBuffer data)
    {
        TaxiInfo result=new TaxiInfo();
        result.id=readUnsignedShort (data);
        result.name=readString (data);
        result.carName=readString (data);
        result.phone=readString (data);
        result.latitude=readDouble (data);
        result.longitude=readDouble (data);
        result.status=readUnsignedShort (data);
        return result;
    }
    
    /**
     * Decoding types override this. Any other packet whose readFrom is called throws
     * TruncatedDataException.
     */
    public void readFrom (PacketBuffer in)
    {
        throw sneakyThrow(new TruncatedDataException());
    }

    /**
     * The default body is empty, so a packet without its own encode sends zero bytes, as
     * EmptyPacket does.
     */
    public PacketBuffer encode ()
    {
        return new PacketBuffer();
    }

    public Packet() {}

    /**
     * Returns the number the constructor stored, which is the value PacketFactory switches on.
     */
    public int getType() {
        return this.type;
    }

    // Rethrows any exception without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        // The unchecked cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
