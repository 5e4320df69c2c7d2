/*
 * Runs a receive thread that polls a buffered input stream, reads whole packets and dispatches
 * each one on the top six bits of its fourth byte. Data packets may be decrypted in place with a
 * StreamCipher keyed in the constructor. They are then passed either to licensing handling or to
 * processPdus, which walks a chain of length-prefixed PDUs and routes each to a handler by type.
 * After a data packet, run() repaints the dirty rectangle held in minX..maxY once input runs dry
 * or a second has passed, then empties it. The bitmap caches are only allocated when run() starts,
 * and resetState() clears per-order decoding state each time a Demand Active PDU is accepted.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Serves as both OrderHandler and OrderSink; most of the int and byte fields below are zeroed
 * together by resetState() and start every session from zero.
 */
public class BitmapOrderRenderer extends Thread implements OrderHandler, OrderSink {

    public byte[] buffer;
    /**
     * Read position within the packet being handled; run() sets it to 3 for every packet before
     * looking at the selector byte.
     */
    public int offset;
    /**
     * Incremented once for every packet that reaches dispatch, whatever its selector.
     */
    public int channelId;
    public int colCount;
    public Image screenImage;
    /**
     * Passed with entryCount to sendFrames at the top of each loop pass; only the first entryCount
     * entries are meant to be sent.
     */
    public byte[] cursorData = new byte[120];
    /**
     * A nonzero value makes the next run() iteration call sendFrames and then reset it to 0, so
     * queued entries go out within about 50 ms even while no input arrives.
     */
    public int entryCount;
    public int windowId;
    /**
     * Set when the object is created and used as the base time for getElapsedTime().
     */
    public long startTime2 = System.currentTimeMillis();
    public int frameNumber;
    public StreamCipher bitmapSurface;
    public StreamCipher secondaryCipher;
    public StreamCipher auxiliaryCipher;
    /**
     * Keyed in the constructor and used by handleDataPdu to decrypt incoming payloads in place.
     */
    public StreamCipher bitBuffer = new StreamCipher(1);
    /**
     * The repaint rectangle is intersected with this before it becomes the clip, so painting never
     * reaches outside it.
     */
    public Rectangle clipBounds;
    /**
     * Fixed 384-byte template built once in the constructor.
     */
    public byte[] capabilities;
    /**
     * The run() loop continues while this is true, so clearing it stops the thread after the
     * current pass.
     */
    public boolean running;
    /**
     * Filled in run() with the same four characters and a terminating zero as scratch.
     */
    public byte[] certBytes;
    public byte[] scratch;
    public int serverBlockCounter;
    public int clientBlockCounter;
    public int depth;
    public int pduType;
    public int productIdLength;
    public int maxWidth;
    public int maxHeight;
    public int osMinorType;
    public int compressionType;
    public int bo;
    public int osMajorType;
    public int ackCount;
    public int orderDescriptor;
    public int userId;
    public int sharedId;
    public int controlId;
    public int controlValue;
    public static int screenStride;
    public static int desktopHeight;
    public FileInputStream fis;
    public FileOutputStream fos;
    public byte[] certData;
    public byte[] issuer;
    public byte[] productId;
    public byte[] licenseScope;
    public byte[] keyMaterial;
    public byte[] serverSalt;
    public byte[] serverKey;
    public int cbW;
    public int cbH;
    public int cbEbE;
    //Orders Extensions
    public boolean PF1, PF2, PF3, PF4, PF5, PF6, PF7, PF8;
    public boolean IN1, IN2, IN3, IN4, IN5, IN6, IN7, IN8, IN9, IN10, IN11, IN12, IN13, IN14, IN15, IN16, IN17, IN18, IN19, IN20, IN21, IN22;
    public boolean ADCON, AD1, AD2, AD3, CCOK, CP1;
    public int brushStyle;
    public int[] intBuffer;
    public String[] protocolErrorText;
    public String[] encryptionErrorText;
    public Color[] palette;
    public static IndexColorModel colorModel;
    public Graphics graphics;
    public Graphics backGraphics;
    public ScreenPanel canvas;
    public EmulatorFrame wf;
    public int brushHatch;
    public boolean boundsEnabled;
    public byte[][] byteTables;
    public int[][] intTables;
    public static int[][] sharedTables;
    public static int cacheCount;
    public int bitmapCache0Count, bitmapCache1Count, bitmapCache2Count;
    public int u1, u2, y1, y2, z1, z2;
    public int LATER_TIME3;
    public int LATER_TIME2;
    public int rect_x, rect_y, rect_w, rect_h;
    public int s1, s2, t1, t2;
    public int csave, shift;
    public int ecache_id, ecache_idx;
    public int Dex, Dey, Ex, Ey;
    public int idx2, j1, j2, end1, end2, ob1, ob2;
    public int ep4, ep3, ep2, ep1;
    public int scrParam1, svrcacheId;
    public int cbP2;
    public int bpp;
    public int lineColor;
    public int d_er1, d_er0;
    public int b1r1, tbrx, idx1;
    public int length;
    public int arraycopy_hit;
    public int tbry, fill, fcolor, cbP1, b1r2;
    public int tdx2, tdy2, tdx1;
    public int frameIndex;
    /**
     * Time of the last repaint. Because it starts at 0, the first data packet always counts as
     * overdue and triggers a repaint.
     */
    public long LATER_TIME;
    public byte rop;
    public byte fillColor, fillFlag;
    public byte fcu1, fcu2, fcu3;
    public byte boundsFlags;
    public byte br1, br2, brE1, brE2, edy1, edx1;
    public int tb4, tb5, tb6, tb7, tb8;
    public int s__ey, s__ex, s_er1, s_er0, s_xr, s_yr;
    public int b_er0;
    public int Dy, Dx;
    public int cbIndex, cbOffset;
    public int brushY;
    public int bitmapCache0Flags;
    public int cbLength;
    public int brushX;
    public int bitmapCache1Flags, bitmapCache2Flags;
    public int xr;
    public int startTime;
    public int frameCount;
    public int yr;
    public int tb3;
    public int width, boxWidth, boxHeight;
    public int top, bottom, left, right;
    public int b_er1;
    public int tmp_operation;
    public int csaveM;
    public int mx, my, endY, endX;
    public int mixmode, sy, sx;
    public int drawY, drawX;
    /**
     * Inclusive bounds of the area changed since the last repaint; -1 in all four means no pending
     * area.
     */
    public int minX, minY, maxX, maxY;
    public int tbytes;
    public int ecache_idy;
    public int drawBottom, drawRight, drawHeight, drawWidth;
    public byte[][] brushPatterns;
    public byte[] brushBuffer, brushPattern, brushBuffer2, brushPattern2;
    public final byte[] brushTemplate;
    public final byte[] blankPattern;
    public final byte[] horizontalPattern;
    public final byte[] verticalPattern;
    public final byte[] diagonalPattern;
    public final byte[] reverseDiagonalPattern;
    public final byte[] hatchPattern;
    public final byte[] checkerPattern;
    /**
     * Three caches indexed as [cache][slot]. bitmapCacheKeys and cacheHeights run parallel to them
     * slot for slot, and all three stay null until run() allocates them.
     */
    public byte[][][] bitmapCache;
    public int[][] bitmapCacheKeys;
    public int[][] cacheHeights;
    public int tmp_size;
    public int MEPos2;
    public int barrier;
    public int blockBReached;
    public int dkkey;
    public int picPos;
    public byte[] bitmapData;
    public int pendingOrders;
    public boolean secureEncryption;
    public boolean cron;
    /**
     * Verbosity threshold. Above 1 it logs errors, above 5 thread start, above 8 PDU dispatch and
     * above 9 per-packet traces.
     */
    public int debug;
    public BufferedInputStream inputStream;
    public BufferedOutputStream out;
    public static byte[] sharedBuffer;

