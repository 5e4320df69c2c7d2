/*
 * Reads and writes 16- and 32-bit integers in either byte order at an offset in a byte array,
 * compares byte ranges and prints hex dumps. All methods are static and keep no state; only
 * compareRange checks bounds, so callers must leave room for 2 or 4 bytes.
 */
package unnamed;

import java.io.PrintStream;

public class ByteArrayUtil
{
    // Returns -1 or -2 if a range runs past its array, 1 + index of the first difference, or 0 if equal.
    public static int compareRange(byte[] a1, int o1, byte[] a2, int o2, int len)
    {
        if (o1 + len > a1.length) {
            return -1;
        }
        if (o2 + len > a2.length) {
            return -2;
        }
        // Example: a1 {1,2,3} and a2 {1,9,3}, with offsets 0 and len 3, differ at index 1, so 2 is
        // returned; adding 1 keeps 0 free to mean equal.
        for (int index = 0; index < len; index++) {
            if (a1[index + o1] != a2[index + o2]) {
                return index + 1;
            }
        }
        return 0;
    }

    public static int readInt(byte[] buf, int offset, boolean littleEndian)
    {
        int res;
        if (littleEndian) {
            // The byte at offset is least significant; a top byte of 128 or more overflows the int
            // multiply and wraps to the matching negative value, so FF FF FF FF reads as -1.
            res = (buf[offset] & 0xFF) + (buf[offset + 1] & 0xFF) * 256 +
                  (buf[offset + 2] & 0xFF) * 65536 + (buf[offset + 3] & 0xFF) * 16777216;
        } else {
            res = (buf[offset + 3] & 0xFF) + (buf[offset + 2] & 0xFF) * 256 +
                  (buf[offset + 1] & 0xFF) * 65536 + (buf[offset] & 0xFF) * 16777216;
        }
        return res;
    }

    public static void writeInt(int i, byte[] buf, int offset, boolean littleEndian)
    {
        // Masking into a long treats the int as unsigned, so the % and / below peel off bytes from
        // the low end; -1 becomes 4294967295 and writes FF into every byte.
        long val = (i & 0xFFFFFFFFL);
        if (val < 0) {
            val = 0x100000000L - val;
        }
        if (littleEndian) {
            buf[offset] = (byte) (val % 256);
            val /= 256;
            buf[offset + 1] = (byte) (val % 256);
            val /= 256;
            buf[offset + 2] = (byte) (val % 256);
            buf[offset + 3] = (byte) (val / 256);
        } else {
            buf[offset + 3] = (byte) (val % 256);
            val /= 256;
            buf[offset + 2] = (byte) (val % 256);
            val /= 256;
            buf[offset + 1] = (byte) (val % 256);
            buf[offset] = (byte) (val / 256);
        }
    }

    public static short readShort(byte[] buf, int offset, boolean littleEndian)
    {
        short res;
        if (littleEndian) {
            // The cast keeps the low 16 bits, so bytes 34 12 read little-endian give 0x1234, and
            // FF FF gives -1.
            res = (short) ((buf[offset] & 0xFF) + (buf[offset + 1] & 0xFF) * 256);
        } else {
            res = (short) ((buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF));
        }
        return res;
    }

    public static void writeShort(short s, byte[] buf, int offset, boolean littleEndian)
    {
        int val = (s & 0x0000FFFF);
        if (val < 0) {
            val = 0x10000 - val;
        }
        if (littleEndian) {
            buf[offset] = (byte) (val % 256);
            buf[offset + 1] = (byte) (val / 256);
        } else {
            buf[offset] = (byte) (val / 256);
            buf[offset + 1] = (byte) (val % 256);
        }
    }

    public static void hexDump(byte[] buf, int offset, int len, String prefix)
    {
        hexDumpTo(System.out, buf, offset, len, prefix);
    }

    /**
     * Prints rows of up to 16 bytes as two-digit lowercase hex with a space after every fourth
     * byte, padded to column 40, then the same bytes as characters with control bytes, 127 and 255
     * shown as dots.
     */
    public static void hexDumpTo(PrintStream stream, byte[] buf, int offset, int len, String prefix)
    {
        int linestart = 0;
        StringBuffer ab = new StringBuffer();
        stream.print(prefix);
        for (int i = 0; i < len; i++) {
            // A row's text column is printed only when the next row starts, so at i = 0 this emits
            // padding after the prefix.
            if (i % 16 == 0) {
                for (; linestart < 40; linestart++)
                    stream.print(" ");
                stream.println(ab.toString());
                linestart = 0;
                ab = new StringBuffer();
            } else if (i % 4 == 0) {
                stream.print(" ");
                linestart++;
            }
            int val = buf[offset + i] & 0xFF;
            if (val < 16)
                stream.print("0");
            if (val >= 32 && val != 255 && val != 127) {
                ab.append((char) val);
            } else {
                ab.append(".");
            }
            stream.print(Integer.toString(val, 16));
            linestart += 2;
        }

        // Flushes the last, possibly partial, row.
        for (; linestart < 40; linestart++)
            stream.print(" ");
        stream.println(ab.toString());
    }

    public static void print(String s)
    {
        System.out.print(s);
    }

    public static void println(String s)
    {
        System.out.println(s);
    }
}
