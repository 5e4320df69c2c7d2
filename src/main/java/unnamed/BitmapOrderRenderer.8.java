package unnamed;

import java.awt.Color;
import java.awt.Graphics;

public class BitmapOrderRenderer extends Thread implements OrderHandler, OrderSink {

    public byte[] buffer;
    public int offset;
    public int channelId;
    public int depth; 
    public Surface cacheM;
    public ScreenPanel canvas;
    public Graphics graphics;
    public Graphics backGraphics;
    public boolean deltaCoords;
    public int colCount;
    public Color palette[];
    public int brushOriginY;

    // prints the bytes as hex digits, grouped by four, sixteen to a line
    public static void printHex(byte[] buffer, int offset, int count) {
        int len = count;
        if (buffer.length - offset < count) {
            len = buffer.length - offset;
        }
        for (int i = 0; i < len; i++) {
            if ((byte) ((buffer[offset + i] >> 4) & 0x0F) <= 9) {
                System.out.print(((char) ((byte) ((buffer[offset + i] >> 4) & 0x0F) + (byte) '0')));
            } else {
                System.out.print(((char) ((byte) ((buffer[offset + i] >> 4) & 0x0F) + (byte) '7')));
            }
            if ((byte) ((byte) (buffer[offset + i]) & 0x0F) <= 9) {
                System.out.print(((char) ((byte) ((byte) (buffer[offset + i]) & 0x0F) + (byte) '0')));
            } else {
                System.out.print(((char) ((byte) ((byte) (buffer[offset + i]) & 0x0F) + (byte) '7')));
            }
            if ((i + 1) % 4 == 0) {
                System.out.print(" ");
            }
            if ((i + 1) % 16 == 0) {
                System.out.print("\n");
            }
        }
    }

