package typr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Eight scratch bytes seen as several number types at once, like a C union; the plain-Java one.
 * The bytes are little-endian, so bin stores a font's big-endian bytes in reverse.
 */
public class JreUnion {
    private final ByteBuffer buff = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

    public void setUint8(int index, int value) {
        buff.put(index, (byte) value);
    }

    public int getUint16() {
        return buff.getShort(0) & 0xffff;
    }

    public long getUint32() {
        return buff.getInt(0) & 0xffffffffL;
    }
}