    /**
     * Wires the cipher key, drawing surface, window and streams together and builds fixed
     * templates. The constructor does not start the thread; calling start() runs run().
     */
    public BitmapOrderRenderer(KeyBlock k, ScreenPanel amc, EmulatorFrame popup, int debug, boolean encryption, BufferedInputStream bs, BufferedOutputStream bo, boolean secure) {
        // capability sets template
        byte[] caps = new byte[384];
        // Only the nonzero bytes are written; every other byte of the template stays 0 from array
        // allocation.
        caps[0] = 1;
        caps[2] = 24;
        caps[4] = 3;
        caps[6] = 2;
        caps[9] = 2;
        caps[24] = 2;
        caps[26] = 28;
        caps[28] = 8;
        caps[30] = 1;
        caps[32] = 1;
        caps[34] = 1;
        caps[36] = -128;
        caps[37] = 2;
        caps[38] = -32;
        caps[39] = 1;
        caps[44] = 1;
        caps[48] = 1;
        caps[52] = 3;
        caps[54] = 88;
        caps[76] = 1;
        caps[78] = 20;
        caps[82] = 1;
        caps[84] = 71;
        caps[85] = 1;
        caps[86] = 42;
        caps[88] = 1;
        caps[89] = 1;
        caps[90] = 1;
        caps[91] = 1;
        caps[92] = 1;
        caps[93] = 1;
        caps[94] = 1;
        caps[95] = 1;
        caps[97] = 1;
        caps[98] = 1;
        caps[99] = 1;
        caps[120] = -95;
        caps[121] = 6;
        caps[129] = -124;
        caps[130] = 3;
        caps[136] = -28;
        caps[137] = 4;
        caps[140] = 4;
        caps[142] = 40;
        caps[168] = 88;
        caps[169] = 2;
        caps[171] = 1;
        caps[172] = 44;
        caps[173] = 1;
        caps[175] = 4;
        caps[176] = 6;
        caps[177] = 1;
        caps[179] = 16;
        caps[180] = 10;
        caps[182] = 8;
        caps[184] = 6;
        caps[188] = 7;
        caps[190] = 12;
        caps[200] = 5;
        caps[202] = 12;
        caps[208] = 2;
        caps[210] = 2;
        caps[212] = 8;
        caps[214] = 8;
        caps[216] = 1;
        caps[218] = 20;
        caps[220] = 9;
        caps[222] = 8;
        caps[228] = 13;
        caps[230] = 88;
        caps[232] = 1;
        caps[236] = 7;
        caps[237] = 4;
        caps[240] = 4;
        caps[248] = 12;
        caps[316] = 12;
        caps[318] = 8;
        caps[320] = 1;
        caps[324] = 14;
        caps[326] = 8;
        caps[328] = 1;
        caps[332] = 16;
        caps[334] = 52;
        caps[336] = -2;
        caps[338] = 4;
        caps[340] = -2;
        caps[342] = 4;
        caps[344] = -2;
        caps[346] = 8;
        caps[348] = -2;
        caps[350] = 8;
        caps[352] = -2;
        caps[354] = 16;
        caps[356] = -2;
        caps[358] = 32;
        caps[360] = -2;
        caps[362] = 64;
        caps[364] = -2;
        caps[366] = -128;
        caps[368] = -2;
        caps[371] = 1;
        caps[372] = 64;
        caps[375] = 8;
        caps[377] = 1;
        caps[379] = 1;
        // Kept as a final template; nothing in this class changes it after construction.
        capabilities = caps;
        running = true;
        certBytes = new byte[5];
        scratch = new byte[5];
        keyMaterial = new byte[32];
        serverSalt = new byte[4];
        serverKey = new byte[64];
        CP1 = false;
        intBuffer = new int[20];
        protocolErrorText = new String[]{"A protocol error has occured !"};
        encryptionErrorText = new String[]{"Encryption-Error occurred!", "Program terminates."};
        boundsEnabled = false;
        // Starts at 1 rather than 0, and resetState() restores that same value.
        tdx2 = 1;
        // Marks the dirty rectangle as empty before any drawing has happened.
        minX = -1;
        minY = -1;
        maxX = -1;
        maxY = -1;
        brushBuffer = new byte[8];
        brushPattern = new byte[8];
        brushBuffer2 = new byte[8];
        brushPattern2 = new byte[8];
        // Nine-byte template; bytes not set here stay zero.
        byte[] template = new byte[9];
        template[0] = 3;
        template[3] = 9;
        template[4] = 2;
        template[5] = -16;
        template[6] = -128;
        template[7] = -128;
        template[8] = 33;
        brushTemplate = template;
        blankPattern = new byte[8];
        byte[] stripes = new byte[8];
        stripes[1] = -1;
        stripes[3] = -1;
        stripes[5] = -1;
        stripes[7] = -1;
        horizontalPattern = stripes;
        verticalPattern = new byte[]{85, 85, 85, 85, 85, 85, 85, 85};
        diagonalPattern = new byte[]{119, -18, -35, -69, 119, -18, -35, -69};
        reverseDiagonalPattern = new byte[]{119, -69, -35, -18, 119, -69, -35, -18};
        hatchPattern = new byte[]{119, -69, -35, -18, 119, -69, -35, -18};
        checkerPattern = new byte[]{85, -86, 85, -86, 85, -86, 85, -86};
        // Only the outer arrays exist at this point; run() fills in rows of 600, 300 and 262
        // slots.
        bitmapCache = new byte[3][][];
        bitmapCacheKeys = new int[3][];
        cacheHeights = new int[3][];
        cron = false;
        this.debug = 1;

        bitBuffer.setKey(k);
        canvas = amc;
        canvas.setBackground(new Color(0, 0, 0));
        wf = popup;
        // A null context is only logged, and construction continues regardless.
        graphics = amc.getGraphics();
        if (graphics == null)
            System.out.println("ALRAM");
        backGraphics = amc.getGraphics();
        // Maximum priority lets the receive and repaint loop run ahead of other threads in the
        // process.
        setPriority(Thread.MAX_PRIORITY);
        // Forces verbosity to at least 1 whatever the caller passes, for example 0 becomes 1.
        this.debug = max(debug, 1);
        secureEncryption = encryption;
        inputStream = bs;
        out = bo;
        frameNumber = RdpClient.userChannelId;
        cron = secure;
        // Takes the shared encryptor from RdpClient rather than creating a separate one.
        bitmapSurface = RdpClient.encryptor;
        if (this.debug > 9) {
            System.out.println("Constructor finished");
        }
    }

