/*
 * Growable byte queue used both to build and to parse messages. Writers append at the end and
 * readers take from the front, with each entry kept as an int from 0 to 255.
 */
package protocol;

import java.util.Vector;

public class PacketBuffer {

    private Vector<Integer> bytes=new Vector<Integer>();

    public int byteAt (int index)
    {
        if (bytes.size()<=0) return 0;
        return bytes.elementAt (index);
    }

    public int takeByte()
    {
        // Returns -1 when empty, so callers check size first, as Packet's readers do.
        if (bytes.size()>0)
        {
            Integer temp=bytes.firstElement();
            bytes.removeElementAt (0);
            return (char)(temp.intValue())&0xFF;
        }
        return -1;
    }

    public void putByte (int b)
    {
        bytes.addElement ((b&0xFF));
    }

    public void appendAll (PacketBuffer b)
    {
        for (int i=0;i<b.size();i++)
            bytes.addElement (b.byteAt (i));
    }

    public void prependAll (PacketBuffer b)
    {
        // Inserting from last to first at the front keeps the order: prepending A B to C gives A B
        // C.
        for (int i=b.size()-1;i>=0;i--)
            bytes.insertElementAt (b.byteAt (i),0);
    }

    public int size()
    {
        return bytes.size();
    }

    public byte[] toByteArray()
    {
        byte[] result=new byte [bytes.size()];
        for (int i=0;i<bytes.size();i++)
            result [i]=(byte)(bytes.elementAt (i) & 0xFF);
        return result;
    }

    public PacketBuffer () {

    }

    public PacketBuffer (byte[] src)
    {
        for (int i=0;i<src.length;i++)
            bytes.addElement ((char)(src [i]) & 0xFF);
    }

}