    // Decodes a run-length compressed bitmap; most runs are XORed with the
    // line above, which lies rowLen bytes back.
    public byte[] decompress(byte[] c,
            int offset, int compLen, int rowLen,
            int length) {
        int rleMode = 0;
        byte color = (byte)0xFF;   
        int isFillOrBlack = 0;
        int count;
        int start = 0;
        int opcode;
        int prevLineLast = 0;
        int insertMix = 0;
        int xorMix = 0;
        int bicolorA = 0;
        byte[] decompressed = new byte[length];
        int backLen = rowLen;
        int d = 0;
        int s = offset;
        try {
            while (s < (offset + compLen)) {
                opcode = (c[s] >> 5) & 7;
                switch (opcode) {
                    case 0:// run copied from the line above
                        if (c[s] == 0) {
                            s++;
                            count = 32 + unsignedByte(c[s]);
                        } else {
                            count = (byte) (c[s] & 31);
                        }
                        // a run right after another such run starts with the colour
                        if (isFillOrBlack != 0) {
                            if (d < backLen) {
                                decompressed[d] = (byte) (0x00
                                        ^ color);
                            } else {
                                decompressed[d] = (byte) (decompressed[d - backLen]
                                        ^ color);
                                if (d == backLen) {
                                    decompressed[d] = (byte) (decompressed[0]);
                                }
                            }
                        } else {
                            if (d < backLen) {
                                decompressed[d] = (byte) (0x00);
                            } else {
                                decompressed[d] = (byte) (decompressed[d - backLen]);
                            }
                        }
                        for (int i = 1; i < count; i++) {
                            if ((d + i) < backLen) {
                                decompressed[d + i] = (byte) (0x00);
                            } else {
                                decompressed[d + i] = (byte) (decompressed[d + i - backLen]);
                            }
                        }
                        isFillOrBlack = 1;
                        d += count;
                        s++;
                        break;
                    case 1:// run XORed with the colour
                        if (c[s] == 0x20) {
                            s++;
                            count = 32 + unsignedByte(c[s]);
                        } else {
                            count = (byte) (c[s] & 31);
                        }
                        for (int i = 0; i < count; i++) {
                            if ((d + i) < backLen) {
                                decompressed[d + i] = (byte) (0x00
                                        ^ color);
                            } else {
                                decompressed[d + i] = (byte) (decompressed[d + i - backLen]
                                        ^ color);
                            }
                        }
                        d += count;
                        isFillOrBlack = 0;
                        s++;
                        break;
                    case 2: {// bit mask: colour or line above
                        if (c[s] == 0x40) {
                            s++;
                            count = 1 + unsignedByte(c[s]);
                        } else {
                            count = (c[s] & 31) * 8;
                        }
                        byte nvcolor = (byte) 0x00;
                        byte mecolor = color;
                        int j = (count + 7) / 8;
                        int scaninc = d;
                        for (int i = 0; i < j; i++) {
                            int idx;
                            s++;
                            for (int k = 0; k < 8; k++) {
                                if (((i * 8) + k) >= count) {
                                    i = j;
                                    break;
                                }
                                idx = c[s] & (byte) 1;
                                if (i == j) {
                                    break;
                                }
                                if ((scaninc + (8 * i) + k)
                                        < backLen) {
                                    if (idx == 1) {
                                        decompressed[d] = mecolor;
                                    } else {
                                        decompressed[d] = nvcolor;
                                    }
                                    d++;
                                } else {
                                    if (idx == 1) {
                                        decompressed[d] = (byte) (decompressed[d
                                                - backLen] ^ mecolor);
                                    } else {
                                        decompressed[d] = (byte) (decompressed[d
                                                - backLen] ^ nvcolor);
                                    }
                                    d++;
                                }
                                c[s] >>>= 1;
                            }
                        }
                        isFillOrBlack = 0;
                        s++;
                        break;
                    }
                    case 3: {// run of one byte
                        if (c[s] == (byte) 0x60) {
                            s++;
                            count = 32 + unsignedByte(c[s]);
                        } else {
                            count = (byte) (c[s] & 31);
                        }
                        s++;
                        byte pixel = (byte) c[s];
                        for (int i = 0; i < count; i++) {
                            decompressed[d] = (byte) pixel;
                            d++;
                        }
                        isFillOrBlack = 0;
                        s++;
                        break;
                    }
                    case 4:// literal bytes
                        if (c[s] == (byte) 0x80) {
                            s++;
                            count = 32 + unsignedByte(c[s]);
                        } else {
                            count = (byte) (c[s] & 31);
                        }
                        for (int i = 0; i < count; i++) {
                            s++;
                            decompressed[d] = (byte) c[s];
                            d++;
                        }
                        isFillOrBlack = 0;
                        s++;
                        break;
                    case 5:// each byte split into its two nibbles
                        if (c[s] == (byte) 0xA0) {
                            s++;
                            count = 32 + unsignedByte(c[s]);
                        } else {
                            count = (byte) (c[s] & 31);
                        }
                        for (int i = 0; i < (count / 2); i++) {
                            s++;
                            decompressed[d] = (byte) ((byte) c[s] & 0xf0);
                            d++;
                            decompressed[d] = (byte) ((byte) c[s] & 0x0F);
                            d++;
                        }
                        isFillOrBlack = 0;
                        s++;
                        break;
                    default:
                        opcode = (byte) ((c[s] >>> 4) & 15);
                        switch (opcode) {
                            case 12:// new colour, run XORed with it
                                if (c[s] == (byte) 0xC0) {
                                    s++;
                                    count = 16 + unsignedByte(c[s]);
                                } else {
                                    count = (byte) (c[s] & 0x0F);
                                }
                                s++;
                                color = (byte) c[s];
                                for (int i = 0; i < count; i++) {
                                    if ((d + i) < backLen) {
                                        decompressed[d + i] = (byte) (color);
                                    } else {
                                        decompressed[d + i] = (byte) (decompressed[d + i - backLen]
                                                ^ color);
                                    }
                                }
                                d += count;
                                isFillOrBlack = 0;
                                s++;
                                break;
                            case 13: {// new colour, bit mask
                                if (c[s] == (byte) 0xD0) {
                                    s++;
                                    count = 1 + unsignedByte(c[s]);
                                } else {
                                    count = (byte) ((c[s] & 0x0F) * 8);
                                }
                                s++;
                                color = (byte) c[s];
                                int j = (count + 7) / 8;
                                int scaninc = d;
                                for (int i = 0; i < j; i++) {
                                    int idx;
                                    s++;
                                    for (int k = 0; k < 8; k++) {
                                        if (((i * 8) + k) >= count) {
                                            i = j;
                                            break;
                                        }
                                        idx = c[s] & (byte) 1;
                                        if (i == j) {
                                            break;
                                        }
                                        if ((scaninc + (8 * i) + k)
                                                < backLen) {
                                            if (idx == 1) {
                                                decompressed[d] = color;
                                            } else {
                                                decompressed[d] = (byte) 0x00;
                                            }
                                            d++;
                                        } else {
                                            if (idx == 1) {
                                                decompressed[d] = (byte) (decompressed[d
                                                        - backLen] ^ color);
                                            } else {
                                                decompressed[d] = (byte) (decompressed[d
                                                        - backLen] ^ 0x00);
                                            }
                                            d++;
                                        }
                                        c[s] >>>= 1;
                                    }
                                }
                                isFillOrBlack = 0;
                                s++;
                                break;
                            }
                            case 14: {// run of a byte pair
                                if (c[s] == (byte) 0xE0) {
                                    s++;
                                    count = 16 + unsignedByte(c[s]);
                                } else {
                                    count = (byte) (c[s] & 0x0f);
                                }
                                s++;
                                byte nvcolor = (byte) c[s];
                                s++;
                                byte mecolor = (byte) c[s];
                                for (int i = 0; i < count; i++) {
                                    decompressed[d] = nvcolor;
                                    d++;
                                    decompressed[d] = mecolor;
                                    d++;
                                }
                                isFillOrBlack = 0;
                                s++;
                                break;
                            }
                            default:
                                // the codes below carry a 16-bit little-endian count
                                switch (c[s]) {
                                    case (byte) 0xF0:// run copied from the line above
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        if (isFillOrBlack != 0) {
                                            if (d < backLen) {
                                                decompressed[d] = (byte) (0x00
                                                        ^ color);
                                            } else {
                                                decompressed[d] = (byte) (decompressed[d
                                                        - backLen] ^ color);
                                                if (d == backLen) {
                                                    decompressed[d] = (byte) (decompressed[0]);
                                                }
                                            }
                                        } else {
                                            if (d < backLen) {
                                                decompressed[d] = (byte) (0x00);
                                            } else {
                                                decompressed[d] = (byte) (decompressed[d
                                                        - backLen]);
                                            }
                                        }
                                        for (int i = 1; i < count; i++) {
                                            if ((d + i) < backLen) {
                                                decompressed[d + i] = (byte) (0x00);
                                            } else {
                                                decompressed[d + i] = (byte) (decompressed[d + i
                                                        - backLen]);
                                            }
                                        }
                                        isFillOrBlack = 1;
                                        d += count;
                                        s++;
                                        break;
                                    case (byte) 0xF1:// run XORed with the colour
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        for (int i = 0; i < count; i++) {
                                            if ((d + i) < backLen) {
                                                decompressed[d + i] = (byte) (0x00
                                                        ^ color);
                                            } else {
                                                decompressed[d + i] = (byte) (decompressed[d + i
                                                        - backLen] ^ color);
                                            }
                                        }
                                        d += count;
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xF2: {// bit mask: colour or line above
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        byte nvcolor = (byte) 0x00;
                                        byte mecolor = color;

                                        int j = (count + 7) / 8;
                                        int scaninc = d;
                                        for (int i = 0; i < j; i++) {
                                            int idx;
                                            s++;
                                            for (int k = 0; k < 8; k++) {
                                                if (((i * 8) + k) >= count) {
                                                    i = j;
                                                    break;
                                                }
                                                idx = c[s] & (byte) 1;
                                                if (i == j) {
                                                    break;
                                                }
                                                if ((scaninc + (8 * i) + k)
                                                        < backLen) {
                                                    if (idx == 1) {
                                                        decompressed[d] = mecolor;
                                                    } else {
                                                        decompressed[d] = nvcolor;
                                                    }
                                                    d++;
                                                } else {
                                                    if (idx == 1) {
                                                        decompressed[d] = (byte) (decompressed[d
                                                                - backLen] ^ mecolor);
                                                    } else {
                                                        decompressed[d] = (byte) (decompressed[d
                                                                - backLen] ^ nvcolor);
                                                    }
                                                    d++;
                                                }
                                                c[s] >>>= 1;
                                            }
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    }
                                    case (byte) 0xF3: {// run of one byte
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        s++;
                                        byte pixel = (byte) c[s];
                                        for (int i = 0; i < count; i++) {
                                            decompressed[d] = (byte) pixel;
                                            d++;
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    }
                                    case (byte) 0xF4:// literal bytes
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        for (int i = 0; i < count; i++) {
                                            s++;
                                            decompressed[d] = (byte) c[s];
                                            d++;
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xF5:// each byte split into its two nibbles
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        for (int i = 0; i < count / 2; i++) {
                                            s++;
                                            decompressed[d] = (byte) ((byte) c[s] & 0xf0);
                                            d++;
                                            decompressed[d] = (byte) ((byte) c[s] & 0x0F);
                                            d++;
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xF6:// new colour, run XORed with it
                                        s++;
                                        count = joinBytes((byte) 0x00, (byte) c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        s++;
                                        color = c[s];                                       
                                        for (int i = 0; i < count; i++) {
                                            if ((d + i) < backLen) {
                                                decompressed[d + i] = (byte) (color);
                                            } else {
                                                decompressed[d + i] = (byte) (decompressed[d + i - backLen] ^ color);
                                            }
                                        }
                                        d += count;
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xF7: {// new colour, bit mask
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        s++;
                                        color = (byte) c[s];
                                        int j = (count + 7) / 8;
                                        int scaninc = d;
                                        for (int i = 0; i < j; i++) {
                                            int idx;
                                            s++;
                                            for (int k = 0; k < 8; k++) {
                                                if (((i * 8) + k) >= count) {
                                                    i = j;
                                                    break;
                                                }
                                                idx = c[s] & (byte) 1;
                                                if (i == j) {
                                                    break;
                                                }
                                                if ((scaninc + (8 * i) + k)
                                                        < backLen) {
                                                    if (idx == 1) {
                                                        decompressed[d] = color;
                                                    } else {
                                                        decompressed[d] = (byte) 0x00;
                                                    }
                                                    d++;
                                                } else {
                                                    if (idx == 1) {
                                                        decompressed[d] = (byte) (decompressed[d
                                                                - backLen] ^ color);
                                                    } else {
                                                        decompressed[d] = decompressed[d - backLen];
                                                    }
                                                    d++;
                                                }
                                                c[s] >>>= 1;
                                            }
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    }
                                    case (byte) 0xF8: {// run of a byte pair
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, (byte) c[s]);
                                        s++;
                                        byte nvcolor = (byte) c[s];
                                        s++;
                                        byte mecolor = (byte) c[s];
                                        for (int i = 0; i < count; i++) {
                                            decompressed[d] = nvcolor;
                                            d++;
                                            decompressed[d] = mecolor;
                                            d++;
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    }
                                    case (byte) 0xF9:// eight bytes, the first two XORed with the colour
                                        for (int i = 0; i < 2; i++) {
                                            if ((d + i) < backLen) {
                                                decompressed[d + i] = (byte) (0x00
                                                        ^ color);
                                            } else {
                                                decompressed[d + i] = (byte) (decompressed[d + i
                                                        - backLen] ^ color);
                                            }
                                        }
                                        for (int i = 2; i < 8; i++) {
                                            if ((d + i) < backLen) {
                                                decompressed[d + i] = (byte) (0x00);
                                            } else {
                                                decompressed[d + i] = (byte) (decompressed[d + i
                                                        - backLen]);
                                            }
                                        }
                                        d += 8;
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xFA: {// eight bytes, the first and third XORed with the colour
                                        int scaninc = d;
                                        for (int i = 0; i < 8; i++) {
                                            if (i == 0 || i == 2) {
                                                if ((scaninc + i) < backLen) {
                                                    decompressed[d] = (byte) (0x00
                                                            ^ color);
                                                } else {
                                                    decompressed[d] = (byte) (decompressed[d
                                                            - backLen] ^ color);
                                                }
                                                d++;
                                            } else {
                                                if ((scaninc + i) < backLen) {
                                                    decompressed[d] = (byte) (0x00);
                                                } else {
                                                    decompressed[d] = (byte) (decompressed[d
                                                            - backLen]);
                                                }
                                                d++;
                                            }
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    }
                                    case (byte) 0xFB:                                        
                                        System.out.println("Warning:FB unknown...");
                                        break;
                                    case (byte) 0xFC:                                        
                                        System.out.println("Warning:FC unknown...");
                                        break;
                                    case (byte) 0xFD:// White
                                        decompressed[d] = (byte) 0xFF;
                                        d++;
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xFE:// Black
                                        decompressed[d] = (byte) 0x00;
                                        d++;
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xFF:                                        
                                        System.out.println("Warning:FF unknown...");
                                        break;
                                }
                        }
                }
            }//while
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println(e + " d=" + d + ", s= " + s);
        }
        if (d != length) {
            System.out.println("Warning: decompressed " + d + "Bytes, not" + length);
        }
        return decompressed;
    }

    public int unsignedByte(byte b) {
        if ((b & (byte) 128) == 0) {
            return (int) b;
        } else {
            return 128 + (b & 127);
        }
    }

    public int readUint24(byte[] in) {
        return 65536 * ((int) ((in[0] & 128) == 0 ? (int) in[0] : 128 + (in[0] & 127)))
                + 256 * ((int) ((in[1] & 128) == 0 ? (int) in[1] : 128 + (in[1] & 127)))
                + ((int) ((in[2] & 128) == 0 ? (int) in[2] : 128 + (in[2] & 127)));
    }
      
    public int writeInt32(int in, byte[] out, int offset) {
        try {
            out[offset + 3] = (byte) (in / 0x1000000);
            in = in % 0x1000000;
            out[offset + 2] = (byte) (in / 0x10000);
            in = in % 0x10000;
            out[offset + 1] = (byte) (in / 0x100);
            out[offset] = (byte) (in % 0x100);
            return 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 1;
        }
    }

    public int writeUint16(int in, byte[] out, int offset) {
        try {
            if (in > 0xFFFF) {
                out[offset + 1] = (byte) 0;
                out[offset] = (byte) 0;
                return 1;
            }
            out[offset] = (byte) (in / 0x100);
            out[offset + 1] = (byte) (in % 0x100);
            return 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 1;
        }
    }

    public int writeUint16Swapped(int in, byte[] out, int offset) {
        try {
            int result = writeUint16(in, out, offset);
            byte tmp = (byte) 0;
            tmp = out[offset];
            out[offset] = out[offset + 1];
            out[offset + 1] = tmp;
            return result;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 1;
        }
    }    
    
    public int unsignedByteValue(byte in) {
        if ((in & (byte) 128) == 0) {
            return (int) in;
        } else {
            return 128 + (in & 127);
        }
    }

    public int joinBytes(byte highByte, byte lowByte) {
        return 256 * ((int) highByte) + unsignedByteValue(lowByte);
    }

    public int joinBytesLittleEndian(byte lowByte, byte highByte) {
        return 256 * ((int) highByte) + unsignedByteValue(lowByte);
    }

    public int readInt32(byte[] in, int offset) {
        int result = 0;
        offset += 3;
        result += unsignedByte(in[offset--]);
        result *= 0x100;
        result += unsignedByte(in[offset--]);
        result *= 0x100;
        result += unsignedByte(in[offset--]);
        result *= 0x100;
        result += unsignedByte(in[offset--]);
        return result;
    }
}
