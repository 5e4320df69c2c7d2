package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapOrderRenderer extends Thread implements OrderHandler, OrderSink {

    public byte[] buffer;
    public int offset;
    public int channelId;
    public int mouseMode;
    public byte[] cursorData = new byte[120];
    public long startTime = System.currentTimeMillis();
    public int frameNumber;
    public Surface bitmapSurface;
    public Surface cacheM;
    public Surface ordering = new Surface(1);
    public Rectangle clipBounds;
    public byte[] bitmapData;
    public boolean running;
    public byte[] certBytes;
    public byte[] scratch;
    public int pduType;
    public int palSize;
    public int accumulatedRows;
    public int controlId;
    public int controlValue;
    public static int screenStride;
    public FileInputStream certIn;
    public FileOutputStream certOut;
    public byte[] certData;
    public byte[] keyMaterial;
    public boolean previousOrder;
    public int[] charTypes;
    public String[] errorMessages;
    public String[] errorMessages2;
    public Color[] palette;
    public static IndexColorModel colorModel;
    public Graphics graphics;
    public Graphics backGraphics;
    public ScreenPanel canvas;
    public EmulatorFrame inputHandler;
    public int bitIndex;
    public byte[][] frameHeaders;
    public int[][] pointerCacheSizes;
    public static int[][] pointerProperties;
    public static int currentFrame;
    public int drawX;
    public int drawWidth;
    public int drawY;
    public int drawHeight;
    public int style;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public boolean encryptionEnabled;
    public int debugLevel;
    public BufferedInputStream inputStream;
    public BufferedOutputStream out;
    public static byte[] screenBuffer;

    private int updateBitmap(byte[] buffer, int offset) {
        /*------------------------------------*
		 The regular drawing function, called
		 on an updatePDU of type BITMAP
		 *-----------------------------------*/
        int count = 0;
        int col = 0;
        try {
            if (debugLevel > 4)
                System.out.println("UpdateBitmap");
            int nrBitmaps = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);												// numofBitmaps
            for (int i = 0; i < nrBitmaps; i++) {	// for each bitmap
                if (debugLevel > 9)
                    printHex(buffer, offset, 32);
                left = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);					// LEFT
                top = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);						// top
                right = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);				// right	
                bottom = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);               //bottom	
                width = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);									// width of current bitmap
                height = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);							// height of current bitmap
                joinBytesLittleEndian(buffer[offset++], buffer[offset++]);						// currently unknown
                if (debugLevel > 9)
                    System.out.println("LTRBWH=" + left + " " + top + " " + right + " " + bottom + " " + width + " " + height);
                int flags = buffer[offset++];
                boolean compressed = (flags & 1) != 0;
                offset++;
                int compRowSize;
                int size = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);						// size of current bitmap
                byte[] screenData = new byte[width * height];
                if (compressed) {
                    offset += 2;
                    compRowSize = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    int rowSize = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    if (debugLevel > 9)
                        System.out.println("rowSize= " + (rowSize));
                    int rowOfBlues = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    screenData = decompress(buffer, offset, compRowSize, rowSize, rowOfBlues);
                    offset += compRowSize;
                } else {
                    System.arraycopy(buffer, offset, screenData, 0, size);	// not compressed
                    offset += size;
                }
                // rows are stored bottom-up
                int rowLength = right - left + 1;
                int srcIndex = (height - 1) * width;
                int destIndex = top * screenStride + left;
                for (count = 0; count < bottom - top + 1; count++) {
                    System.arraycopy(screenData, srcIndex, screenBuffer, destIndex, rowLength);
                    srcIndex -= width;
                    destIndex += screenStride;
                }
                Rectangle r = new Rectangle(left, top, right - left + 1, bottom - top + 1);
                Rectangle clippingRectangle = r.intersection(clipBounds);
                graphics.setClip(clippingRectangle);
                canvas.paint(graphics);
                graphics.setClip(-1, -1, -1, -1);
            }
            return 0;
        } catch (NegativeArraySizeException e) {
            if (debugLevel > 1) {
                System.out.println("negArrSize: Wid " + width + ",Hei " + height);
                PacketDumper.dumpHex(buffer, buffer.length);
            }
            reportError(991, errorMessages);
        } catch (Exception e) {
            if (debugLevel > 1)
                System.out.println(e + "in UpdBmp");
            if (debugLevel > 9)
                System.out.println("LTWHmn= " + left + " " + top + " " + width + " " + height + " " + count + " " + col);
            reportError(992, null);
        }
        return 0;
    }

    private int updatePalette(byte[] buffer, int offset) {
        /*-----------------------------------*
		 called when server sends a palette
		 *----------------------------------*/
        try {
            offset += 2;	// pad
            if (debugLevel > 4)
                System.out.println("UpdatePalette");
            int numOfCols = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
            if (debugLevel > 9)
                System.out.println("NumOfCols: " + numOfCols);
            offset += 2;	// pad
            palette = new Color[numOfCols];
            byte r, g, b;
            colorModel = new IndexColorModel(8, numOfCols, buffer, offset, false);
            for (int i = 0; i < numOfCols; i++) {
                r = buffer[offset++];
                g = buffer[offset++];
                b = buffer[offset++];
                palette[i] = new Color(unsignedByteValue(r),
                        unsignedByteValue(g),
                        unsignedByteValue(b));
            }
            canvas.updateFromEmulator();
        } catch (ArrayIndexOutOfBoundsException e) {
            reportError(993, errorMessages);
        } catch (Exception e) {
            if (debugLevel > 1)
                System.out.println(e + " in UpdPal");
            reportError(994, null);
        }
        return 0;
    }

    private int updateSynchronize(byte[] buffer, int offset, int len) {
        /*-------------------------------------------------------*	
			for now, an updateSyncPDU is discarded.
		*-------------------------------------------------------*/
        if (debugLevel > 4)
            System.out.println("UpdateSynchronize");
        offset += 2;	// discard pad
        return 0;
    }

    private void handlePointerPdu(byte[] buffer, int offset, int len) {
        int pointerCacheIndex = 0;
        int iter = 0;
        int pix1 = 0;
        try {
            int pointerMessageType = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
            switch (pointerMessageType) {
                case 1:
                    if (debugLevel > 9) {
                        System.out.println("SystemPtrType");
                        printHex(buffer, offset, buffer.length - offset);
                        return;
                    }
                    break;
                case 2:
                    if (debugLevel > 9) {
                        System.out.println("MonoPtrType");
                        return;
                    }
                    break;
                case 3:
                    if (debugLevel > 9) {
                        System.out.println("PointerPos");
                        return;
                    }
                    break;
                case 6: {								// color pointer
                    if (debugLevel > 9)
                        System.out.println("ColPtrAttribs");
                    offset += 2;	// pad
                    // CacheIndex
                    pointerCacheIndex = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    int[] pointerProps = pointerProperties[pointerCacheIndex];
                    if (pointerProps == null)
                        if (debugLevel > 9)
                            System.out.println("Props  null");
                    for (iter = 0; iter < 6; iter++) {
                        pointerProps[iter] = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    }

                    frameHeaders[pointerCacheIndex] = new byte[pointerProperties[pointerCacheIndex][4]];
                    pointerCacheSizes[pointerCacheIndex] = new int[pointerProperties[pointerCacheIndex][5] / 3];
                    byte[] pointerDataBuffer = frameHeaders[pointerCacheIndex];
                    int[] pointerColors = pointerCacheSizes[pointerCacheIndex];
                    if (pointerColors == null)
                        if (debugLevel > 9)
                            System.out.println("Pointercache  null");

                    // color data, stored bottom-up as 24-bit values
                    int colorIndex = (pointerProps[3] - 1) * pointerProps[2];
                    for (iter = pointerProps[3] - 1; iter >= 0; iter--) {
                        for (pix1 = 0; pix1 < pointerProps[2]; pix1++) {
                            pointerColors[colorIndex] |= (unsignedByteValue(buffer[offset++]) |
                                    (unsignedByteValue(buffer[offset++]) << 8) |
                                    (unsignedByteValue(buffer[offset++]) << 16));
                            colorIndex++;
                        }
                        colorIndex -= pointerProps[2] + pointerProps[3];
                    }
                    //MaskData				 	
                    int maskIndex = (pointerProps[3] - 1) * pointerProps[3] / 8;
                    for (iter = pointerProps[3] - 1; iter >= 0; iter--) {
                        for (pix1 = 0; pix1 < pointerProps[2] / 8; pix1++) {
                            pointerDataBuffer[maskIndex] = buffer[offset++];
                            maskIndex++;
                        }
                        maskIndex -= (pointerProps[2] + pointerProps[3]) / 8;
                    }
                    return;
                }
                case 7:								// cached	
                    offset += 2;	// pad
                    currentFrame = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    classifyFrame();
                    canvas.setCursor(new Cursor(charTypes[currentFrame]));
                    return;
                default:
                    System.out.println("unknown Ptr");
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            if (debugLevel > 1) System.out.println("ARRAY EXCEPTION");
            if (debugLevel > 9) {
                System.out.println("3,4= " + pointerProperties[pointerCacheIndex][3] + " " + pointerProperties[pointerCacheIndex][4]);
                System.out.println("k,l,cacheindex,offset,len" + iter + " " + pix1 + " " + pointerCacheIndex + " "
                        + offset + " " + buffer.length);
            }
            reportError(960, null);
        } catch (Exception e) {
            if (debugLevel > 1)
                System.out.println(e + " in PtrPDU");
            reportError(964, null);
        }
    }

    private void handleControlPdu(byte[] data, int pos, int l) {
        int action = joinBytesLittleEndian(data[pos++], data[pos++]);
        switch (action) {
            case 1:
                if (debugLevel > 4) System.out.println("reqCtrl");
                break;
            case 2:
                if (debugLevel > 4) System.out.println("GrantControl");
                break;
            case 3:
                if (debugLevel > 4) System.out.println("detach");
                break;
            case 4:
                if (debugLevel > 4) System.out.println("Cooperate");
                break;
        }
        controlId = joinBytesLittleEndian(data[pos++], data[pos++]);
        controlValue = readInt32(data, pos);
    }

    private void handleSynchronization(byte[] data, int pos, int l) {
        if (debugLevel > 1)
            if (joinBytesLittleEndian(data[pos++], data[pos++]) != 1) {
                System.out.println("no Synchronization");
            }
        joinBytesLittleEndian(data[pos++], data[pos++]);	//discard pad2Octets
    }

    private void handleBeep(byte[] data, int pos, int l) {
        if (debugLevel > 4) System.out.println("BeepPDU");
        readInt32(data, pos);
        pos += 4;
        readInt32(data, pos);
        pos += 4;
        Toolkit.getDefaultToolkit().beep();

    }

    private int sendSyncPdu() {
        byte[] buffer = new byte[48];

        if (debugLevel > 9) System.out.println("Send Sync PDU");
        PacketDumper.buildConnectRequest(buffer.length, buffer, 34, false);
        buffer[26] = 0x16;						//pdutype
        buffer[27] = 0x0;
        writeUint16Swapped(0x17, buffer, 28);
        writeUint16Swapped(frameNumber + 1, buffer, 30);
        writeUint16Swapped(frameNumber - 1, buffer, 32);
        writeUint16Swapped(0x1, buffer, 34);
        PacketDumper.copyBytes(OrderSink.sessionId, buffer, 36, 10);

        writeUint16Swapped(frameNumber - 1, buffer, 46);				// targetUser
        if (encryptionEnabled) {
            PacketDumper.traceHex(buffer, true);
        }
        if (Crypto.cryptChunk(buffer, 26, 22, buffer, 18, false) != 0) {
            if (debugLevel > 1)
                System.out.println("Error while hashing");
            reportError(872, null);
        }
        bitmapSurface.process(buffer, 26, 22, buffer, 26);
        try {
            out.write(buffer, 0, 48);	
        } catch (IOException e) {
            if (debugLevel > 1) System.out.println("IO Exc");
            return 401;
        }
        if (debugLevel > 9) System.out.println("Sync PDU sent!");
        return 0;
    }

    private int sendControlPdu(int ctrlType) {
        byte[] buffer = new byte[52];
        offset = PacketDumper.buildConnectRequest(buffer.length, buffer, 38, false);
        writeUint16Swapped(26, buffer, 26);					// pdu length
        writeUint16Swapped(0x17, buffer, 28);	//pdutype
        writeUint16Swapped(frameNumber + 1, buffer, 30);
        writeUint16Swapped(frameNumber - 1, buffer, 32);

        writeUint16Swapped(0x1, buffer, 34);
        ackTemplate[8] = (byte) ctrlType;
        PacketDumper.copyBytes(ackTemplate, buffer, 36, 10);

        writeUint16Swapped(controlId, buffer, 46);

        writeInt32(controlValue, buffer, 48);

        if (encryptionEnabled) {
            PacketDumper.traceHex(buffer, true);
        }
        if (Crypto.cryptChunk(buffer, 26, 26, buffer, 18, false) != 0) {
            if (debugLevel > 1)
                System.out.println("Error while hashing");
            reportError(873, null);
        }
        bitmapSurface.process(buffer, 26, 26, buffer, 26);
        try {
            out.write(buffer, 0, 52);	
        } catch (IOException e) {
            if (debugLevel > 1) System.out.println("IO Exc");
            return 401;
        }
        if (debugLevel > 9) System.out.println("Ctrl PDU sent!");
        return 0;
    }

    private void rotateBitPlanes(byte[] data, int shiftAmount, int iterations) {
        for (int i = 0; i < iterations; i++) {
            byte tmp = data[0];
            for (int j = 0; j < 7; j++) data[j] = data[j + 1];
            data[7] = tmp;
        }
        bitIndex = 0;
        while (bitIndex < 8) {
            for (int shift = 0; shift < shiftAmount; shift++) {
                if ((((int) data[bitIndex]) & 0xFFFFFF80) != 0) {
                    data[bitIndex] <<= 1;
                    data[bitIndex] = (byte) (((int) data[bitIndex]) | 0x1);
                } else {
                    data[bitIndex] <<= 1;
                    data[bitIndex] = (byte) (((int) data[bitIndex]) & 0xFFFFFFFE);
                }
            }
            bitIndex++;
        }
    }


    private void updateBounds() {
        if (minX == -1)
            minX = drawX;
        if (minY == -1)
            minY = drawY;
        if (maxX == -1)
            maxX = drawX + drawWidth + 1;
        if (maxY == -1)
            maxY = drawY + drawHeight + 1;

        if (drawX + drawWidth > maxX - 1)
            maxX = drawX + drawWidth + 1;
        if (drawY + drawHeight > maxY - 1)
            maxY = drawY + drawHeight + 1;

        if (drawX < minX)
            minX = drawX;
        if (drawY < minY)
            minY = drawY;
    }

    private int applyRop2(int rop2, int src, int dst) {
        switch (rop2 & 15) {
            case 0:
                return 0;

            case 1:
                return ~(src | dst);

            case 2:
                return (~dst) & src;

            case 3:
                return (~dst);

            case 4:
                return (~src) & dst;

            case 5:
                return (~src);

            case 6:
                return src ^ dst;

            case 7:
                return ~(src & dst);

            case 8:
                return src & dst;

            case 9:
                return ~(src ^ dst);

            case 10:
                return src;

            case 11:
                return (~dst) | src;

            case 12:
                return dst;

            case 13:
                return ~(src) | dst;

            case 14:
                return src | dst;

            case 15:
                return 0xFFFFFFFF;
        }
        return src;
    }

    // rop is the raster operation code as a signed byte
    private int applyRop3(int rop, int dst, int src, int pattern) {
        switch (rop) {
            case 0:
                return 0;

            case 17:
                return ~(dst | src);

            case 34:
                return (~src) & dst;

            case 51:
                return (~src);

            case 68:
                return (~dst) & src;

            case 85:
                return (~dst);

            case 90:
                return dst ^ pattern;

            case 102:
                return dst ^ src;

            case 105:
                return ~(dst ^ src ^ pattern);

            case 119:
                return ~(dst & src);

            case -120:
                return dst & src;

            case -103:
                return ~(dst ^ src);

            case -86:
                return dst;

            case -72:
                return ((pattern ^ dst) & src) ^ pattern;

            case -69:
                return ~src | dst;

            case -52:
                return src;

            case -35:
                return ~dst | src;

            case -32:
                return (src | dst) & pattern;

            case -18:
                return dst | src;

            case -16:
                return pattern;

            case -1:
                return 255;
        }
        return ternaryRop(src, dst, pattern, rop);
    }

    // evaluates a ternary raster operation bit by bit over the low 8 bits
    private int ternaryRop(int src, int dst, int pattern, int rop) {
        byte result = 0;
        for (int bit = 0; bit < 8; bit++) {
            result = (byte) (result >>> 1);
            int bitMask;
            if ((pattern & 1) != 0) {
                if ((src & 1) != 0) {
                    if ((dst & 1) != 0)
                        bitMask = 128;
                    else
                        bitMask = 64;
                } else if ((dst & 1) != 0)
                    bitMask = 32;
                else
                    bitMask = 16;
            } else if ((src & 1) != 0) {
                if ((dst & 1) != 0)
                    bitMask = 8;
                else
                    bitMask = 4;
            } else if ((dst & 1) != 0)
                bitMask = 2;
            else
                bitMask = 1;
            if ((byte) (rop & bitMask) != 0)
                result = (byte) (result | 0xFFFFFF80);
            else
                result = (byte) (result & 127);
            dst >>>= 1;
            src >>>= 1;
            pattern >>>= 1;
        }

        return result;
    }

    private void loadCertificate(byte[] buffer, int offset) {
        String[] errorMessages = {"Error: No Certificate present."};
        String[] errorMessages2 = {"Error opening Certificate."};
        try {
            if (debugLevel > 9)
                System.out.println(System.getProperty("user.home"));
            File f = new File(System.getProperty("user.home"));
            if (!f.exists()) f.mkdirs();
            File f2 = new File(f, "cert.tsc");
            if (!f2.exists()) {
                if (debugLevel > 9) System.out.println("cert-file does NOT exist, creating FOS");
                certOut = new FileOutputStream(f2);
            }
            if (debugLevel > 9) System.out.println("now creating FileInputStream");
            certIn = new FileInputStream(f2);
            certData = new byte[certIn.available()];
            certIn.read(certData);
        } catch (FileNotFoundException e) {
            if (debugLevel > 1) System.out.println("Cert-File not found");
            reportError(959, errorMessages);
            return;
        } catch (IOException e) {
            if (debugLevel > 1) System.out.println("Error opening file: " + e);
            reportError(958, errorMessages2);
            return;
        }
        switch (buffer[offset]) {

            case 1:
                if (debugLevel > 9) System.out.println("GetNewCert");
                parseOrders(buffer, offset);
                break;
            case 2:
                if (debugLevel > 9) System.out.println("Verify Encryption");
                verifyEncryption(buffer, offset);
                break;

            case -1:
                if (debugLevel > 9) System.out.println("Server says: Cert O.K:");
                break;

        }

    }

    private int parseOrders(byte[] data, int pos) {
        boolean serverInfo = false;
        boolean requestedProtocol = false;
        pos += 2;
        int blockLength = joinBytesLittleEndian(data[pos++], data[pos++]);
        int blockEnd = pos + blockLength;
        for (int i = 0; i < 32; i++) {
            keyMaterial[i] = data[pos++];
        }
        pos += 2;
        for (/**/; pos < blockEnd; /**/) {
            switch (data[pos]) {
                case 1:
                    pos = skipOrder(data, pos);
                    continue;
                case 3:
                    serverInfo = true;
                    pos = readServerInfo(data, pos);
                    continue;
                case 4:
                    requestedProtocol = true;
                    pos = parseRequest(data, pos);
                    break;
                case 5:
                    requestedProtocol = true;
                    pos = parseRequest(data, pos);
                    break;
                case 13:
                    pos = skipTag(data, pos);
                    break;
                case 14:
                    pos = readScope(data, pos);
                    break;
                default:
                    break;
            }


        }
        if (requestedProtocol && serverInfo) {
            parseResponse();
        }
        return pos;
    }


    private int skipOrder(byte[] data, int pos) {
        pos += 2;
        int length = joinBytesLittleEndian(data[pos++], data[pos++]);

        return pos + length;
    }

    private int verifyEncryption(byte[] buffer, int certOffset) {
        int retries = 0;
        byte[] newBuffer = null;

        // parse license-packet:
        certOffset++;
        if (buffer[certOffset++] != 2 && debugLevel > 1) {
            System.out.println("wrong Tag in verifyEncr");
        }

        joinBytesLittleEndian(buffer[certOffset++], buffer[certOffset++]);//wMsgSize
        certOffset += 6;
        int cert_len = joinBytesLittleEndian(buffer[certOffset++], buffer[certOffset++]);

        cacheM.setKey(Crypto.key2);
        byte[] data = new byte[cert_len];
        int encryptedDataOffset = certOffset;
        cacheM.process(buffer, certOffset, cert_len, buffer, certOffset);

        int digestOffset = certOffset + cert_len;
        byte[] DigestBuf2 = new byte[16];
        bitIndex = 0;
        while (bitIndex < 16) {
            DigestBuf2[bitIndex] = buffer[digestOffset++];
            bitIndex++;
        }
        byte[] DigestBuf = new byte[16];

        Crypto.cryptChunk(buffer, encryptedDataOffset, cert_len, DigestBuf, 0, true);
        bitIndex = 0;
        while (bitIndex < 16 && DigestBuf[bitIndex] == DigestBuf2[bitIndex]) {
            bitIndex++;
        }
        if (bitIndex < 16) {
            if (debugLevel > 1)
                System.out.println("VerifyError");
            return 1;
        }

        //======================

        int packetLen = cert_len + 32 + signatureData.length;
        KeyBlock kb = new KeyBlock();
        PacketDumper.encodeBerLength(kb, packetLen);
        int packetSize = 13 + kb.size + packetLen;
        byte[] packet = new byte[packetSize];
        int pos = PacketDumper.buildConnectRequest(packetSize, packet, packetLen, true);
        packet[pos++] = 21;
        packet[pos++] = 2;
        writeUint16Swapped(packetLen - 4, packet, pos);
        pos += 2;
        packet[pos++] = 1;
        packet[pos++] = 0x0;
        writeUint16Swapped(cert_len, packet, pos);
        pos += 2;
        cacheM.setKey(Crypto.key2);
        cacheM.process(data, 0, cert_len, packet, pos);
        pos += cert_len;
        packet[pos++] = 1;
        packet[pos++] = 0x0;
        writeUint16Swapped(signatureData.length, packet, pos);
        pos += 2;
        cacheM.setKey(Crypto.key2);
        cacheM.process(signatureData, 0, signatureData.length, packet, pos);

        pos += signatureData.length;
        int length = signatureData.length + cert_len;
        byte[] B2 = new byte[length];
        PacketDumper.copyBytes(data, B2, 0, cert_len);
        PacketDumper.copyBytes(signatureData, B2, cert_len, signatureData.length);
        PacketDumper.ready = true;
        if (encryptionEnabled)
            PacketDumper.traceHex(packet, true);
        Crypto.cryptBuffer(B2, 0, length, packet, pos, Crypto.key1);
        try {
            out.write(packet, 0, packetSize);
            out.flush();

        } catch (IOException e) {
            return 371;
        }
        if (debugLevel > 9) System.out.println("Verify OK sent");

        // receive server response
        for (; retries < 20; retries++) {
            newBuffer = readPacket(inputStream);
            if (newBuffer != null) {
                break;
            }
            PacketDumper.sleepMillis(500L);
        }
        if (retries > 19) return 1;
        try {
            int recvToReceived = joinBytesLittleEndian(newBuffer[21], newBuffer[22]);
            int pos2 = 23;

            byte[] cert = new byte[recvToReceived];
            cacheM.setKey(Crypto.key2);
            cacheM.process(newBuffer, pos2, recvToReceived, cert, 0);
            if (cert[2] != 0x4) {
                if (debugLevel > 9) System.out.println("cert[2]!=4");
                return 1;
            }

            int[] licenseProperties = new int[1];
            licenseProperties[0] = 0x4;
            writeTextBlock(licenseProperties, tableC, cert);
            writeTextBlock(licenseProperties, tableD, cert);
            writeTextBlock(licenseProperties, tableE, cert);
            writeTextBlock(licenseProperties, tableF, cert);
            return pos2;

        } catch (ArrayIndexOutOfBoundsException e) {
            return 1;

        } catch (Exception e) {
            return 1;
        }
    }

}
