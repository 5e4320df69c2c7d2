package unnamed;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapOrderRenderer extends Thread implements OrderHandler, OrderSink {

    public byte[] packetBuffer;
    public int offset;			// write position in sendServerInfo
    public int channelId;
    public int colCount;			// counter for flushing the updater
    public Image image;
    public byte[] cursorData = new byte[120];	// collected input events, 12 bytes each
    public int entryCount;
    public int startTime;
    public int frameNumber;
    public CipherChannel bitmapSurface;
    public CipherChannel buffer2;
    public CipherChannel cacheM;
    public boolean running;
    public byte[] certBytes;
    public byte[] scratch;
    public int pduType;
    public int depth;				// issuer length
    public int productIdLength;		// product id length
    public int ackCount;
    public int ackCount2;
    public int eventCount;
    public FileInputStream certIn;		// input stream of the certificate file
    public FileOutputStream certOut;	// output stream of the certificate file
    public byte[] certData;			// contents of the stored certificate file
    public byte[] issuer;			// requested issuer
    public byte[] productId;		// requested product id
    public byte[] licenseScope;		// requested license scope
    public byte[] keyMaterial;		// derived key material
    public byte[] serverSalt;
    public byte[] serverKey;
    public int serverId;			// Server ID
    public int serverRevision;
    public int serverLevel;
    public boolean deltaCoords;
    public int[] charTypes;
    public String[] errorMessages2;
    public Graphics graphics;
    public EmulatorFrame inputHandler;
    public int bitIndex;
    public byte[][] frameHeaders;
    public static int currentFrame;
    public long timestamp;
    public byte flagA;
    public byte flagB;
    public byte flagC;
    public byte[] brushPattern;
    public final byte[] goodbyeBytes;
    public boolean encryptionEnabled;
    public boolean flushEnabled;
    public int debugLevel;
    public BufferedOutputStream out;	// out stream
    public static byte[] screenBuffer;

    // writes one '{name}' entry with its length and data to the certificate file
    private int writeTextBlock(int[] offset, byte[] name, byte[] tag) {

        try {
            // prepare new Certificate entry
            certOut.write('{');
            certOut.write(name, 0, 6);
            certOut.write('}');
            int len = readInt32(tag, offset[0]);
            for(int i=0; i < 4; i++) {
                certOut.write(tag[offset[0]+i]);
            }
            offset[0]+=4;
            for(int i=0; i < len; i++) {
                certOut.write(tag[offset[0]+i]);
            }
            certOut.write(13);certOut.write(13);certOut.write(10);
            offset[0]+=len;

        } catch(IOException e) {
            return 1;
        }

        return 0;
    }

    private int skipTag(byte[] in, int offset) {

        int taglen;

        offset+=2;	// skip tag
        taglen=joinBytesLittleEndian(in[offset++], in[offset++]);
        if(taglen==4) readInt32(in, offset);
        else {
            if(debugLevel > 9) System.out.println("Warning in QM-Tag: taglen is "+taglen);
        }
        offset+=taglen;

        return offset;
    }

    // parse the requested issuer and product id
    public int parseRequest(byte[] in, int offset) {

        offset+=2;	// skip tag

        // parse Issuer
        int issuerLen=readInt32(in,offset);
        offset+=4;
        if(issuerLen < 0 || issuerLen > in.length - offset) return 1;
        depth=issuerLen;
        issuer = new byte[depth];
        for(int i=0; i<depth; i++) {
            issuer[i]=in[offset++];
        }

        if(debugLevel > 9) {		// print ?
            System.out.print("requested Issuer: ");
            for(int i=0; i<depth; i++) System.out.print((char)issuer[i]);
        }

        // parse productId
        if(offset > in.length - 4) return 1;
        int idLen=readInt32(in, offset);
        offset+=4;
        if(idLen < 0 || idLen > in.length - offset) return 1;
        productIdLength=idLen;
        productId = new byte[productIdLength];
        for(int i=0; i<productIdLength; i++) {
            productId[i]=in[offset++];
        }

        if(debugLevel > 9) {		// print ?
            System.out.print("\nrequested ProductID: ");
            for(int i=0; i<productIdLength; i++) System.out.print((char)productId[i]);
        }

        // read the certificate file
        try {
            certIn.read(in);
        } catch(IOException e) {
            return 1;
        }

        // generate key material
        RdpClient.reverseBytes(OrderSink.premasterKey, 48);
        CryptoEngine.deriveKeys(keyMaterial, OrderSink.clientRandom, OrderSink.premasterKey);

        // create the cipher channels
        buffer2=new CipherChannel(0);
        cacheM=new CipherChannel(0);

        return offset;
    }

    // finish license negotiation
    private int parseResponse() {

        int offset=0;
        int len1, len2, len3, len4;

        // without a stored certificate file continue with the server info
        if(certData == null || certData.length == 0) {
            sendServerInfo();
            return 0;
        }

        while(certData[offset]!='{') offset++;
        offset++;
        int i2=0;
        while((i2 < 6)&&(certData[offset++]==OrderHandler.scopeTag[i2])) i2++;
        if(i2==6) {
            offset++;
            len1=readInt32(certData, offset);
            offset+=4;
            i2=0;
            while((i2 < len1)&&(licenseScope[i2]==certData[offset++])) i2++;
            if(i2==len1) {
                while(certData[offset]!='{') offset++;
                offset++;
                int i3=0;
                while((i3 < 6)&&(certData[offset++]==OrderHandler.issuerTag[i3])) i3++;
                if(i3==6) {
                    offset++;
                    len2=readInt32(certData, offset);
                    offset+=4;
                    int i4=0;
                    while((i4 < len2)&&(issuer[i4]==certData[offset++])) i4++;
                    if(i4==len2) {
                        while(certData[offset]!='{') offset++;
                        offset++;
                        int i5=0;
                        while((i5 < 6)&&(certData[offset++]==OrderHandler.productIdTag[i5])) i5++;
                        if(i5==6) {
                            offset++;
                            len3=readInt32(certData, offset);
                            offset+=4;
                            int i6=0;
                            while((i6 < len3) && (productId[i6]==certData[offset++])) i6++;
                            if(i6==len3) {
                                if(debugLevel > 9) System.out.println("\nrequested data found!");
                                while(certData[offset]!='{') offset++;
                                offset++;
                                for(int i7=0; i7<6; i7++) {
                                    if(certData[offset++]!=OrderHandler.licenseTag[i7]) return 1;
                                }
                                offset++;
                                len4=readInt32(certData, offset);
                                offset+=4;
                                sendEncryptedData(certData, offset, len4);
                                return 0;
                            }
                        }
                    }
                }
            }
        }

        sendServerInfo();
        return 0;
    }

    private int sendEncryptedData(final byte[] data, int offset, final int len5) {
        byte[] out2;
        int offset2;
        int len=len5;

        len+=OrderSink.padding.length+20+124;

        int len2=len+4;
        KeyBlock out1 = new KeyBlock();
        RdpClient.encodeBerLength(out1,len2);	// MCS Header length

        int total=len2+out1.size+13;
        out2=new byte[total];

        offset2=RdpClient.buildConnectRequest(total,out2,len2,true);

        out2[offset2++] = 18;
        out2[offset2++] = 2;
        writeUint16Swapped(len, out2, offset2);
        offset2+=2;
        writeInt32(1,out2,offset2);
        offset2+=4;

        out2[offset2++] = 0;
        out2[offset2++] = 0;
        out2[offset2++] = 1;
        out2[offset2++] = 2;
        for(int i=0; i < 32; i++)
            out2[offset2++] = OrderSink.clientRandom[i];

        offset2+=2;
        writeUint16Swapped(serverId, out2, offset2);
        offset2+=2;

        byte[] buf4 = new byte[64];
        RdpClient.reverseBytes(OrderSink.premasterKey, 48);
        if(RdpClient.rsaExchange(OrderSink.premasterKey, 48, serverKey, serverSalt,
                buf4, 64) != 0) {
            return 369;
        }
        for(int i=0; i < 64; i++) {
            out2[offset2++] = buf4[i];
        }

        for(int i=0; i < 8; i++)
            out2[offset2++] = 0;

        out2[offset2++] = 1; out2[offset2++] = 0;
        writeUint16Swapped(len5, out2, offset2);
        offset2+=2;

        for (int i=0;i<len5;i++) out2[offset2++] = data[offset + i];

        out2[offset2++] = 1; out2[offset2++] = 0;
        writeUint16Swapped(OrderSink.padding.length, out2, offset2);
        offset2+=2;

        cacheM.setKey(CryptoEngine.key2);	// init with key 2
        cacheM.process(OrderSink.padding,0,OrderSink.padding.length,out2,offset2);
        offset2+=OrderSink.padding.length;
        buffer2.setKey(CryptoEngine.key1);	// init enc with key 1

        RdpClient.ready = true;

        byte[] buf = new byte[len5+OrderSink.padding.length];

        RdpClient.copyBytes(data, buf, 0, len5);
        RdpClient.copyBytes(OrderSink.padding, buf, len5, OrderSink.padding.length);

        if(encryptionEnabled) RdpClient.traceHex(out2, true);
        CryptoEngine.cryptBlock(buf, 0, buf.length, out2, offset2, CryptoEngine.key1);

        try {
            out.write(out2, 0, total);
            out.flush();
            return 0;
        } catch(IOException e) {
            return 381;
        }
    }

    // send the serverinfos back to the server
    private int sendServerInfo() {

        byte[] tmp;
        tmp = new byte[64];

        int len2 = scratch.length+certBytes.length+63+65;

        KeyBlock out1 = new KeyBlock();
        if(RdpClient.encodeBerLength(out1, len2+4)!=0) return 1;

        int len=len2+4+out1.size+13;
        byte[] out2 = new byte[len];

        offset = RdpClient.buildConnectRequest(len,out2,len2+4,true);

        out2[offset++] = 19;
        out2[offset++] = 2;
        writeUint16Swapped(len2, out2, offset);
        offset+=2;

        writeInt32(1,out2,offset);
        offset+=4;

        out2[offset++] = 0;
        out2[offset++] = 0;
        out2[offset++] = 1;
        out2[offset++] = 2;

        RdpClient.copyBytes(OrderSink.clientRandom, out2, offset, 32);
        offset+=32;

        out2[offset++] = 0;
        out2[offset++] = 0;

        writeUint16Swapped(72, out2, offset);
        offset+=2;

        RdpClient.reverseBytes(OrderSink.premasterKey, 48);
        if(RdpClient.rsaExchange(OrderSink.premasterKey, 48, serverKey, serverSalt,
                tmp, 64) != 0) {
            return 369;
        }

        for(bitIndex = 0; bitIndex < 64; bitIndex++) out2[offset++] = tmp[bitIndex];
        for(bitIndex = 0; bitIndex < 8; bitIndex++) out2[offset++] = 0;

        out2[offset++] = 15;
        out2[offset++] = 0;
        writeUint16Swapped(scratch.length, out2, offset);
        offset += 2;
        if(RdpClient.copyBytes(scratch, out2, offset, scratch.length) != 0) {
            reportError(851, null);
        }

        offset+=scratch.length;

        out2[offset++] = 16;
        out2[offset++] = 0;
        writeUint16Swapped(certBytes.length, out2, offset);
        offset+=2;
        RdpClient.copyBytes(certBytes, out2, offset, certBytes.length);
        offset+=certBytes.length;

        try {
            if(encryptionEnabled) RdpClient.traceHex(out2, true);
            out.write(out2,0,len);
            out.flush();
            return 0;
        } catch(IOException e) {
            return 301;
        }
    }

    // get the server infos
    private int readServerInfo(byte[] in, int offset) {

        byte[] tmp;
        tmp = new byte[64];
        int keyLen=0;
        int keyInfoLen=0;

        offset+=2;		// skip tag

        int taglen=joinBytesLittleEndian(in[offset++],in[offset++]);
        int bound=offset+taglen;

        int start=offset;

        readInt32(in, offset);
        offset+=4;
        readInt32(in, offset);
        offset+=4;
        readInt32(in, offset);
        offset+=4;

        while(offset < bound) {
            if(in[offset]==8) {

                offset+=2;
                keyLen=joinBytesLittleEndian(in[offset++],in[offset++]);
                int i;
                for (i = 0; i < keyLen - 8; i++) {
                    tmp[i]=in[offset+keyLen-i-9];
                }
                offset+=keyLen;
            } else if(in[offset]==6) {

                offset+=2;
                keyInfoLen=joinBytesLittleEndian(in[offset++],in[offset++]);
                offset+=4;

                serverId=readInt32(in, offset);
                offset+=4;

                serverLevel=readInt32(in, offset);
                offset+=4;

                serverRevision=readInt32(in, offset);
                offset+=4;

                // server salt (we reorderize the bytes)
                for(int i=0; i<4; i++) {
                    serverSalt[3-i]=in[offset++];
                }

                // server key (we reorderize the bytes)
                for(int i=0; i<64; i++) {
                    serverKey[63-i]=in[offset++];
                }

                // skip trailing bytes
                offset+=8;
            } else {	// unknown
                if(debugLevel > 1) System.out.println("Unknown SubTag at PublicServerInfo");
                break;
            }
        }

        RdpClient.copyAndPad(tmp,keyLen-8,start,16+keyInfoLen,in);

        return offset;
    }

    // get the name of the scope
    public int readLicenseScope(byte[] in, int offset) {

        // Tag überspringen
        offset+=2;
        // Länge (16bit)
        int taglen=joinBytesLittleEndian(in[offset++],in[offset++]);

        licenseScope = new byte[taglen];
        for(bitIndex = 0; bitIndex < taglen; bitIndex++) {
            licenseScope[bitIndex]=in[offset++];
        }

        if(debugLevel > 9) {
            System.out.print("requested LicenseScope: ");
            for (bitIndex = 0; bitIndex < taglen; bitIndex++)
                System.out.print((char)licenseScope[bitIndex]);
        }

        return offset + taglen;
    }

    // send the confirm packet
    private int sendHandshake() {

        byte[] data = new byte[84];
        int offset=RdpClient.buildConnectRequest(84, data, 58+12, false);
        int offset2=offset;

        offset+=8;	// room for the 8 byte hash
        writeInt32(elapsedMillis(), OrderSink.headerTemplate, 22);
        writeInt32(elapsedMillis(), OrderSink.headerTemplate, 34);
        writeInt32(elapsedMillis(), OrderSink.headerTemplate, 46);

        RdpClient.copyBytes(OrderSink.headerTemplate,data,offset,58);

        if(encryptionEnabled) RdpClient.traceHex(data, true);
        if(CryptoEngine.cryptChunk(data, offset2+8, 58, data, offset2, false) != 0) {
            if(debugLevel > 1) System.out.println("Error while hashing");
            reportError(969, errorMessages2);
        }

        RdpClient.encryptor.process(data,offset2+8,58,data,offset2+8);

        try {
            out.write(data,0,84);
        } catch(IOException e) {
            return 1;
        }

        return 0;
    }

    // send the font list PDU
    private int sendFontPdu() {

        int clientFonts=0;
        KeyBlock lengthBlock=new KeyBlock();
        int dataLen = 38 + (50 * clientFonts);

        RdpClient.encodeBerLength(lengthBlock, dataLen);
        int totalLen = dataLen + 13 + lengthBlock.size;
        byte[] data = new byte[totalLen];

        int offset = RdpClient.buildConnectRequest(totalLen, data, dataLen, false);
        offset+=8;
        int start=offset;
        writeUint16Swapped(dataLen - 12, data, offset);
        offset+=2;
        writeUint16Swapped(23, data, offset);
        offset+=2;
        writeUint16Swapped(RdpClient.userChannelId + 1, data, offset);
        offset+=2;
        writeUint16Swapped(RdpClient.userChannelId - 1, data, offset);
        offset+=2;
        writeUint16Swapped(1, data, offset);
        offset+=2;
        data[offset++] = 0x00;
        data[offset++] = 0x01;
        offset+=2;
        data[offset++] = 39;
        offset+=3;
        writeUint16Swapped(clientFonts, data, offset);
        offset+=2;
        writeUint16Swapped(64, data, offset);
        offset+=2;
        writeUint16Swapped(3, data, offset);
        offset+=2;
        writeUint16Swapped(50, data, offset);
        offset+=2;

        if(encryptionEnabled) RdpClient.traceHex(data, true);
        if(CryptoEngine.cryptChunk(data, start, totalLen - start, data,
                start - 8, false) != 0) {
            if(debugLevel > 1) System.out.println("Error while hashing");
            reportError(969, errorMessages2);
        }

        RdpClient.encryptor.process(data, start, totalLen - start, data, start);

        try
        {
            out.write(data, 0, data.length);
        }
        catch(IOException e)
        {
            System.out.println("IO Exc");
            return 466;
        }

        if(debugLevel > 9) System.out.println("Font PDU sent");
        return 0;
    }

    // needed during shutdown/errorreport
    public void closeStreams() {
        String[] tmp={"Fatal error while closing connection."};
        try {
            if(certIn != null) certIn.close();
            if(certOut == null) return;
            certOut.close();
        } catch(IOException e) {
            reportError(995, tmp);
        }

    }

    // shows the error and shuts the emulator down
    public void reportError(int errorId, String[] tmp) {
        int idx;

        if(tmp == null) tmp = ConfigText.unexpectedError;

        idx = tmp.length - 1;
        tmp[idx] = tmp[idx] + ConfigText.errorCodePrefix + errorId + ".";

        ErrorDialog.showError(inputHandler, tmp, 0, false);
        closeStreams();
        graphics = null;
        screenBuffer = null;
        running = false;
        inputHandler.shutdown();
    }

    public void sendGoodbye() {
        try {
            if(encryptionEnabled) RdpClient.traceHex(goodbyeBytes, true);
            out.write (goodbyeBytes, 0, goodbyeBytes.length);
        } catch (IOException e) {        }
        RdpClient.disconnect(this);
    }

    public void disconnect() {
        running = false;
    }

    // derives the char type of the current frame from its header bytes 48..51
    public void classifyFrame() {
        int header;
        header = 0 | frameHeaders[currentFrame][48] << 24 & ~0xffffff |
                frameHeaders[currentFrame][49] << 16 & 0xff0000 |
                frameHeaders[currentFrame][50] << 8 & 0xff00 |
                frameHeaders[currentFrame][51] & 0xff;
        switch(header) {
            case -2147450881:
                charTypes[currentFrame]=12;
                break;
            case -1006755841:
                charTypes[currentFrame]=13;
                break;
            case -499122177:
                charTypes[currentFrame]=13;
                break;
            case -434503681:
                charTypes[currentFrame]=13;
                break;
            case -266338305:
                charTypes[currentFrame]=1;
                break;
            case -134217697:
                charTypes[currentFrame]=13;
                break;
            case -33292289:
                charTypes[currentFrame]=3;
                break;
            case -31457281:
                charTypes[currentFrame]=13;
                break;
            case -8126465:
                charTypes[currentFrame]=13;
                break;
            case -7340033:
                charTypes[currentFrame]=13;
                break;
            case -3671040:
                charTypes[currentFrame]=3;
                break;
            case -3670017:
                charTypes[currentFrame]=0;
                break;
            case -3594241:
                charTypes[currentFrame]=13;
                break;
            case -3147265:
                charTypes[currentFrame]=13;
                break;
            case -2614273:
                charTypes[currentFrame]=13;
                break;
            case -2096129:
                charTypes[currentFrame]=3;
                break;
            case -2093057:
                charTypes[currentFrame]=13;
                break;
            case -1949697:
                charTypes[currentFrame]=13;
                break;
            case -114689:
                charTypes[currentFrame]=13;
                break;
            case -7937:
                charTypes[currentFrame]=13;
                break;
            case -1:
                charTypes[currentFrame]=2;
                break;
            case 16776960:
                charTypes[currentFrame]=0;
                break;
            case 16777215:
                charTypes[currentFrame]=0;
                break;
            case 284690431:
                charTypes[currentFrame]=3;
                break;
            default:
                charTypes[currentFrame]=12;
        }
    }

    public byte[] readPacket(BufferedInputStream in2) {

        byte[] ret = null;
        int length = 0;
        byte[] header=new byte[1];
        byte[] header2=new byte[3];

        try {
            if(in2.available()==0) return null;
            int bytesRead=0;
            while (bytesRead!=1) {
                bytesRead=in2.read(header);
            }
            if(header[0]!=3) System.out.println("no 3 but "+header[0]+" av "+in2.available());
            bytesRead=0;
            while (bytesRead!=3) {
                bytesRead+=in2.read(header2,bytesRead,3-bytesRead);
            }
            header2[0]=0;
            length=readUint24(header2);
            if(length<=0) return null;
            ret=new byte[length-4];
            bytesRead=0;
            if(ret.length==0) return null;
            while ((length-4)!=bytesRead) {
                bytesRead+=in2.read(ret,bytesRead,length-4-bytesRead);
            }
        } catch(IOException ioe) {
            return null;
        } catch(OutOfMemoryError me) {
            System.out.println("Oooops! I've just run out of memory");
            System.out.println("So I couldn't allocate "+(length-4)+" Bytes");
            printHex(header,0,1);
            printHex(header2,0,3);
            return null;
        } catch(Exception e) {
            reportError(500, null);
        }

        if(encryptionEnabled) RdpClient.traceHex(ret, false);

        return ret;
    }

    // Zur Strukturierung des Frames
    public void addEntryFlagged(int byte1, boolean v) {
        int turnAround=elapsedMillis();
        if(entryCount==0) startTime=turnAround;
        writeInt32(turnAround, cursorData, entryCount*12+0);

        writeUint16Swapped(4, cursorData, entryCount*12+0+4);

        cursorData[entryCount*12+0+6]=(byte)0;
        cursorData[entryCount*12+0+7]=0;
        writeUint16(byte1, cursorData, entryCount*12+0+7);

        if(v)
            cursorData[entryCount*12+0+7]|=0xffffffc0;

        cursorData[entryCount*12+0+9]=0;

        writeUint16Swapped(0, cursorData, entryCount*12+0+10);
        entryCount++;
    }

    // Strukturiert den Frame
    public void addEntryTyped(int struct1, int struct2, int type, boolean more) {

        int turnAround=elapsedMillis();

        if(entryCount==0) startTime=turnAround;

        // TIMER
        writeInt32(turnAround, cursorData, entryCount*12+0);

        // TYPE
        cursorData[entryCount*12+0+4]=(byte)1;
        cursorData[entryCount*12+0+5]=(byte)0x80;

        //DATA
        cursorData[entryCount*12+0+6]=0;
        cursorData[entryCount*12+0+7]=0;

        if(type==1) cursorData[entryCount*12+0+7]|=16;
        else if(type == 2) cursorData[entryCount*12+0+7]|=32;
        else
            cursorData[entryCount*12+0+7]|=64;

        if(!more) cursorData[entryCount*12+0+7]|=0xffffff80;

        // Bytes 8 und 9 sind 16bit für waagrechte position
        writeUint16Swapped(struct1, cursorData, entryCount*12+0+8);
        // Bytes 10 und 11 sind 16bit für senkrechte position
        writeUint16Swapped(struct2, cursorData, entryCount*12+0+10);
        entryCount++;
    }

    // Strukturiert den Frame
    public void addEntryPlain(int struct1, int struct2) {

        int turnAround=elapsedMillis();

        if(entryCount==0) startTime=turnAround;

        // TIMER
        writeInt32(turnAround, cursorData, entryCount*12+0);

        // TYPE
        cursorData[entryCount*12+0+4]=(byte)1;
        cursorData[entryCount*12+0+5]=(byte)0x80;

        cursorData[entryCount*12+0+6]=0;
        cursorData[entryCount*12+0+7]=8;

        // Bytes 8 und 9 sind 16bit für waagrechte position
        writeUint16Swapped(struct1, cursorData, entryCount*12+0+8);
        // Bytes 10 und 11 sind 16bit für senkrechte position
        writeUint16Swapped(struct2, cursorData, entryCount*12+0+10);
        entryCount++;
    }

    // send the collected input events
    public int sendFrames(byte[] tmp, int entryCount2) {
        int start;

        if(entryCount2==0) return 0;

        int taglen=12*entryCount2+34;
        KeyBlock lengthBlock=new KeyBlock();
        colCount++;

        if(flushEnabled && (colCount%2500)==0) {
            InfoDialog.showInfo(inputHandler);
            colCount=0;
        }

        if(RdpClient.encodeBerLength(lengthBlock, taglen)!=0) return 1;
        int len=taglen+13+lengthBlock.size;

        byte[] out2 = new byte[len];
        int offset=RdpClient.buildConnectRequest(len, out2, taglen, false);
        start=offset;

        offset+=8;
        writeUint16Swapped(taglen-12, out2, offset);
        offset+=2;
        writeUint16Swapped(23, out2, offset);
        offset+=2;
        // Mouse event structures
        writeUint16Swapped(frameNumber+1, out2, offset);
        offset+=2;
        writeUint16Swapped(frameNumber-1, out2, offset);
        offset+=2;
        writeUint16Swapped(0x0001, out2, offset);
        offset+=2;
        out2[offset++]=(byte)0;
        out2[offset++]=(byte)0x01;

        writeUint16Swapped(entryCount2*12+8, out2, offset);
        offset+=2;

        out2[offset++]=(byte)(28);
        offset+=3;

        // Anzahl der struktur-Einträge
        writeInt32(entryCount2,out2,offset);
        offset+=4;
        System.arraycopy(tmp,0,out2,offset,12*entryCount2);

        if(encryptionEnabled) RdpClient.traceHex(out2, true);

        if(CryptoEngine.cryptChunk(out2, start+8, len-start-8,
                out2, start, false) != 0)
            return 1;

        bitmapSurface.process(out2,start+8,len-start-8,out2,start+8);

        try {
            out.write(out2,0,len);
            out.flush();
        } catch(IOException e) {
            return 1;
        }

        return 0;
    }

    public static int max(int i, int j) {
        return i <= j?j:i;

    }

    public static int min(int i, int j) {
        return i >= j?j:i;
    }

}