    /**
     * Zeroes the per-order decoding state so that orders after a new Demand Active PDU do not
     * inherit values from the previous session. It leaves the bitmap caches, the dirty rectangle
     * and the cipher untouched.
     */
    public void resetState() {
        LATER_TIME2 = 0;
        LATER_TIME3 = 0;
        z2 = 0;
        z1 = 0;
        y2 = 0;
        y1 = 0;
        u2 = 0;
        u1 = 0;
        t2 = 0;
        t1 = 0;
        s2 = 0;
        s1 = 0;
        rect_h = 0;
        rect_w = 0;
        rect_y = 0;
        rect_x = 0;
        Ey = 0;
        Ex = 0;
        Dey = 0;
        Dex = 0;
        ecache_idx = 0;
        ecache_id = 0;
        shift = 0;
        csave = 0;
        ob2 = 0;
        ob1 = 0;
        end2 = 0;
        end1 = 0;
        j2 = 0;
        j1 = 0;
        idx2 = 0;
        idx1 = 0;
        svrcacheId = 0;
        scrParam1 = 0;
        ep1 = 0;
        ep2 = 0;
        ep3 = 0;
        ep4 = 0;
        d_er0 = 0;
        d_er1 = 0;
        lineColor = 0;
        bpp = 0;
        cbP2 = 0;
        cbP1 = 0;
        fcolor = 0;
        fill = 0;
        tbry = 0;
        tbrx = 0;
        b1r1 = 0;
        b1r2 = 0;
        // Restored to 1, the same starting value the constructor gives it.
        tdx2 = 1;
        tdx1 = 0;
        tdy2 = 0;
        LATER_TIME = 0L;
        edx1 = 0;
        edy1 = 0;
        brE2 = 0;
        brE1 = 0;
        br2 = 0;
        br1 = 0;
        s_yr = 0;
        s_xr = 0;
        s_er0 = 0;
        s_er1 = 0;
        s__ex = 0;
        s__ey = 0;
        tb8 = 0;
        tb7 = 0;
        tb6 = 0;
        tb5 = 0;
        tb4 = 0;
        tb3 = 0;
        yr = 0;
        xr = 0;
        brushX = 0;
        brushY = 0;
        Dx = 0;
        Dy = 0;
        b_er0 = 0;
        b_er1 = 0;
        right = 0;
        left = 0;
        bottom = 0;
        top = 0;
        boxHeight = 0;
        boxWidth = 0;
        width = 0;
        sx = 0;
        sy = 0;
        mixmode = 0;
        endX = 0;
        endY = 0;
        my = 0;
        mx = 0;
        csaveM = 0;
        tmp_operation = 0;
        ecache_idy = 0;
        tbytes = 0;
        drawX = 0;
        drawY = 0;
        drawWidth = 0;
        drawHeight = 0;
        drawRight = 0;
        drawBottom = 0;
        pendingOrders = 0;
        boundsFlags = 0;

        // Only the first brush pattern is cleared; brushBuffer, brushBuffer2 and brushPattern2
        // keep their contents.
        for (int i = 0; i < 8; i++)
            brushPattern[i] = 0;
    }

    /**
     * Thread body. Each pass flushes queued entries, polls for input, reads one packet and
     * dispatches it. Any exception that escapes the inner read ends the loop, and with it the
     * thread.
     */
    public void run() {

        int rc = 0;

        if (debug > 5)
            System.out.println("Thread sdh started");
        byte[] a = null;
        try {
            certBytes[0] = 'H';
            certBytes[1] = 'O';
            certBytes[2] = 'B';
            certBytes[3] = 'B';
            certBytes[4] = 0;
            scratch[0] = 'H';
            scratch[1] = 'O';
            scratch[2] = 'B';
            scratch[3] = 'B';
            scratch[4] = 0;
            // Cache slot counts are 600, 300 and 200+62 = 262. Keys and heights get the same
            // lengths so that one slot index addresses all three arrays.
            bitmapCache[0] = new byte[600][];
            bitmapCacheKeys[0] = new int[600];
            cacheHeights[0] = new int[600];
            bitmapCache[1] = new byte[300][];
            bitmapCacheKeys[1] = new int[300];
            cacheHeights[1] = new int[300];
            bitmapCache[2] = new byte[200+62][];
            bitmapCacheKeys[2] = new int[200+62];
            cacheHeights[2] = new int[200+62];
            running = true;
            while (running) {
                // This flush runs on every pass, including the idle passes that only sleep and
                // continue.
                if(entryCount>0){
                sendFrames(cursorData,   entryCount);
                entryCount=0;
                }

                if (inputStream != null) {

                    try {
                        // Polling with a 50 ms sleep keeps the thread from blocking inside
                        // readPacket, so the flush above still runs while the link is idle.
                        if (inputStream.available() == 0) {

                            sleep(50);
                            continue;
                        }

                        // An IOException here is swallowed and leaves a holding whatever it held
                        // before.
                        a = readPacket(inputStream);

                    } catch (IOException pe) {

                    }
                }
                // A stays null until the first packet has been read, so no dispatch happens before
                // that.
                if (a != null) {
                    if (debug > 9) {
                        System.out.println("read something at "+ DateFormat.getTimeInstance().format(new Date()));
                    }
                    offset = 3;
                    channelId++;
                    rc = a[offset];
                    // The arithmetic shift keeps the sign, so a negative selector byte never
                    // matches a case. For example, 0x68 >> 2 = 0x1a is a data packet, 0x20 >> 2 =
                    // 0x08 is a disconnect and 0x64 >> 2 = 0x19 is rejected.
                    rc = rc >> 2;

                    switch (rc) {
                        case 0x19:
                            if (debug > 1) {
                                System.out.println("Protocol-ERROR: Server sent SDRq");
                                printHex(a, 0, a.length);
                            }
                            // Reported as an error, but the loop keeps running.
                            reportError(870, ErrorText.unknownCommandError);
                            break;
                        case 0x08:
                            if (debug > 1) {
                                System.out.println("disconnect requested");
                            }
                            // After disconnecting, the window is shut down and disposed. The loop
                            // itself does not stop here because running stays true.
                            disconnect();
                            wf.shutdown();
                            wf.dispose();
                            break;
                        case 0x1a:
                            // Steps past the selector byte, so handleDataPdu starts at offset 4.
                            offset++;
                            if ((rc = handleDataPdu(a, offset)) != 0) {
                                if (debug > 1) {
                                    System.out.println("error: " + rc);
                                }
                                // A nonzero result is reported but does not skip the repaint logic
                                // below.
                                reportError(869, null);
                            }
                            // repaint when no more data is waiting, or at least once a second
                            long elapsed = System.currentTimeMillis() - LATER_TIME;
                            // If more bytes are waiting and the last repaint was at most 1000 ms
                            // ago, painting is deferred and the dirty bounds keep accumulating
                            // across packets.
                            if (inputStream.available() != 0 && elapsed <= 1000) {
                                break;
                            }
                            if (minX > 0 || maxX > 0 || minY > 0 || maxY > 0) {
                                // The bounds are inclusive, so minX=10 and maxX=19 give a width of
                                // 10.
                                Rectangle updYld = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
                                updYld = updYld.intersection(clipBounds);
                                graphics.setClip(updYld);
                                canvas.paint(graphics);
                            }
                            // Emptying the rectangle only after painting means an area changed by
                            // the next packet starts a fresh region.
                            maxY = -1;
                            maxX = -1;
                            minY = -1;
                            minX = -1;
                            LATER_TIME = System.currentTimeMillis();
                            break;
                        // Unknown selectors are dumped in hex whatever the debug level, and the
                        // packet is dropped.
                        default:
                            if (debug > 1) {
                                System.out.println("Protocol-ERROR: unknown MCS-Application");
                            }
                            printHex(a, 0, a.length);
                    }
                }
            }
        } catch (SocketException pe) {
            // A socket failure ends the thread without calling reportError.
            if (debug > 1) {
                System.out.println("SocketException ");
            }
        } catch (NullPointerException pe) {
            if (debug > 1) {
                System.out.println("NPException " + pe);
            }
            // Null pointers anywhere in the loop end the thread with code 968, which is separate
            // from the generic 970 below.
            reportError(968, null);
        } catch (Exception pe) {
            if (debug > 1) {
                System.out.println("Exception " + pe);
            }
            // Includes an IOException thrown by the available() check in the data case, which sits
            // outside the inner try.
            reportError(970, null);
        }
    }

    /**
     * Milliseconds since construction, truncated to int, so the value wraps after about 2^31 ms,
     * roughly 24.8 days.
     */
    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime2);
    }

    // PER-encoded length: one byte, or two bytes when the high bit is set
    private int readPerLength(byte[] data, int pos, int[] size) {
        byte flag;
        // The high bit of the first byte chooses the one-byte or two-byte form, and size[0]
        // reports 1 or 2 so the caller can step over the length.
        if ((flag = (byte) (data[pos] & 0x80)) == 0) {
            size[0] = 1;
            return unsignedByte(flag);
        }
        size[0] = 2;
        return combineLength(flag, data[pos + 1]);
    }

    /**
     * Returns 0 for licensing packets. Otherwise it returns processPdus' result, and run() reports
     * any nonzero value as error 869.
     */
    private int handleDataPdu(byte[] data, int pos) {
        int macLength = 0;
        int[] lengthSize = new int[1];
        // From offset 4 it skips five bytes to reach the length, which lands at offset 9.
        pos += 4;
        pos++;
        int dataLength = readPerLength(data, pos, lengthSize);
        // With a one-byte length at 9, the flags start at 10; a two-byte length moves them to 11.
        int flagsPos = pos + lengthSize[0];
        // encrypted packet: decrypt the payload behind the flags and the 8-byte signature
        if ((data[flagsPos] & 8) != 0) {
            if (debug > 9) {
                System.out.println("decrypting data");
            }
            // Decrypts from flagsPos+12 to the end of the array, overwriting the ciphertext.
            // Everything read after this point sees plaintext.
            bitBuffer.decrypt(data, flagsPos + 12, data.length - flagsPos - 12, data, flagsPos + 12);
            // Makes the later offsets skip the signature, so with flags at 10 the PDUs start at 22
            // instead of 14.
            macLength = 8;
            if (debug > 9) {
                System.out.println("Encrypted Block Counter/Server is " + serverBlockCounter);
            }
        }
        // licensing packet
        if ((data[flagsPos] & 0x80) != 0) {
            // Skips the 4-byte flags field before the optional signature.
            flagsPos += 4;
            handleLicensePdu(data, flagsPos + macLength);
            return 0;
        }
        return processPdus(data, flagsPos + 4 + macLength, dataLength);
    }

    /**
     * Walks consecutive PDUs until pos reaches the end of the array. It returns 1 if a handler
     * fails or a read goes past the end, 304 for a bad version nibble and 305 for an unknown type.
     */
    private int processPdus(byte[] data, int pos, int remaining) {
        try {
            while (true) {
                if (pos >= data.length) {
                    return 0;
                }
                // Consumes the two length bytes. The length counts from the first of these bytes.
                int pduLength = max(data[pos++], data[pos++]);
                remaining -= pduLength;
                // high nibble is the protocol version, low nibble the PDU type
                if (data[pos] >> 4 != 1) {
                    return 304;
                }
                switch (data[pos] & 0xf) {
                    case 1:
                        if (debug > 1) {
                            System.out.println("DemandActivePDU");
                        }
                        pos++;
                        // Handlers start just after the type byte and report failure with any
                        // nonzero value.
                        if (handleDemandActivePdu(data, pos) != 0) {
                            return 1;
                        }
                        // State is reset only after the Demand Active PDU was handled
                        // successfully.
                        resetState();
                        // Three bytes of the PDU (two length bytes and the type) are already
                        // consumed. For example, a 40-byte PDU starting at 22 leaves pos at 25,
                        // and 25 + 37 = 62 is the start of the next PDU.
                        pos += pduLength - 3;
                        continue;
                    case 2:
                        pos++;
                        if (handleRequestActivePdu(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    case 4:
                        pos++;
                        if (handleDeactivateOtherPdu(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    case 5:
                        pos++;
                        if (handleDeactivateSelfPdu(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    case 6:
                        pos++;
                        if (handleDeactivateAllPdu(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    case 7:
                        if (debug > 8) {
                            System.out.println("calling Data PDU");
                        }
                        pos++;
                        if (handleShareDataPdu(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    default:
                        // An unrecognised type stops the walk, so any PDUs after it in the same
                        // packet are not processed.
                        return 305;
                }
            }
        } catch (ArrayIndexOutOfBoundsException pe) {
            // Truncated or malformed lengths that run past the array end up here instead of
            // propagating to run().
            return 1;
        }
    }
}
