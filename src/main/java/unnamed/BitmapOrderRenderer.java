/*
 * Runs a receive thread that polls a buffered input stream, reads whole packets and dispatches
 * each one on the top six bits of its fourth byte. Data packets may be decrypted in place with a
 * CipherChannel keyed in the constructor. They are then passed either to licensing handling or to
 * processPdus, which walks a chain of length-prefixed PDUs and routes each to a handler by type.
 * After a data packet, run() repaints the dirty rectangle held in minX..maxY once input runs dry
 * or a second has passed, then empties it. The bitmap caches are only allocated when run() starts,
 * and resetState() clears per-order decoding state each time a Demand Active PDU is accepted.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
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
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Serves as both OrderHandler and OrderSink; most of the int and byte fields below are zeroed
 * together by resetState() and start every session from zero.
 */
public class BitmapOrderRenderer extends Thread implements OrderHandler, OrderSink, DataTables, PduConstants {

    public byte[] buffer;
    /**
     * Read position within the packet being handled; run() sets it to 3 for every packet before
     * looking at the selector byte.
     */
    public int offset;
    /**
     * Incremented once for every packet that reaches dispatch, whatever its selector.
     */
    public int packetCount;
    public int colCount;
    public Image screenImage;
    /**
     * Passed with entryCount to sendInputEvents at the top of each loop pass; only the first
     * entryCount entries are meant to be sent.
     */
    public byte[] inputEvents = new byte[120];
    /**
     * A nonzero value makes the next run() iteration call sendInputEvents and then reset it to 0,
     * so queued entries go out within about 50 ms even while no input arrives.
     */
    public int entryCount;
    public int windowId;
    /**
     * Set when the object is created and used as the base time for getElapsedTime().
     */
    public long creationTime = System.currentTimeMillis();
    public int userChannelId;
    public CipherChannel encryptor;
    public CipherChannel secondaryCipher;
    public CipherChannel auxiliaryCipher;
    /**
     * Keyed in the constructor and used by handleDataPdu to decrypt incoming payloads in place.
     */
    public CipherChannel decryptor = new CipherChannel(1);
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
     * Filled in run() with the same four characters and a terminating zero as clientUserName.
     */
    public byte[] clientMachineName;
    public byte[] clientUserName;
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
    public int[] cursorTypes;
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
    public long lastRepaintTime;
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
    public final byte[] goodbyeBytes;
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
    public int pendingOrders;
    public boolean traceEnabled;
    public boolean cron;
    /**
     * Verbosity threshold. Above 1 it logs errors, above 5 thread start, above 8 PDU dispatch and
     * above 9 per-packet traces.
     */
    public int debug;
    public BufferedInputStream inputStream;
    public BufferedOutputStream out;

    // activation: capabilities the server announced, pointer cache
	public int ackCount2;
	public int textFlags;
	public int orderCount;
	public int bitmapCacheFlags;
	public boolean useCompression;
	public boolean useCompressionHeader;
	public boolean bitmapFlagA;
	public boolean bitmapFlagB;
	public boolean bitmapFlagC;
	public boolean bitmapFlagD;
	public boolean bitmapFlagE;
	public boolean orderFlagA;
	public boolean orderFlagB;
	public boolean orderFlagC;
	public boolean orderFlagD;
	public boolean orderFlagE;
	public boolean orderFlagF;
	public boolean orderFlagG;
	public boolean orderFlagH;
	public boolean orderFlagI;
	public boolean orderFlagJ;
	public boolean orderFlagK;
	public boolean orderSupportA;
	public boolean orderSupportB;
	public boolean orderSupportC;
	public boolean orderSupportD;
	public boolean activationFlagA;
	public boolean activationFlagB;
	public boolean activationFlagC;
	public boolean activationFlagD;
	public boolean controlFlagA;
	public boolean controlFlagB;
	public boolean pointerFlag;
	public boolean orderFlagL;
	public boolean deltaCoords;
	public boolean inputsSent;
	public int lastPduLength;
	public byte[] inputBuffer;
	public int inputOffset;
	public int inputLength;
	public int inputEnd;
	public byte[] scratchBuffer = new byte[120];
	public CipherChannel ctrlChannel;
	public byte[] cacheBmpData;
	public byte[][] pointerMasks;
	public int[][] pointerColorData;
	public long timestamp;
	public byte[][] colorCacheEntries;
	public byte[] desktopSaveBuffer;
    public static int[][] pointerProperties;
    public static int currentPointer;
    public int mouseMode;
    public CipherChannel ordering = new CipherChannel(1);
    public int palSize;
    public int accumulatedRows;
    public boolean previousOrder;
    public int style;
    public int height;

    // order decoding state
	public int screenWidth, screenHeight;
	public int screenBpp;
	public byte[] temp;
	public boolean fgBrushApplied;
	public int secondaryOrderLevel;
	public int bitIndex;
	public int primaryOrder;
	public int patLeft, patTop, patWidth, patHeight;
	public int cursorX, cursorY, destBltWidth, destBltHeight;
	public int destBltX, destBltY;
	public int colIndex;
	public int mIndex, nIndex;
	public byte rop2;
	public byte patColor0, patColor1;
	public int srcX, srcY;
	public int brushStyle2, hatchIndex, brushOriginX;
	public int brushFore, brushOriginY, brushBack;
	public int boundsLeft, boundsTop, boundsRight, boundsBottom;
  public boolean extendedFlag;
  public boolean hasNoFlags;
  public boolean boundsDone;
  public int bufferEnd;
  public byte[] spareBuffer;
  public int spareOffset;
  // used variable in 2gether in screenBlt
  public int screenBltLeft, screenBltTop, screenBltWidth, screenBltHeight,
      screenSrcX, screenSrcY;
  public byte screenRop;
  // variables used in memoryBlt
  public int memBltLeft, memBltTop, memBltWidth, memBltHeight;
  public int memSrcX, memSrcY;
  public int memCacheIndex, memCacheId, memCacheCell;
  public int memDestIndex, memSrcIndex;
  public byte memRop;
  // several used variable-groups
  public byte flagB;
  public int mem3Left, mem3Top, mem3Width, mem3Height;
  public int mem3SrcX, mem3SrcY;
  public int mem3CacheIndex, mem3CacheId, mem3CacheCell;
  public byte brushColor1,brushColor2;
  public int brushBaseX, brushBaseY;
  public int rectX,rectY,rectWidth,rectHeight;public int cacheX,cacheY;
  public int saveLeft,saveTop,saveRight,saveBottom;public int bmpWidth,bmpHeight;
  public int cacheIndex,cacheSlot,saveMode;
  public int lineX0,lineY0,lineX1,lineY1,lineStyle,lineMode,lineOpacity,lineColor,lineWidth;
  public byte lineOp;
  public int textColor,textStyle,originX,originY,shapeX,shapeY;
  public int shapeWidth,shapeHeight,penX,penY,penWidth,fontId,fontSize;
  public int clipLeft,clipRight,clipTop,clipBottom,skipLength,objectId;
  public int saveOffset;

    // licensing
    public byte[] packetBuffer;
    public Image image;
    public CipherChannel buffer2;
    public CipherChannel licenseCipher;
    public int eventCount;
    public FileInputStream certIn;		// input stream of the certificate file
    public FileOutputStream certOut;	// output stream of the certificate file
    public int serverId;			// Server ID
    public int serverRevision;
    public int serverLevel;
    public byte flagA;
    public byte flagC;
	public static byte[] screenBuffer;

    /**
     * Wires the cipher key, drawing surface, window and streams together and builds fixed
     * templates. The constructor does not start the thread; calling start() runs run().
     */
    public BitmapOrderRenderer(KeyBlock k, ScreenPanel panel, EmulatorFrame window, int debug, boolean trace, BufferedInputStream bs, BufferedOutputStream bo, boolean secure) {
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
        clientMachineName = new byte[5];
        clientUserName = new byte[5];
        keyMaterial = new byte[32];
        serverSalt = new byte[4];
        serverKey = new byte[64];
        CP1 = false;
        cursorTypes = new int[20];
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
        template[7] = 33;
        template[8] = -128;
        goodbyeBytes = template;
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

        decryptor.setKey(k);
        canvas = panel;
        canvas.setBackground(new Color(0, 0, 0));
        wf = window;
        // A null context is only logged, and construction continues regardless.
        graphics = panel.getGraphics();
        if (graphics == null)
            System.out.println("ALRAM");
        backGraphics = panel.getGraphics();
        // Maximum priority lets the receive and repaint loop run ahead of other threads in the
        // process.
        setPriority(Thread.MAX_PRIORITY);
        // Forces verbosity to at least 1 whatever the caller passes, for example 0 becomes 1.
        this.debug = max(debug, 1);
        traceEnabled = trace;
        inputStream = bs;
        out = bo;
        userChannelId = RdpClient.userChannelId;
        cron = secure;
        // Takes the shared encryptor from RdpClient rather than creating a separate one.
        encryptor = RdpClient.encryptor;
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
        lastRepaintTime = 0L;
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
            clientMachineName[0] = 'H';
            clientMachineName[1] = 'O';
            clientMachineName[2] = 'B';
            clientMachineName[3] = 'B';
            clientMachineName[4] = 0;
            clientUserName[0] = 'H';
            clientUserName[1] = 'O';
            clientUserName[2] = 'B';
            clientUserName[3] = 'B';
            clientUserName[4] = 0;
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
                synchronized (this) { // the GUI thread queues events under the same lock
                if(entryCount>0){
                sendInputEvents(inputEvents,   entryCount);
                entryCount=0;
                }
                }

                if (inputStream != null) {

                    try {
                        // Polling with a 50 ms sleep keeps the thread from blocking inside
                        // readPacket, so the flush above still runs while the link is idle.
                        if (inputStream.available() == 0) {

                            sleep(50);
                            continue;
                        }

                        // An IOException here is swallowed and leaves a null, so no packet is
                        // handled twice.
                        a = readPacket(inputStream);

                    } catch (IOException pe) {
                        a = null;
                    }
                }
                // A stays null until the first packet has been read, so no dispatch happens before
                // that.
                if (a != null) {
                    if (debug > 9) {
                        System.out.println("read something at "+ DateFormat.getTimeInstance().format(new Date()));
                    }
                    offset = 3;
                    packetCount++;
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
                            // After disconnecting, the window is shut down and disposed. disconnect()
                            // clears running, so the loop ends after this pass.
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
                            long elapsed = System.currentTimeMillis() - lastRepaintTime;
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
                            lastRepaintTime = System.currentTimeMillis();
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
        return (int) (System.currentTimeMillis() - creationTime);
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

        if(traceEnabled) RdpClient.traceHex(ret, false);

        return ret;
    }

    // PER-encoded length: one byte, or two bytes when the high bit is set
    private int readPerLength(byte[] data, int pos, int[] size) {
        byte flag;
        // The high bit of the first byte chooses the one-byte or two-byte form, and size[0]
        // reports 1 or 2 so the caller can step over the length.
        if ((flag = (byte) (data[pos] & 0x80)) == 0) {
            size[0] = 1;
            return unsignedByte(data[pos]);
        }
        size[0] = 2;
        return joinBytes((byte) (data[pos] & 0x7f), data[pos + 1]);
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
            decryptor.process(data, flagsPos + 12, data.length - flagsPos - 12, data, flagsPos + 12);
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
            loadCertificate(data, flagsPos + macLength);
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
                int pduLength = joinBytesLittleEndian(data[pos++], data[pos++]);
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
                        if (parseDemandActive(data, pos) != 0) {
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
                        if (handleReqActive(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    case 4:
                        pos++;
                        if (handleDeactivateOther(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    case 5:
                        pos++;
                        if (handleDeactivateSelf(data, pos) != 0) {
                            return 1;
                        }
                        pos += pduLength - 3;
                        continue;
                    case 6:
                        pos++;
                        if (handleDeactivateAll(data, pos) != 0) {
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

	private int parseDemandActive(byte[] shareData, int off) {
		int capabilityLength, capsCount, desktopSaveSize, skip, i;

		off++;
		userId = joinBytesLittleEndian(shareData[off++], shareData[off++]);
		sharedId = readInt32(shareData, off);
		off += 4;
		capabilityLength = joinBytesLittleEndian(shareData[off++], shareData[off++]);
		joinBytesLittleEndian(shareData[off++], shareData[off++]);
		byte[] sourceDescriptor = new byte[capabilityLength];
		for (i = 0; i < capabilityLength; i++) {
			sourceDescriptor[i] = shareData[off++];
		}
		capsCount = joinBytesLittleEndian(shareData[off++], shareData[off++]);
		off += 2;

		for (i = 0; i < capsCount; i++) {
			if (shareData[off + 1] != 0) {
				return 1;
			}
			switch (shareData[off]) {
			case 1:
				if (debug > 9) {
					System.out.println("general Caps");
				}
				off += 4;
				maxWidth = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				maxHeight = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				if ((joinBytesLittleEndian(shareData[off++], shareData[off++]) != 512)) {
					return 1;
				}
				off += 2;
				osMinorType = joinBytes(shareData[off++], shareData[off++]);
				off += 2;
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) return 1;
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					useCompression = true;
				} else {
					useCompression = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					useCompressionHeader = true;
				} else {
					useCompressionHeader = false;
				}
				compressionType = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				off += 2;
				break;

			case 2:
				if (debug > 9) {
					System.out.println("bmp Caps");
				}
				off += 4;
				depth = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagA = true;
				} else {
					bitmapFlagA = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagB = true;
				} else {
					bitmapFlagB = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagC = true;
				} else {
					bitmapFlagC = false;
				}
				screenStride = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				desktopHeight = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				if (debug > 4) {
					System.out.println(screenStride);
				}
				off += 2;
				if (screenStride < 0 || desktopHeight < 0
						|| (long) (screenStride + 1) * (long) (desktopHeight + 1) > Integer.MAX_VALUE) {
					return 1;
				}
				clipBounds = new Rectangle(0, 0, screenStride, desktopHeight);

				screenImage = canvas.createImage(screenStride, desktopHeight);
				if (debug > 9) {
					System.out.println("creating buffer");
				}
				screenBuffer = new byte[(screenStride + 1) * (desktopHeight + 1)];
				if (debug > 9) {
					System.out.println("Buffer created");
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1)
					return 1;
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagD = true;
				} else {
					bitmapFlagD = false;
				}

				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					bitmapFlagE = true;
				}

				off += 6;
				break;

			case 3:

				if (debug > 9) {
					System.out.println("order Caps");
				}
				off += 4;
				off += 16;
				off += 4;
				orderDescriptor = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				ackCount2 = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				off += 2;
				textFlags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				orderCount = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCacheFlags = joinBytesLittleEndian(shareData[off++], shareData[off++]);

				if (shareData[off++] == 1) {
					orderFlagA = true;
				}
				if (shareData[off++] == 1) {
					orderFlagB = true;
				}
				if (shareData[off++] == 1) {
					orderFlagC = true;
				}
				if (shareData[off++] == 1) {
					orderFlagD = true;
				}
				if (shareData[off++] == 1) {
					orderFlagL = true;
				}
				if (shareData[off++] == 1) {
					orderFlagE = true;
				}
				if (shareData[off++] == 1) {
					orderFlagF = true;
				}
				if (shareData[off++] == 1) {
					orderFlagG = true;
				}
				if (shareData[off++] == 1) {
					orderFlagH = true;
				}
				if (shareData[off++] == 1) {
					orderFlagI = true;
				}
				if (shareData[off++] == 1) {
					orderFlagJ = true;
				}
				if (shareData[off++] == 1) {
					orderFlagK = true;
				}
				off += 20;

				byte temp1 = (byte) (unsignedByteValue(shareData[off++]));
				if ((temp1 & ~0x7f) != 0) {
					orderSupportA = true;
				}
				if ((temp1 & 0x20) != 0) {
					orderSupportB = true;
				}
				if ((temp1 & 0x01) != 0) {
					orderSupportC = true;
				}

				byte temp2 = (byte) (unsignedByteValue(shareData[off++]));
				if ((temp2 & 0x20) != 0) {
					orderSupportD = true;
				}

				off += 6;
				desktopSaveSize = readInt32(shareData, off);
				off += 4;
				if (desktopSaveSize < 0) {
					return 1;
				}
				if (debug > 9) {
					System.out.println("creating DesktopSave...");
				}
				desktopSaveBuffer = new byte[desktopSaveSize];
				if (debug > 9) {
					System.out.println("created DesktopSave");
				}
				off += 4;
				off += 4;
				break;

			case 4:

				if (debug > 9) {
					System.out.println("bmpCache Caps");
				}
				off += 4;
				off += 24;
				bitmapCache0Count = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache[0] = new byte[bitmapCache0Count][];
				bitmapCacheKeys[0] = new int[bitmapCache0Count];
				cacheHeights[0] = new int[bitmapCache0Count];

				bitmapCache0Flags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache1Count = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache[1] = new byte[bitmapCache1Count][];
				bitmapCacheKeys[1] = new int[bitmapCache1Count];
				cacheHeights[1] = new int[bitmapCache1Count];
				bitmapCache1Flags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache2Count = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				bitmapCache[2] = new byte[bitmapCache2Count][];
				bitmapCacheKeys[2] = new int[bitmapCache2Count];
				cacheHeights[2] = new int[bitmapCache2Count];
				bitmapCache2Flags = joinBytesLittleEndian(shareData[off++], shareData[off++]);
				break;

			case 5:

				if (debug > 9) {
					System.out.println("control Caps");
				}
				off += 4;

				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					controlFlagA = true;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					controlFlagB = true;
				} else {
					controlFlagB = false;
				}
				joinBytesLittleEndian(shareData[off++], shareData[off++]);
				joinBytesLittleEndian(shareData[off++], shareData[off++]);
				break;

			case 7:

				if (debug > 9) {
					System.out.println("activation Caps");
				}
				off += 4;
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagA = true;
				} else {
					activationFlagA = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagB = true;
				} else {
					activationFlagB = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagC = true;
				} else {
					activationFlagC = false;
				}
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}
				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					activationFlagD = true;
				} else {
					activationFlagD = false;
				}
				break;

			case 8:

				if (debug > 9) {
					System.out.println("pointer Caps");
				}
				off += 4;
				if (joinBytesLittleEndian(shareData[off], shareData[off + 1]) > 1) {
					return 1;
				}

				if (joinBytesLittleEndian(shareData[off++], shareData[off++]) == 1) {
					pointerFlag = true;
				} else {
					pointerFlag = false;
				}
				joinBytesLittleEndian(shareData[off++], shareData[off++]);
				pointerMasks = new byte[20][];
				pointerColorData = new int[20][];
				pointerProperties = new int[20][6];
				break;

			case 9:
				if (debug > 9) {
					System.out.println("share Caps");
				}
				off += 4;
				readInt32(shareData, off);
				off += 4;
				break;

			case 10:

				if (debug > 9) {
					System.out.println("ColorCache Caps");
				}
				off += 4;
				colorCacheEntries = new byte[joinBytesLittleEndian(shareData[off++], shareData[off++])][];

				off += 2;
				break;

			case 13: {
				if (debug > 9) {
					System.out.println("Cap. 13, data are..");
					printHex(shareData, off, shareData.length - off);
				}

				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;
			}
			break;
			case 14:
				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;

				break;

			case 18:
				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;
				break;

			default:
				off += 2;
				skip = joinBytesLittleEndian(shareData[off++], shareData[off++]) - 4;
				off += skip;
				break;
			}
		}

		int result;
		if (debug > 9) {
			System.out.println("now ConfirmActivePDU");
		}
		if ((result = sendConfirmActive()) != 0) {
			if (debug > 1) {
				System.out.println("ERR " + result);
			}
			return result;
		}

		if (debug > 9) {
			System.out.println("now call SendSyncPDU");
		}
		if ((result = sendSyncPdu()) != 0) {
			return result;
		}

		if (debug > 9) {
			System.out.println("now call SendCtrlPDU(4)");
		}
		if ((result = sendControlPdu(4)) != 0) {
			return result;
		}

		if (debug > 9) {
			System.out.println("now call SendCtrlPDU(1)");
		}
		if ((result = sendControlPdu(1)) != 0) {
			return result;
		}

		if (debug > 9) {
			System.out.println("now call SendInputs");
		}
		if (!inputsSent) {
			if ((result = sendHandshake()) != 0) {
				return result;
			}
			inputsSent = true;
		}

		if (debug > 9) {
			System.out.println("now call SendAvailableFonts");
		}
		if ((result = sendFontPdu()) != 0) {
			return result;
		}

		try {
			out.flush();
		}
		catch (IOException err) {
			if (debug > 1) {
				System.out.println("Err while flushing");
			}
			reportError(971, null);
		}

		return 0;
	}

	private int handleReqActive(byte[] req, int off) {
		if (debug > 1) {
			System.out.println("WARNING: ReqActive PDU N.Y.I. !!!");
		}
		return 0;
	}



	private int sendConfirmActive() {
		int packetlen;
		int p2len;
		int totalLength;
		int offset;
		if (debug > 9) {
			System.out.println("ConfirmActivePDU");
		}
		p2len = PduConstants.GENERAL_CAPS.length + PduConstants.BITMAP_CAPS.length + PduConstants.ORDER_CAPS.length +
				PduConstants.SOUND_CAPS.length + PduConstants.BMPCACHE_CAPS.length + PduConstants.CONTROL_CAPS.length +
				PduConstants.ACTIVATION_CAPS.length + PduConstants.GLYPHCACHE_CAPS.length +
				PduConstants.POINTER_CAPS.length + PduConstants.SHARE_CAPS.length + PduConstants.COLORCACHE_CAPS.length +
				PduConstants.INPUT_CAPS.length + PduConstants.FONT_CAPS.length + 4;
		packetlen = p2len + PduConstants.SOURCE_DESCRIPTOR.length + 28;

		KeyBlock kb = new KeyBlock();
		if (RdpClient.encodeBerLength(kb, packetlen) != 0)
			return 1;
		totalLength = packetlen + kb.size + 13;

		byte[] p = new byte[totalLength];

		offset = RdpClient.buildConnectRequest(totalLength, p, packetlen, false);
		p[offset - 4] |= 0x30;
		offset += 8;
		writeUint16Swapped(p2len + PduConstants.SOURCE_DESCRIPTOR.length + 16, p, offset);
		offset += 2;
		p[offset++] = 19;
		offset++;
		writeUint16Swapped(userChannelId + 1, p, offset);
		offset += 2;
		// share id
		if (writeInt32(sharedId, p, offset) != 0)
			return 1;
		offset += 4;
		if (writeUint16Swapped(userId, p, offset) != 0)
			return 1;
		offset += 2;
		// source descriptor length
		if (writeUint16Swapped(PduConstants.SOURCE_DESCRIPTOR.length, p, offset) != 0)
			return 1;
		offset += 2;
		// combined capabilities length
		if (writeUint16Swapped(p2len, p, offset) != 0)
			return 1;
		offset += 2;
		// source descriptor - should be 'M','S','T','S','C',0
		p[offset++] = 'M';
		p[offset++] = 'S';
		p[offset++] = 'T';
		p[offset++] = 'S';
		p[offset++] = 'C';
		p[offset++] = 0;
		// number of capabilities
		writeUint16Swapped(13, p, offset);
		offset += 2;
		offset += 2;
		System.arraycopy(this.capabilities, 0, p, offset, 384);
		if (traceEnabled) {
			RdpClient.traceHex(p, true);
		}
		if (CryptoEngine.cryptChunk(p, 25 + kb.size, totalLength
				- 25 - kb.size, p, 17 + kb.size, false) != 0) {
			if (debug > 1) {
				System.out.println("Error while hashing");
			}
			reportError(969, encryptionErrorText);
		}
		encryptor.process(p, 25 + kb.size, totalLength - 25 - kb.size, p,
				25 + kb.size);
		try {
			out.write(p, 0, totalLength);
		}
		catch (IOException err) {
			return 311;
		}

		return 0;
	}

	private int handleDeactivateOther(byte[] data, int off) {
		if (debug > 1) {
			System.out.println("WARNING: Deactivate Other PDU N.Y.I. !!!");
			if (debug > 9) {
				printHex(data, off, data.length - off);
			}
		}
		return 0;
	}

	private int handleDeactivateSelf(byte[] data, int off) {
		if (debug > 1) {
			System.out.println("WARNING: Deactivate Self PDU N.I.Y. !!!");
			if (debug > 9) {
				printHex(data, off, data.length - off);
			}
		}
		return 0;
	}

	private int handleDeactivateAll(byte[] data, int off) {
		if (debug > 1) {
			System.out.println("Deactivate All PDU");
		}
		if (debug > 9) {
			printHex(data, off, data.length - off);
		}
		Object released = null;
		screenBuffer = null;
		System.gc();
		try {
			sleep(500);
		}
		catch (InterruptedException err) {
			;
		}
		return 0;
	}

	private int handleShareDataPdu(byte[] data, int off) {
		off++;
		if ((joinBytesLittleEndian(data[off++], data[off++]) != userChannelId - 1))
			return 1;
		off += 4;
		off += 1;
		off += 1;
		lastPduLength = joinBytesLittleEndian(data[off++], data[off++]);
		switch (data[off]) {
		case 0x02:
			handleUpdatePdu(data, off + 4, lastPduLength);
			break;

		case 0x1b:
			handlePointerPdu(data, off + 4, lastPduLength);
			break;

		case 0x14:
			handleControlPdu(data, off + 4, lastPduLength);
			break;

		case 0x1f:
			handleSynchronization(data, off + 4, lastPduLength);
			break;

		case 0x07:
		case 0x28:
			if (debug > 1) {
				System.out.println("FontAssign PDU");
			}
			break;

		case 0x22:
			handleBeep(data, off + 4, lastPduLength);
			break;

		case 0x26:
			if (debug > 1) {
				System.out.println("PDU2: " + 0x26);

			}
			break;

		default:
			if (debug > 1) {
				System.out.println("WARNING: PDU2-Type: " + data[off] + " N.Y.I.");
			}
			if (debug > 9) {
				printHex(data, 0, data.length);
			}
			break;
		}
		return 0;
	}
	private int handleUpdatePdu(byte[] data, int off, int length) {
		if (debug > 9) {
			System.out.println("UpdatePDU");
		}
		switch (data[off]) {
		case 0:
			return parseOrders(data, off + 2, length);
		case 1:
			return updateBitmap(data, off + 2);
		case 2:
			return updatePalette(data, off + 2);
		case 3:
			return updateSynchronize(data, off + 2, length);
		}
		return 1;

	}

    private void handleControlPdu(byte[] data, int pos, int l) {
        int action = joinBytesLittleEndian(data[pos++], data[pos++]);
        switch (action) {
            case 1:
                if (debug > 4) System.out.println("reqCtrl");
                break;
            case 2:
                if (debug > 4) System.out.println("GrantControl");
                break;
            case 3:
                if (debug > 4) System.out.println("detach");
                break;
            case 4:
                if (debug > 4) System.out.println("Cooperate");
                break;
        }
        controlId = joinBytesLittleEndian(data[pos++], data[pos++]);
        controlValue = readInt32(data, pos);
    }

    private void handleSynchronization(byte[] data, int pos, int l) {
        if (debug > 1)
            if (joinBytesLittleEndian(data[pos++], data[pos++]) != 1) {
                System.out.println("no Synchronization");
            }
        joinBytesLittleEndian(data[pos++], data[pos++]);	//discard pad2Octets
    }

    private void handleBeep(byte[] data, int pos, int l) {
        if (debug > 4) System.out.println("BeepPDU");
        readInt32(data, pos);
        pos += 4;
        readInt32(data, pos);
        pos += 4;
        Toolkit.getDefaultToolkit().beep();

    }

    private int sendSyncPdu() {
        byte[] buffer = new byte[48];

        if (debug > 9) System.out.println("Send Sync PDU");
        RdpClient.buildConnectRequest(buffer.length, buffer, 34, false);
        buffer[26] = 0x16;						//pdutype
        buffer[27] = 0x0;
        writeUint16Swapped(0x17, buffer, 28);
        writeUint16Swapped(userChannelId + 1, buffer, 30);
        writeUint16Swapped(userChannelId - 1, buffer, 32);
        writeUint16Swapped(0x1, buffer, 34);
        RdpClient.copyBytes(OrderSink.synchronizeHeader, buffer, 36, 10);

        writeUint16Swapped(userChannelId - 1, buffer, 46);				// targetUser
        if (traceEnabled) {
            RdpClient.traceHex(buffer, true);
        }
        if (CryptoEngine.cryptChunk(buffer, 26, 22, buffer, 18, false) != 0) {
            if (debug > 1)
                System.out.println("Error while hashing");
            reportError(872, null);
        }
        encryptor.process(buffer, 26, 22, buffer, 26);
        try {
            out.write(buffer, 0, 48);	
        } catch (IOException e) {
            if (debug > 1) System.out.println("IO Exc");
            return 401;
        }
        if (debug > 9) System.out.println("Sync PDU sent!");
        return 0;
    }

    private int sendControlPdu(int ctrlType) {
        byte[] buffer = new byte[52];
        offset = RdpClient.buildConnectRequest(buffer.length, buffer, 38, false);
        writeUint16Swapped(26, buffer, 26);					// pdu length
        writeUint16Swapped(0x17, buffer, 28);	//pdutype
        writeUint16Swapped(userChannelId + 1, buffer, 30);
        writeUint16Swapped(userChannelId - 1, buffer, 32);

        writeUint16Swapped(0x1, buffer, 34);
        controlHeader[8] = (byte) ctrlType;
        RdpClient.copyBytes(controlHeader, buffer, 36, 10);

        writeUint16Swapped(controlId, buffer, 46);

        writeInt32(controlValue, buffer, 48);

        if (traceEnabled) {
            RdpClient.traceHex(buffer, true);
        }
        if (CryptoEngine.cryptChunk(buffer, 26, 26, buffer, 18, false) != 0) {
            if (debug > 1)
                System.out.println("Error while hashing");
            reportError(873, null);
        }
        encryptor.process(buffer, 26, 26, buffer, 26);
        try {
            out.write(buffer, 0, 52);	
        } catch (IOException e) {
            if (debug > 1) System.out.println("IO Exc");
            return 401;
        }
        if (debug > 9) System.out.println("Ctrl PDU sent!");
        return 0;
    }

    // send the confirm packet
    private int sendHandshake() {

        byte[] data = new byte[84];
        int offset=RdpClient.buildConnectRequest(84, data, 58+12, false);
        int offset2=offset;

        offset+=8;	// room for the 8 byte hash
        writeInt32(getElapsedTime(), OrderSink.inputPduTemplate, 22);
        writeInt32(getElapsedTime(), OrderSink.inputPduTemplate, 34);
        writeInt32(getElapsedTime(), OrderSink.inputPduTemplate, 46);

        RdpClient.copyBytes(OrderSink.inputPduTemplate,data,offset,58);

        if(traceEnabled) RdpClient.traceHex(data, true);
        if(CryptoEngine.cryptChunk(data, offset2+8, 58, data, offset2, false) != 0) {
            if(debug > 1) System.out.println("Error while hashing");
            reportError(969, encryptionErrorText);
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

        if(traceEnabled) RdpClient.traceHex(data, true);
        if(CryptoEngine.cryptChunk(data, start, totalLen - start, data,
                start - 8, false) != 0) {
            if(debug > 1) System.out.println("Error while hashing");
            reportError(969, encryptionErrorText);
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

        if(debug > 9) System.out.println("Font PDU sent");
        return 0;
    }

    private int updateBitmap(byte[] buffer, int offset) {
        /*------------------------------------*
		 The regular drawing function, called
		 on an updatePDU of type BITMAP
		 *-----------------------------------*/
        int count = 0;
        int col = 0;
        try {
            if (debug > 4)
                System.out.println("UpdateBitmap");
            int nrBitmaps = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);												// numofBitmaps
            for (int i = 0; i < nrBitmaps; i++) {	// for each bitmap
                if (debug > 9)
                    printHex(buffer, offset, 32);
                left = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);					// LEFT
                top = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);						// top
                right = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);				// right	
                bottom = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);               //bottom	
                width = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);									// width of current bitmap
                height = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);							// height of current bitmap
                joinBytesLittleEndian(buffer[offset++], buffer[offset++]);						// currently unknown
                if (debug > 9)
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
                    if (debug > 9)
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
            if (debug > 1) {
                System.out.println("negArrSize: Wid " + width + ",Hei " + height);
                RdpClient.dumpHex(buffer, buffer.length);
            }
            reportError(991, protocolErrorText);
        } catch (Exception e) {
            if (debug > 1)
                System.out.println(e + "in UpdBmp");
            if (debug > 9)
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
            if (debug > 4)
                System.out.println("UpdatePalette");
            int numOfCols = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
            if (debug > 9)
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
            reportError(993, protocolErrorText);
        } catch (Exception e) {
            if (debug > 1)
                System.out.println(e + " in UpdPal");
            reportError(994, null);
        }
        return 0;
    }

    private int updateSynchronize(byte[] buffer, int offset, int len) {
        /*-------------------------------------------------------*	
			for now, an updateSyncPDU is discarded.
		*-------------------------------------------------------*/
        if (debug > 4)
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
                    if (debug > 9) {
                        System.out.println("SystemPtrType");
                        printHex(buffer, offset, buffer.length - offset);
                        return;
                    }
                    break;
                case 2:
                    if (debug > 9) {
                        System.out.println("MonoPtrType");
                        return;
                    }
                    break;
                case 3:
                    if (debug > 9) {
                        System.out.println("PointerPos");
                        return;
                    }
                    break;
                case 6: {								// color pointer
                    if (debug > 9)
                        System.out.println("ColPtrAttribs");
                    offset += 2;	// pad
                    // CacheIndex
                    pointerCacheIndex = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    int[] pointerProps = pointerProperties[pointerCacheIndex];
                    if (pointerProps == null)
                        if (debug > 9)
                            System.out.println("Props  null");
                    for (iter = 0; iter < 6; iter++) {
                        pointerProps[iter] = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    }

                    pointerMasks[pointerCacheIndex] = new byte[pointerProperties[pointerCacheIndex][4]];
                    pointerColorData[pointerCacheIndex] = new int[pointerProperties[pointerCacheIndex][5] / 3];
                    byte[] pointerDataBuffer = pointerMasks[pointerCacheIndex];
                    int[] pointerColors = pointerColorData[pointerCacheIndex];
                    if (pointerColors == null)
                        if (debug > 9)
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
                        colorIndex -= 2 * pointerProps[2];
                    }
                    //MaskData				 	
                    int maskIndex = (pointerProps[3] - 1) * pointerProps[2] / 8;
                    for (iter = pointerProps[3] - 1; iter >= 0; iter--) {
                        for (pix1 = 0; pix1 < pointerProps[2] / 8; pix1++) {
                            pointerDataBuffer[maskIndex] = buffer[offset++];
                            maskIndex++;
                        }
                        maskIndex -= 2 * pointerProps[2] / 8;
                    }
                    return;
                }
                case 7:								// cached	
                    offset += 2;	// pad
                    currentPointer = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
                    classifyPointer();
                    canvas.setCursor(new Cursor(cursorTypes[currentPointer]));
                    return;
                default:
                    System.out.println("unknown Ptr");
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            if (debug > 1) System.out.println("ARRAY EXCEPTION");
            if (debug > 9) {
                System.out.println("3,4= " + pointerProperties[pointerCacheIndex][3] + " " + pointerProperties[pointerCacheIndex][4]);
                System.out.println("k,l,cacheindex,offset,len" + iter + " " + pix1 + " " + pointerCacheIndex + " "
                        + offset + " " + buffer.length);
            }
            reportError(960, null);
        } catch (Exception e) {
            if (debug > 1)
                System.out.println(e + " in PtrPDU");
            reportError(964, null);
        }
    }

	private int parseOrders(final byte[] data, final int orderStart, final int orderLength) {

		buffer = data;
		offset = orderStart;

		if (debug > 9) {
			System.out.println("UpdateOrders");
		}
		// skip padding
		offset += 2;
		// number of orders
		int numberOrders = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);

		if (debug > 9) {
			System.out.println("NumberOfOrders= " + numberOrders);

		}
		// skip padding
		offset += 2;

		for (int i = 0; i < numberOrders; i++) {
			if (debug > 5) {
				System.out.println("ORDER No. " + i);
			}
			if (debug > 6) {
				printHex(buffer, offset, 5 * debug);
			}
			// get the control flags
			if (((buffer[offset] & 1) == 0)) {
				if (debug > 1) {
					System.out.println("NO STANDARD");
				}
				if (debug > 9) {
					printHex(buffer, offset, buffer.length - offset);
				}
			}
			boolean secondary;
			if (((buffer[offset] & 2) != 0)) {
				secondary = true;
			} else {
				secondary = false;
			}
			if (((buffer[offset] & 4) != 0)) {
				boundsEnabled = true;
			} else {
				boundsEnabled = false;
			}
			boolean isPrimaryType;
			if (((buffer[offset] & 8) != 0)) {
				isPrimaryType = true;
			} else {
				isPrimaryType = false;
			}
			if (((buffer[offset] & 0x10) != 0)) {
				deltaCoords = true;
			} else {
				deltaCoords = false;
			}
			if (((buffer[offset] & 0x20) != 0)) {
				boundsDone = true;
			} else {
				boundsDone = false;
			}
			if (((buffer[offset] & 0x40) != 0)) {
				hasNoFlags = true;
			} else {
				hasNoFlags = false;
			}
			if (((buffer[offset] & ~0x7f) != 0)) {
				extendedFlag = true;
			} else {
				extendedFlag = false;
			}
			offset++; // increase after flag detection
			if (isPrimaryType) {
				primaryOrder = unsignedByteValue(buffer[offset++]);
			}

			if (secondary) {
				final int boffset = 8
										+ joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				offset += 2; // skip flags
				final int boundsType = unsignedByteValue(buffer[offset++]);
				switch (boundsType) {
					case 0:
						offset = cacheBitmap(buffer, offset, boffset, false);
						break;
					case 1:
						offset = cacheColorTable(buffer, offset, boffset);
						break;
					case 2:
						offset = cacheBitmap(buffer, offset, boffset, true);
						break;
					case 3:
						offset = skipGlyphOrder(buffer, offset, boffset);
						break;
					default:
						if (debug > 1) {
							System.out.println("unknown secondary order");
						}
						if (debug > 9) {
							printHex(buffer, offset, buffer.length - offset);
						}
						return 1;
				}
			} 

			// primary order
			else {
				if (debug > 9) {
					System.out
						.println("PrimaryOrdersType is " + primaryOrder);
				}
				switch (primaryOrder) {
					case 0:
						offset = destBlt();
						break;
					case 1:
						offset = patBlt();
						break;
					case 2:
						offset = screenBlt();
						break;
					case 5:
						System.out.println("Warning: Text");
						offset = skipText(buffer, offset, deltaCoords,
							boundsEnabled, hasNoFlags, extendedFlag,
							orderLength);
						break;
					case 6:
						System.out.println("Warning: ExtendedText");
						offset = readFlags(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength,
									true);
						break;
					case 7:
						System.out.println("Warning: Frame");
						offset = skipFrame(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags,
								extendedFlag, orderLength);
						break;
					case 8:
						System.out.println("Warning: Rectangle");
						offset = skipRectangle(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength);
						break;
					case 9:
						System.out.println("Warning: Line");
						offset = drawLine();
						break;
					case 10:
						offset = drawOpaqueRectangle();
						break;
					case 11:
						offset = saveRestoreDesktop();
						break;
					case 13:
						offset = memoryBlt();
						break;
					case 14:
						offset = memory3WayBlt();
						break;
					case 22:
						System.out.println("WARNING: PL");
						offset = readEncodingHeader();
						break;
					case 27:
						System.out.println("WARNING: GI");
						offset = skipGlyphIndex();
						break;
					case 28:
						System.out.println("WARNING: UT");
						printHex(buffer, offset, buffer.length - offset);
						offset = readFlags(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength,
								false);
						break;
					case 29:
						System.out.println("Warning: ExtendedText");
						printHex(buffer, offset, buffer.length - offset);
						offset = readFlags(buffer, offset, deltaCoords, boundsEnabled,
								hasNoFlags, extendedFlag, orderLength,
								false);
						break;
					case 30:
						System.out.println("Warning: LongText");
						printHex(buffer, offset, buffer.length - offset);
						break;
					case 31:
						System.out
							.println("Warning: ExtendedLongText");
						printHex(buffer, offset, buffer.length - offset);
						break;
					case 32:
						System.out.println("Warning: DesktopOrigin");
						offset = skipDesktopOrigin();
						break;
					default:
						System.out.println("unknown primary order Number "
											+ primaryOrder);
						return 1;
				}
			}
		}
		if (debug > 9) {
			System.out.println("All orders handled");
		}
		return 0;
	}

	// Reads the bounding rectangle of an order; returns the new offset
	private int parseBounds(byte[] mbuffer, int moffset) {
		// 1 byte of bound flags

		int left = 0, top = 0, right = 0, bottom = 0, newip = 0, wip = 0, hip = 0, lip = 0;
		if (debug > 9) {
			System.out.println("gettin' bounds");
		}
		boolean hasLeft, hasTop, hasRight, hasBottom, hasLeftDelta, hasTopDelta, hasRightDelta, hasBottomDelta;
		if (((mbuffer[moffset] & 1) != 0)) {
			hasLeft = true;
		} else {
			hasLeft = false;
		}
		if (((mbuffer[moffset] & 2) != 0)) {
			hasTop = true;
		} else {
			hasTop = false;
		}
		if (((mbuffer[moffset] & 4) != 0)) {
			hasRight = true;
		} else {
			hasRight = false;
		}
		if (((mbuffer[moffset] & 8) != 0)) {
			hasBottom = true;
		} else {
			hasBottom = false;
		}
		if (((mbuffer[moffset] & 0x10) != 0)) {
			hasLeftDelta = true;
		} else {
			hasLeftDelta = false;
		}
		if (((mbuffer[moffset] & 0x20) != 0)) {
			hasTopDelta = true;
		} else {
			hasTopDelta = false;
		}
		if (((mbuffer[moffset] & 0x40) != 0)) {
			hasRightDelta = true;
		} else {
			hasRightDelta = false;
		}
		if (((mbuffer[moffset] & ~0x7f) != 0)) {
			hasBottomDelta = true;
		} else {
			hasBottomDelta = false;
		}
		moffset++;

		if (hasLeft) {
			left = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsLeft = left;
		}
		if (hasLeftDelta) {
			lip = mbuffer[moffset++];
			boundsLeft += lip;
		}
		if (hasTop) {
			top = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsTop = top;
		}
		if (hasTopDelta) {
			top = mbuffer[moffset++];
			
			boundsTop += top;
		}
		if (hasRight) {
			right = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsRight = right;
		}
		if (hasRightDelta) {
			wip = mbuffer[moffset++];
			boundsRight += wip;
		}
		if (hasBottom) {
			bottom = joinBytesLittleEndian(mbuffer[moffset++], mbuffer[moffset++]);
			boundsBottom = bottom;
		}
		if (hasBottomDelta) {
			bottom = mbuffer[moffset++];
			boundsBottom += bottom;
		}
		if (debug > 9) {
			System.out.println("BOUNDS ARE: " + boundsLeft + " " + boundsTop + " "
								+ boundsRight + " " + boundsBottom);
		}
		return moffset;
	}

	// Destination Blt order
	private int destBlt() {
		try {
			byte deltaLeft = 0;
			byte deltaTop = 0;

			boolean hasLeft = false;
			boolean hasTop = false;
			boolean hasWidth = false;
			boolean hasHeight = false;
			boolean hasRop = false;

			if (debug > 4) {
				System.out.print("DestinationBlt");

				if (boundsEnabled) {
					System.out.println("BOUNDS");
				} else {
					System.out.println();
				}

			}
			if (!hasNoFlags) {
				if (((buffer[offset] & 1) != 0)) {
					hasLeft = true;
				}
				if (((buffer[offset] & 2) != 0)) {
					hasTop = true;
				}
				if (((buffer[offset] & 4) != 0)) {
					hasWidth = true;
				}
				if (((buffer[offset] & 8) != 0)) {
					hasHeight = true;
				}
				if (((buffer[offset] & 0x10) != 0)) {
					hasRop = true;
				}
				offset++;
			}
			if (boundsEnabled && !boundsDone) {
				offset = parseBounds(buffer, offset);
			}
			if (!deltaCoords) {
				if (hasLeft) {
					destBltX = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasTop) {
					destBltY = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasWidth) {
					destBltWidth = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasHeight) {
					destBltHeight = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}

			} else {
				if (hasLeft) {
					deltaLeft = buffer[offset++];
					destBltX += deltaLeft;
				}
				if (hasTop) {
					deltaTop = buffer[offset++];
					destBltY += deltaTop;
				}
				if (hasWidth) {
					destBltWidth += buffer[offset++];
				}
				if (hasHeight) {
					destBltHeight += buffer[offset++];
				}
			}
			if (hasRop) {
				rop = buffer[offset++];
			}
			if (debug > 9) {
				System.out.println("ROP= " + rop);
				System.out.println("LTWH=" + destBltX + " " + destBltY + " "
									+ destBltWidth + " " + destBltHeight);
			}
			Rectangle destBounds = new Rectangle(destBltX, destBltY, destBltWidth,
								destBltHeight);
			if (boundsEnabled) {
				destBounds = destBounds.intersection(new Rectangle(boundsLeft, boundsTop,
								boundsRight - boundsLeft + 1, boundsBottom
										- boundsTop + 1));
			}
			destBounds = destBounds.intersection(clipBounds);
			drawWidth = destBounds.width;
			drawHeight = destBounds.height;
			drawX = destBounds.x;
			drawY = destBounds.y;
			if (destBounds.isEmpty()) {
				return offset;
			}

			// invert the destination
			if (rop == 85) {
				int counter = 0;
				for (int i = 0; i < drawHeight; i++) {
					counter = (drawY + i) * screenStride + drawX;
					for (int j = 0; j < drawWidth; j++) {
						screenBuffer[counter] = (byte) ~screenBuffer[counter];
						counter++;
					}
				}
			} else {
				switch (rop) {
					case 0x0: // fill with 0
						byte[] cache = new byte[drawWidth];
						int counter = drawY * screenStride + drawX;
						for (int i = 0; i < drawHeight; i++) {

							System.arraycopy(cache, 0, screenBuffer, counter,
									drawWidth);
							counter += screenStride;
						}
						break;
					case 0xffffffff: // fill with -1
						cache = new byte[drawWidth];
						for (int i = 0; i < drawWidth; i++) {
							cache[i] = (byte) 0xffffffff;
						}
						counter = drawY * screenStride + drawX;
						for (int i = 0; i < drawHeight; i++) {
							System.arraycopy(cache, 0, screenBuffer, counter,
									drawWidth);
							counter += screenStride;
						}
						break;
					default:
						System.out
							.println("Warning: unknown ROP " + rop + " in DstBlt");
				}
			}

		} catch (ArrayIndexOutOfBoundsException ae) {
			if (debug > 1) {
				System.out.println("ARRAY INDEX EXC in DesBlt");
				System.out.println("m,n,SourceX,Y,LTWH,rl,cl" + mIndex
									+ " " + nIndex + " " + srcX + " " + srcY);
				System.out.println(drawX + " " + drawY + " " + drawWidth + " " + drawHeight
									+ " " + bitmapCacheKeys[memCacheId][colIndex]
									+ " " + cacheHeights[memCacheId][colIndex]);

			}
			reportError(972, protocolErrorText);
		} catch (Exception e) {

			if (debug > 1) {
				System.out.println(e + "in DesBlt");
			}
			reportError(973, null);
		}
		updateBounds();
		return offset;
	}

	// Pattern Blt order
	private int patBlt() {
		try {
			if (debug > 4) {
				System.out.print("Pattern Blt");

				if (boundsEnabled) {
					System.out.println("BOUNDS");
				} else {
					System.out.println();
				}
			}
			boolean hasPatLeft, hasPatTop, hasPatWidth, hasPatHeight, hasColor0, hasColor1, hasBrushStyle,
									hasRop, hasBrushFore, hasBrushBack, hasHatch, hasPattern;
			hasPatLeft = hasPatTop = hasPatWidth = hasPatHeight = hasColor0 = hasColor1 = hasBrushStyle = hasRop = hasBrushFore = hasBrushBack = hasHatch = hasPattern = false;

			if (!extendedFlag) {
				if (((buffer[offset] & 1) != 0)) {
					hasPatLeft = true;
				}
				if (((buffer[offset] & 2) != 0)) {
					hasPatTop = true;
				}
				if (((buffer[offset] & 4) != 0)) {
					hasPatWidth = true;
				}
				if (((buffer[offset] & 8) != 0)) {
					hasPatHeight = true;
				}
				if (((buffer[offset] & 0x10) != 0)) {
					hasRop = true;
				}
				if (((buffer[offset] & 0x20) != 0)) {
					hasColor0 = true;
				}
				if (((buffer[offset] & 0x40) != 0)) {
					hasColor1 = true;
				}
				if (((buffer[offset] & ~0x7f) != 0)) {
					hasBrushFore = true;
				}
				offset++;
				if (!hasNoFlags) {
					if (((buffer[offset] & 1) != 0)) {
						hasBrushBack = true;
					}
					if (((buffer[offset] & 2) != 0)) {
						hasBrushStyle = true;
					}
					if (((buffer[offset] & 4) != 0)) {
						hasHatch = true;
					}
					if (((buffer[offset] & 8) != 0)) {
						hasPattern = true;
					}
					offset++;
				}
			}
			if (boundsEnabled && !boundsDone) {
				offset = parseBounds(buffer, offset);
			}

			if (!deltaCoords) {
				if (hasPatLeft) {
					patLeft = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasPatTop) {
					patTop = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasPatWidth) {
					patWidth = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}
				if (hasPatHeight) {
					patHeight = joinBytesLittleEndian(buffer[offset++], buffer[offset++]);
				}

			} else {
				if (hasPatLeft) {
					patLeft += buffer[offset++];
				}
				if (hasPatTop) {
					patTop += buffer[offset++];
				}
				if (hasPatWidth) {
					patWidth += buffer[offset++];
				}
				if (hasPatHeight) {
					patHeight += buffer[offset++];
				}
			}
			if (hasRop) {
				rop2 = buffer[offset++];
			}
			if (debug > 9) {
				System.out.println("ROP= " + rop2);
				System.out.println("PAT: LTWH=" + patLeft + " " + patTop + " "
									+ patWidth + " " + patHeight);
			}

			// each color is followed by 2 skipped bytes
			if (hasColor0) {
				patColor1 = buffer[offset++];
				offset += 2;
			}
			if (hasColor1) {
				patColor0 = buffer[offset++];
				offset += 2;
			}

			if (hasBrushFore) {
				brushFore = unsignedByteValue(buffer[offset++]);
			}
			if (hasBrushBack) {
				brushBack = unsignedByteValue(buffer[offset++]);
			}
			if (hasBrushStyle) {
				brushStyle2 = unsignedByteValue(buffer[offset++]);
			}
			if (debug > 9) {
				System.out.println("Brush: " + brushFore + " " + brushBack);
			}

			if (debug > 9) {
				System.out.println("Style is " + brushStyle2);
			}

			if (brushStyle2 == 3) {
				if (hasHatch) {
					brushPattern[0] = buffer[offset++];
				}
			} else {
				if (hasHatch) {
					hatchIndex = unsignedByteValue(buffer[offset++]);
				}
			}

			// remaining 7 bytes of the brush pattern
			if (hasPattern) {
				if (debug > 9) {
					System.out
						.println("PAT:now getting new BrushPattern");
				}
				System.arraycopy(buffer, offset, brushPattern, 1, 7);
				offset += 7;
			}

			Rectangle destBounds = new Rectangle(patLeft, patTop, patWidth, patHeight);

			if (boundsEnabled) {
				destBounds = destBounds.intersection(new Rectangle(boundsLeft, boundsTop,
								boundsRight - boundsLeft + 1, boundsBottom
										- boundsTop + 1));
			}
			destBounds = destBounds.intersection(clipBounds);
			drawWidth = destBounds.width;
			drawHeight = destBounds.height;
			drawX = destBounds.x;
			drawY = destBounds.y;
			if (destBounds.isEmpty()) {
				return offset;
			}

			if (debug > 9) {
				System.out.println("Brush: " + brushOriginX + " "
									+ this.brushOriginY);
			}

			byte[] brushData = new byte[8];
			switch (brushStyle2) {
				case 0:
					break;
				case 1:
					return offset;
				case 2:
					switch (hatchIndex) {
						case 0:
							for (int i = 0; i < 8; i++) {
								brushData[i] = horizontalPattern[i];
							}
							break;
						case 1:
							for (int i = 0; i < 8; i++) {
								brushData[i] = verticalPattern[i];
							}
							break;
						case 2:
							for (int i = 0; i < 8; i++) {
								brushData[i] = diagonalPattern[i];
							}
							break;
						case 3:
							for (int i = 0; i < 8; i++) {
								brushData[i] = reverseDiagonalPattern[i];
							}
							break;
						case 4:
							for (int i = 0; i < 8; i++) {
								brushData[i] = hatchPattern[i];
							}
							break;
						case 5:
							for (int i = 0; i < 8; i++) {
								brushData[i] = checkerPattern[i];
							}
							break;
						default:
							if (debug > 5) {
								System.out
									.println("Hatch Number "
												+ hatchIndex
												+ " unknown");
							}
							return offset;
					}
					break;
				case 3:
					System.arraycopy(brushPattern, 0, brushData, 0, 8);
					break;
				default:
					if (debug > 1) {
						System.out.println("Error occured in " + "PatternBltStyle");
					}
					return offset;
			}
			rotateBitPlanes(brushData, (drawX - brushOriginX) % 8,
								(drawY - this.brushOriginY) % 8);
			int numRowFill = (drawWidth + 7) / 8;
			int numColFill = (drawHeight + 7) / 8;
			if (debug > 9) {
				System.out.println("NumRowFill= " + numRowFill + " NumColFill= "
									+ numColFill);
				System.out.println("blowupBrush");
			}
			// expand the 8x8 brush into 8 rows of numRowFill tiles
			byte[] brushImg = new byte[64 * numRowFill];
			for (int i = 0; i < 8; i++) {
				int s = 8 * numRowFill * i;
				for (int m = 0; m < 8; m++) {
					if (((brushData[i] & ~0x7f) != 0)) {
						for (int h = s; h < numRowFill * 8 + s; h += 8) {

							brushImg[h] = patColor1;
						}
					} else {
						for (int h = s; h < numRowFill * 8 + s; h += 8) {

							brushImg[h] = patColor0;
						}
					}
					brushData[i] = (byte) (brushData[i] << 1);
					s++;
				}
			}
			if (debug > 9) {
				System.out.println("drawBrush");
			}
			// draw all full bands of 8 rows
			int destCounter = 0;
			int sourceCounter = 0;
			int counterWi = numRowFill * 8;
			for (int m = 0; m < numColFill - 1; m++) {
				destCounter = (drawY + m * 8) * screenStride + drawX;

				sourceCounter = 0;
				for (int i = 0; i < 8; i++) {

					for (int k = 0; k < (drawWidth); k++) {
						screenBuffer[destCounter] = (byte) applyRop3(rop2, screenBuffer[destCounter],
											0, brushImg[sourceCounter++]);
						destCounter++;
					}
					destCounter += (screenStride - drawWidth);
					sourceCounter += (counterWi - drawWidth);

				} // end row
			}

			// remaining rows

			if (debug > 9) {
				System.out.println("1st loop done");
			}
			int last = 8 * (numColFill - 1);
			destCounter = (drawY + last) * screenStride + drawX;

			sourceCounter = 0;
			for (int m = 0; m < drawHeight - last; m++) {

				for (int i = 0; i < drawWidth; i++) {
					screenBuffer[destCounter] = (byte) applyRop3(rop2, screenBuffer[destCounter],
										0, brushImg[sourceCounter++]);
					destCounter++;
				}
				destCounter += (screenStride - drawWidth);
				sourceCounter += (counterWi - drawWidth);

			}

		} catch (ArrayIndexOutOfBoundsException ae) {
			if (debug > 1) {
				System.out
					.println("ArrayIndExc: T,i,m,n,L"
								+ drawY + " " + this.bitIndex + " " + mIndex + " " + nIndex
								+ " " + drawX);
			}
			reportError(974, protocolErrorText);
		} catch (Exception e) {
			if (debug > 1) {
				System.out.println(e + " in PatBlt");
			}
			reportError(975, null);
		}

		updateBounds();
		return offset;
	}


  private int screenBlt () {
    int hasLeft = 0;
    int hasTop = 0;
    int hasWidth = 0;
    int hasHeight = 0;
    int hasRop = 0;
    int hasSrcX = 0;
    int hasSrcY = 0;
    try {

      if (debug > 4) {
          System.out.print ("ScreenBlt");
          if (boundsEnabled)
              System.out.println ("BOUNDS");
          else
              System.out.println ();
      }

      if (!(hasNoFlags)) {

          if ((buffer[offset] & 0x1) != 0)
              hasLeft = 1;
          if ((buffer[offset] & 0x2) != 0)
              hasTop = 1;
          if ((buffer[offset] & 0x4) != 0)
              hasWidth = 1;
          if ((buffer[offset] & 0x8) != 0)
              hasHeight = 1;
          if ((buffer[offset] & 0x10) != 0)
              hasRop = 1;
          if ((buffer[offset] & 0x20) != 0)
              hasSrcX = 1;
          if ((buffer[offset] & 0x40) != 0)
              hasSrcY = 1;

          offset++;
      } // !hasNoFlags

      if (boundsEnabled && !boundsDone)
        offset = parseBounds (buffer, offset);

      if (!(deltaCoords)) {
            if (hasLeft != 0)
                screenBltLeft = joinBytesLittleEndian (buffer[offset++],
                                                       buffer[offset++]);
            if (hasTop != 0)
                screenBltTop = joinBytesLittleEndian (buffer[offset++],
                                                      buffer[offset++]);
            if (hasWidth != 0)
                screenBltWidth = joinBytesLittleEndian (buffer[offset++],
                                                        buffer[offset++]);
            if (hasHeight != 0)
                screenBltHeight = joinBytesLittleEndian (buffer[offset++],
                                                         buffer[offset++]);
      } // !delta
      else {
        if (hasLeft != 0)
            screenBltLeft += buffer[offset++];
        if (hasTop != 0)
            screenBltTop += buffer[offset++];
        if (hasWidth != 0)
            screenBltWidth += buffer[offset++];
        if (hasHeight != 0)
            screenBltHeight += buffer[offset++];
      } // delta

      if (debug > 9)
          System.out.println ("LTWH="+screenBltLeft+" "+
                              screenBltTop+" "+
                              screenBltWidth+" "+
                              screenBltHeight);

      if (hasRop != 0)
          screenRop = buffer[offset++];
      if (debug > 9)
          System.out.println ("ROP= "+screenRop);

      if (!(deltaCoords)) {
            if (hasSrcX != 0)
                screenSrcX = joinBytesLittleEndian (buffer[offset++],
                                                    buffer[offset++]);
            if (hasSrcY != 0)
                screenSrcY = joinBytesLittleEndian (buffer[offset++],
                                                    buffer[offset++]);
      } // !delta
      else {
        if (hasSrcX != 0)
            screenSrcX += buffer[offset++];
        if (hasSrcY != 0)
            screenSrcY += buffer[offset++];
      }// delta

      srcX = screenSrcX;
      srcY = screenSrcY;

      if (debug > 9)
          System.out.println ("Sx,Sy "+srcX+" "+srcY);

      //
      // we have now setup coords etc..,
      // now the real work
      //

      // intersect with the bounds from the order header

      Rectangle temp1 = new Rectangle (screenBltLeft,
                             screenBltTop,
                             screenBltWidth,
                             screenBltHeight);

      if (boundsEnabled)
          temp1 = temp1.intersection (new Rectangle (boundsLeft,
                                                boundsTop,
                                                boundsRight-boundsLeft+1,
                                                boundsBottom-boundsTop+1));

      // intersect to windowrectungle to handle clipping
      Rectangle temp2 = temp1.intersection (clipBounds);

      drawWidth = temp2.width;
      drawHeight = temp2.height;
      drawX = temp2.x;
      drawY = temp2.y;

      srcX += drawX - screenBltLeft;
      srcY += drawY - screenBltTop;

      if (screenRop != (byte)0xcc) {
          /*
           * complicated ROP- object scrambling
           *
           * double (double-)loop to catch cases where source and
           * destination overlaps in x.
           */
          if (drawY < srcY
              ||
              (drawY == srcY
               &&
               srcX > drawX)) {
              if (debug > 9)
                  System.out.println ("1st CASE");

              int m,n,i,j;
              m = drawY*screenStride+drawX;
              n = srcY*screenStride+srcX;
              for (j = 0;j < drawHeight;j++) {
                for (i = 0;i < drawWidth;i++) {
                  screenBuffer[(drawY+j)*screenStride+drawX+i] =
                    (byte)applyRop2(screenRop, screenBuffer[m], screenBuffer[n]);
                  m++;
                  n++;
                }
                m+=screenStride-drawWidth;
                n+=screenStride-drawWidth;
              }
          } // forward work case
          else {
              if (debug > 9)
                  System.out.println ("2nd CASE");
                      int m,n,i,j;
                      m = (drawY+drawHeight-1)*screenStride+drawX+drawWidth-1;
                      n = (srcY+drawHeight-1)*screenStride+srcX+drawWidth-1;
                      for (j = drawHeight-1;j >= 0;j--) {
                        for (i = drawWidth-1;i >= 0;i--) {
                          screenBuffer[(drawY+j)*screenStride+drawX+i] =
                            (byte)applyRop2(screenRop, screenBuffer[m], screenBuffer[n]);
                          m--;
                          n--;
                        }
                        m-=screenStride-drawWidth;
                        n-=screenStride-drawWidth;
                      }
                } // end of 2nd Case
            } // ROP !=0xcc
          else {
            // ROP special case 0xcc: plain row copies
            if (drawY < srcY
                ||
                (drawY == srcY
                &&
                srcX > drawX)) {
                if (debug > 9)
                    System.out.println ("1st CASE");

                int m,n,j;
                n = srcY*screenStride+srcX;
                m = drawY*screenStride+drawX;
                for (j = 0;j < drawHeight;j++) {
                  System.arraycopy (screenBuffer, n, screenBuffer, m, drawWidth);
                  n+=screenStride;
                  m+=screenStride;
                }
            } // forward work case
            else {
                if (debug > 9)
                    System.out.println ("2nd CASE");

                int m,n,j;
                n = (srcY+drawHeight-1)*screenStride+srcX;
                m = (drawY+drawHeight-1)*screenStride+drawX;
                for (j = drawHeight-1;j >= 0;j--) {
                  System.arraycopy (screenBuffer, n, screenBuffer, m, drawWidth);
                  n-=screenStride;
                  m-=screenStride;
                }
            } // 2nd case
    } // ROP special case 0xcc

    // reset bounds info to NULL
    updateBounds ();
    } // try
    catch (ArrayIndexOutOfBoundsException e) {
        reportError (976, protocolErrorText);
    } // end try catch
    catch (Exception e) {
          reportError (977, null);
    } // other exceptions
    return offset;
  } // screenBlt

  private int memoryBlt () {
    int hasCacheId = 0;
    int hasLeft = 0;
    int hasTop = 0;
    int hasWidth = 0;
    int hasHeight = 0;
    int hasRop = 0;
    int hasSrcX = 0;
    int hasSrcY = 0;
    int hasCacheIndex = 0;
    try {

      if (debug > 5) {
          System.out.print ("MemoryBlt");
          if (boundsEnabled)
              System.out.println ("BOUNDS");
          else
              System.out.println ();
      }

      if (!extendedFlag) {
          if ((buffer[offset] & 0x01) != 0)
              hasCacheId = 1;
          if ((buffer[offset] & 0x02) != 0)
              hasLeft = 1;
          if ((buffer[offset] & 0x04) != 0)
              hasTop = 1;
          if ((buffer[offset] & 0x08) != 0)
              hasWidth = 1;
          if ((buffer[offset] & 0x10) != 0)
              hasHeight = 1;
          if ((buffer[offset] & 0x20) != 0)
              hasRop = 1;
          if ((buffer[offset] & 0x40) != 0)
              hasSrcX = 1;
          if ((buffer[offset] & 0x80) != 0)
              hasSrcY = 1;

          offset++;
          if (!(hasNoFlags)) {
              if ((buffer[offset] & 0x01) != 0)
                  hasCacheIndex = 1;
              offset++;
          }
      } // get flags

      if (boundsEnabled && !boundsDone)
        offset = parseBounds (buffer, offset);

      if (hasCacheId != 0) {
          memCacheId = unsignedByteValue (buffer[offset++]);
          memCacheCell = unsignedByteValue (buffer[offset++]);
      }

      if (!(deltaCoords)) {
            if (hasLeft != 0)
                memBltLeft = joinBytesLittleEndian (buffer[offset++],
                                                    buffer[offset++]);
            if (hasTop != 0)
                memBltTop = joinBytesLittleEndian (buffer[offset++],
                                                   buffer[offset++]);
            if (hasWidth != 0)
                memBltWidth = joinBytesLittleEndian (buffer[offset++],
                                                     buffer[offset++]);
            if (hasHeight != 0)
                memBltHeight = joinBytesLittleEndian (buffer[offset++],
                                                      buffer[offset++]);
      } // !delta
      else {
        if (hasLeft != 0)
            memBltLeft += buffer[offset++];
        if (hasTop != 0)
            memBltTop += buffer[offset++];
        if (hasWidth != 0)
            memBltWidth += buffer[offset++];
        if (hasHeight != 0)
            memBltHeight += buffer[offset++];
      } // delta

      if (hasRop != 0)
          memRop = buffer[offset++];
      if (debug > 9)
          System.out.println ("ROP= "+memRop);

      if (!(deltaCoords)) {
            if (hasSrcX != 0)
                memSrcX = joinBytesLittleEndian (buffer[offset++],
                                                 buffer[offset++]);
            if (hasSrcY != 0)
                memSrcY = joinBytesLittleEndian (buffer[offset++],
                                                 buffer[offset++]);
      } // !delta
      else {
        if (hasSrcX != 0)
            memSrcX += buffer[offset++];
        if (hasSrcY != 0)
            memSrcY += buffer[offset++];
      } // delta

      if (hasCacheIndex != 0)
          memCacheIndex = joinBytesLittleEndian (buffer[offset++],
                                                 buffer[offset++]);

      byte [] bmpData = bitmapCache[memCacheId][memCacheIndex];
      if (bmpData == null) {
          if (debug > 1)
              System.out.println ("Cache points to NULL");
          return offset;
      }
      int rl = cacheHeights[memCacheId][memCacheIndex];
      int cl = bitmapCacheKeys[memCacheId][memCacheIndex];

      srcX = memSrcX;
      srcY = memSrcY;
      if (srcX < 0)
          srcX = 0;
      if (srcY < 0)
          srcY = 0;

      Rectangle temp1 = new Rectangle (memBltLeft,
                             memBltTop,
                             memBltWidth,
                             memBltHeight);
      if (boundsEnabled) {
          temp1 = temp1.intersection (new Rectangle (boundsLeft,
                                                     boundsTop,
                                                     boundsRight-boundsLeft+1,
                                                     boundsBottom-boundsTop+1));
          // move srcX
          srcX += temp1.x-memBltLeft;
          // move srcY
          srcY += temp1.y-memBltTop;
      }

      // intersect to framerectungle to handle clipping
      Rectangle temp2 = temp1.intersection (clipBounds);

      drawWidth = temp2.width;
      drawHeight = temp2.height;
      drawX = temp2.x;
      drawY = temp2.y;

      srcX = srcX % cl;
      srcY = srcY % rl;
      if (rl - srcY < drawHeight)
          drawHeight = rl - srcY;
      if (cl - srcX < drawWidth)
          drawWidth = cl - srcX;

      // keep the drawing inside the screen
      if (drawY + drawHeight > desktopHeight)
          drawHeight = desktopHeight - drawY;
      if (drawX + drawWidth > screenStride)
          drawWidth = screenStride - drawX;

      // cached bitmaps are stored bottom-up
      if (memRop != (byte)0xcc) {
          int m = drawY*screenStride+drawX;
          int n = (rl-srcY-1)*cl+srcX;
          for (int j=0;j < drawHeight;j++) {
            for (int i=0;i < drawWidth;i++) {
              screenBuffer[m] = (byte)applyRop2 (memRop, screenBuffer[m], bmpData[n]);
              m++;
              n++;
            }
            m+=screenStride-drawWidth;
            n-=cl+drawWidth;
          }
      }
      else {
          int n = (rl-srcY-1)*cl+srcX;
          int m = drawY*screenStride+drawX;
          for (int j=0;j < drawHeight;j++) {
            System.arraycopy (bmpData, n, screenBuffer, m, drawWidth);
            n-=cl;
            m+=screenStride;
          }
      }
    } // try
    catch (ArrayIndexOutOfBoundsException e) {
        if (debug > 1)
            System.out.println ("ARRAY INDEX EXC in MemBlt");
        if (debug > 9) {
            System.out.println ("m,n,SourceX,Y,LTWH,rl,cl,ROP"+memDestIndex+" "+memSrcIndex+" "+
                                srcX+" "+srcY+" "+memRop);
            System.out.println (drawX+" "+drawY+" "+drawWidth+" "+drawHeight+" "+
                                bitmapCacheKeys[memCacheId][memCacheIndex]+" "+
                                cacheHeights[memCacheId][memCacheIndex]);
            System.out.println ("MEM:LTWH"+memBltLeft+" "+memBltTop+" "+
                                memBltWidth+" "+memBltHeight);
            if (boundsEnabled)
                System.out.println ("LTRB "+boundsLeft+" "+boundsTop+" "+
                                    boundsRight+" "+boundsBottom);
        }
        reportError (978, protocolErrorText);
    } // if ArrayIndex
    catch (Exception e) {
        if (debug > 1) {
             System.out.println (e+" in MemBlt");
        }
        reportError (979, protocolErrorText);
    } // other exceptions
    updateBounds (); // reset bounds
    return offset;
  } // memoryBlt

  private int memory3WayBlt () {

      int m = 0,n = 0;
      byte []rowFill = null;
      int NumRowFill = 0;

      // get my order-depended stuff
      int hasMemCacheId = 0;
      int hasCl = 0,
          hasCm = 0,
          hasCn = 0,
          hasCo = 0,
          hasFlagB = 0;

      int hasDb = 0,
          hasDc = 0;

      int hasEa = 0,
          hasD9 = 0,
          hasEz = 0,
          hasE2 = 0,
          hasEt = 0,
          hasEw = 0;

      int hasBrushPattern     = 0,
          hasCacheKeys        = 0;

      try {

      if (debug > 5) {
          System.out.print ("Memory3WayBlt");
          if (boundsEnabled)
              System.out.println ("BOUNDS");
          else
              System.out.println ();
      }

      // read in flags
      if (!extendedFlag) {
            if ((buffer[offset] & 0x01) != 0)
                hasMemCacheId = 1;
            if ((buffer[offset] & 0x02) != 0)
                hasCl = 1;
            if ((buffer[offset] & 0x04) != 0)
                hasCm = 1;
            if ((buffer[offset] & 0x08) != 0)
                hasCn = 1;
            if ((buffer[offset] & 0x10) != 0)
                hasCo = 1;
            if ((buffer[offset] & 0x20) != 0)
                hasFlagB = 1;

            if ((buffer[offset] & 0x40) != 0)
                hasDb = 1;
            if ((buffer[offset] & 0x80) != 0)
                hasDc = 1;

            offset++;
        } // get regular flags
        if (!extendedFlag && !hasNoFlags) {
          // get some more flags
          if ((buffer[offset] & 0x01) != 0)
              hasEa = 1;

          if ((buffer[offset] & 0x02) != 0)
              hasD9 = 1;

          if ((buffer[offset] & 0x04) != 0)
              hasEz = 1;

          if ((buffer[offset] & 0x08) != 0)
              hasE2 = 1;

          if ((buffer[offset] & 0x10) != 0)
              hasEt = 1;

          if ((buffer[offset] & 0x20) != 0)
              hasEw = 1;

          if ((buffer[offset] & 0x40) != 0)
              hasBrushPattern = 1;

          if ((buffer[offset] & 0x80) != 0)
              hasCacheKeys = 1;

          offset++;
        } //getMoreFlags

        if (boundsEnabled && !boundsDone)
          offset = parseBounds (buffer, offset);

        if (hasMemCacheId != 0) {
            mem3CacheId = unsignedByteValue (buffer[offset++]);
            mem3CacheCell = unsignedByteValue (buffer[offset++]);
        }

        if (!(deltaCoords)) {
          // non-delta coordinates are delivered
            if (hasCl != 0)
                mem3Left = joinBytesLittleEndian (buffer[offset++],
                                                  buffer[offset++]);
            if (hasCm != 0)
                mem3Top = joinBytesLittleEndian (buffer[offset++],
                                                 buffer[offset++]);
            if (hasCn != 0)
                mem3Width = joinBytesLittleEndian (buffer[offset++],
                                                   buffer[offset++]);
            if (hasCo != 0)
                mem3Height = joinBytesLittleEndian (buffer[offset++],
                                                    buffer[offset++]);
        } // not delta
        else {
          // delta coordinates
          if (hasCl != 0)
              mem3Left += buffer[offset++];
          if (hasCm != 0)
              mem3Top += buffer[offset++];
          if (hasCn != 0)
              mem3Width += buffer[offset++];
          if (hasCo != 0)
              mem3Height += buffer[offset++];
        } // delta

        if (mem3Left > screenStride
            ||
            mem3Width > screenStride
            ||
            mem3Top > desktopHeight
            ||
            mem3Height > desktopHeight) {
            if (debug > 1) {
                System.out.println ("CoordinateERROR: following data are misinterpreted, offset is "+offset);
                RdpClient.dumpHex (buffer, buffer.length);
            }
        }

        if (hasFlagB != 0)
            flagB = buffer[offset++];
        if (debug > 9) {
            System.out.println ("LTWH="+mem3Left+" "+mem3Top+" "+
                                mem3Width+" "+mem3Height);
            System.out.println ("ROP= "+flagB);
        }

        if (!(deltaCoords)) {
          // non-delta coordinates are delivered
            if (hasDb != 0) {
                mem3SrcX=
                  joinBytesLittleEndian (buffer[offset++],
                                         buffer[offset++]);
            }
            if (hasDc != 0)
                mem3SrcY=
                  joinBytesLittleEndian (buffer[offset++],
                                         buffer[offset++]);
        } // not delta
        else {
          // delta coordinates
          if (hasDb != 0) {
            mem3SrcX += buffer[offset++];
          }
          if (hasDc != 0)
              mem3SrcY += buffer[offset++];
        } // delta

        if (hasEa != 0) {
          brushColor2 = buffer[offset++];
          offset += 2;
        }
        if (hasD9 != 0) {
          brushColor1 = buffer[offset++];
          offset += 2;
        }
        if (hasEz != 0)
            brushBaseX = unsignedByteValue (buffer[offset++]);

        if (hasE2 != 0)
            brushBaseY = unsignedByteValue (buffer[offset++]);

        if (hasEt != 0) {
          brushStyle = unsignedByteValue (buffer[offset++]);
        }
        if (brushStyle == 3) {
          if (hasEw != 0)
              brushPattern2[0] = buffer[offset++];
        }
        else {
          if (hasEw != 0) {
            brushHatch = unsignedByteValue (buffer[offset++]);
          }
        }

        if (hasBrushPattern != 0) {
          if (debug > 9)
              System.out.println ("MEM3:now getting new BrushPattern");
          System.arraycopy (buffer, offset, brushPattern2, 1, 7);
          offset +=7;
        }

        if (hasCacheKeys != 0) {
            mem3CacheIndex = joinBytesLittleEndian (buffer[offset++],
                                                     buffer[offset++]);
        }

        // now use that data
        byte [] bmpData = bitmapCache[mem3CacheId][mem3CacheIndex];
        int rl = cacheHeights[mem3CacheId][mem3CacheIndex];
        int cl = bitmapCacheKeys[mem3CacheId][mem3CacheIndex];
        if (debug > 9)
            System.out.println ("BmpCache is"+mem3CacheIndex);
        if (bmpData == null) {
            System.out.println ("Cache points to NULL");
            return offset;
        }
        srcX = mem3SrcX;
        srcY = mem3SrcY;

        // intersect with the bounds from the order header

        Rectangle temp1 = new Rectangle (mem3Left,
                               mem3Top,
                               mem3Width,
                               mem3Height);
        if (boundsEnabled) {
            temp1 = temp1.intersection (new Rectangle (boundsLeft,
                                                       boundsTop,
                                                       boundsRight-boundsLeft+1,
                                                       boundsBottom-boundsTop+1));
            // move srcX
            srcX += temp1.x-mem3Left;
            // move srcY
            srcY += temp1.y-mem3Top;
        }

        // intersect to framerectungle to handle clipping
        Rectangle temp2 = temp1.intersection (clipBounds);

        drawWidth = temp2.width;
        drawHeight = temp2.height;
        drawX = temp2.x;
        drawY = temp2.y;

        byte []brush = new byte[8];
        switch (brushStyle) {
          case 0: break;
          case 1: return offset; // no mem3blt on solid brushes !
          case 2: switch (brushHatch) {
              case 0: for (int i=0;i < 8;i++) brush[i] = horizontalPattern[i];
                      break;
              case 1: for (int i=0;i < 8;i++) brush[i] = verticalPattern[i];
                      break;
              case 2: for (int i=0;i < 8;i++) brush[i] = diagonalPattern[i];
                      break;
              case 3: for (int i=0;i < 8;i++) brush[i] = reverseDiagonalPattern[i];
                      break;
              case 4: for (int i=0;i < 8;i++) brush[i] = hatchPattern[i];
                      break;
              case 5: for (int i=0;i < 8;i++) brush[i] = checkerPattern[i];
                      break;
              default: return offset;
            }
            break;
          case 3: System.arraycopy (brushPattern2, 0, brush, 0, 8);
                  break;
          default: return offset;
        } // switch brushtype

        rotateBitPlanes (brush, (drawX-brushOriginX) % 8, (drawY-brushOriginY) % 8);

        {
            // expand the 8x8 brush into 8 colour rows
            NumRowFill = (drawWidth + 7) / 8;
            int rowAlignedWidth = 8 * NumRowFill;
            int NumColFill = (drawHeight + 7) / 8;

            if (debug > 9)
                System.out.println ("blowupBrush");
            rowFill = new byte[rowAlignedWidth * 8];
            for (int i = 0; i < 8; i++) {
                int k = rowAlignedWidth * i;
                for (int j = 0; j < 8; j++) {
                    if ((brush[i] & 0x80) != 0) {
                      for (int p=k;p < k+rowAlignedWidth;p+=8) {
                            rowFill[p] = brushColor2;
                        }
                    }
                    else {
                      for (int p=k;p < k+rowAlignedWidth;p+=8) {
                            rowFill[p] = brushColor1;
                        }
                    }
                    brush[i] <<= 1;
                    k++;
                } // for j
            } // for i

            srcX = srcX % cl;
            srcY = srcY % rl;

            if (drawHeight > rl - srcY) {
                drawHeight = rl - srcY;
            }
            if (drawWidth > cl - srcX) {
                drawWidth = cl - srcX;
            }
        }

        // draw row-wise
        int dest = drawY*screenStride+drawX;
        int src = (rl-srcY-1)*cl+srcX;
        for (m=0;m < drawHeight;m++) {
          int x = m%8*NumRowFill*8;
          for (n=0;n < drawWidth;n++) {
            screenBuffer[dest] = (byte)applyRop3 (flagB, screenBuffer[dest], bmpData[src], rowFill[x]);
            dest++;
            src++;
            x++;
        }
        dest+=screenStride-drawWidth;
        src-=cl+drawWidth;
      }

      } // try
    catch (ArrayIndexOutOfBoundsException e) {
        if (debug > 1) {
          System.out.println ("ERR: m,n,NumRowFill "+m+" "+n+" "+
                              NumRowFill);
          System.out.println ("cl,rl,sx,sy "+cacheHeights[mem3CacheId][mem3CacheIndex]+
                              " "+
                              bitmapCacheKeys[mem3CacheId][mem3CacheIndex]+" "+
                              srcX+" "+srcY);
        }

        reportError (980, protocolErrorText);
      } // if ArrayIndex
    catch (Exception e) {
                    // unexpected exception type
        if (debug > 1) {
             System.out.println (e+" in Mem3Blt");
        }
        reportError (981, null);
    } // other exceptions
      updateBounds (); // reset bounds
      return offset;
  } // mem3blt

  private int skipText (byte[] buffer, int offset, boolean CharFlag, boolean BkGndFlag, boolean OpaqueBounds, boolean variableFlag, int flag) {
    if (debug > 4)
	System.out.println ("Text NOT IMPLEMENTED");
    return offset;
  }

  // Glyph Index order: not drawn, only stepped over; it has up to three field-flag bytes
  private int skipGlyphIndex () {
      int fieldFlags = 0;
      int flagBytes = 3 - (extendedFlag ? 2 : 0) - (hasNoFlags ? 1 : 0);
      for (int i = 0; i < flagBytes; i++)
          fieldFlags |= unsignedByteValue (buffer[offset++]) << (8 * i);
      if (boundsEnabled && !boundsDone)
        offset = parseBounds (buffer, offset);
      int c = deltaCoords ? 1 : 2;
      // cache id, accel, char inc, redundant, back and fore colour, bk and op rectangle, brush, x, y
      int[] fieldSizes = {1, 1, 1, 1, 3, 3, c, c, c, c, c, c, c, c, 1, 1, 1, 1, 7, c, c};
      for (int i = 0; i < fieldSizes.length; i++)
          if ((fieldFlags & (1 << i)) != 0)
              offset += fieldSizes[i];
      // the glyph data, led by its length
      if ((fieldFlags & (1 << 21)) != 0)
          offset += 1 + unsignedByteValue (buffer[offset]);
      return offset;
  }

  private int readEncodingHeader () {
      if (hasNoFlags) {
          System.out.println ("shortEncoding, data are...");
          printHex (buffer, offset, 3);
          offset+=3;
      }
      else if (!(deltaCoords)) {
                  System.out.println ("normalEncoding,"+
                                      "no delta, data are...");
                  printHex (buffer, offset, 13);
                  offset+=13;
              }
      else {
           System.out.println ("normalEncoding, delta, data are...");
           printHex (buffer, offset, 3);
           offset+=3;
      }
      return offset;
    }


  private int readFlags(byte buf[],int off,boolean flag1,boolean flag2,
                        boolean flag3,boolean flag4,int flag5,boolean flag6)
  {
    boolean fBrush=false,hasXPos=false,hasYPos=false,fBkColor=false;
    boolean fBkMix=false,fOpRedundantMix=false,fOpMix=false,fBkRedundantMix=false;
    boolean fCaFlags=false,hasCY=false,fFgFast=false,hasBkColor=false;
    boolean hasFont=false,hasFontSize=false,hasClipLeft=false,hasClipTop=false;
    boolean hasClipRight=false,hasClipBottom=false,hasSkipData=false;

    if(debug>4)System.out.println("ExtendedText, not fully implemented");

    if(flag4)
    {
      if(debug>9)System.out.println("no Encoding Flags");
      return off;
    }
    if((buf[off]&0x01)!=0)fBrush=true;
    if((buf[off]&0x02)!=0)hasXPos=true;
    if((buf[off]&0x04)!=0)hasYPos=true;
    if((buf[off]&0x08)!=0)fBkColor=true;
    if((buf[off]&0x10)!=0)fBkMix=true;
    if((buf[off]&0x20)!=0)fOpRedundantMix=true;
    if((buf[off]&0x40)!=0)fOpMix=true;
    if((buf[off]&0x80)!=0)fBkRedundantMix=true;
    off++;
    if(!flag3)
    {
      if((buf[off]&0x01)!=0)fCaFlags=true;
      if((buf[off]&0x02)!=0)hasCY=true;
      if((buf[off]&0x04)!=0)fFgFast=true;
      if((buf[off]&0x08)!=0)hasBkColor=true;
      if((buf[off]&0x10)!=0)hasFont=true;
      if((buf[off]&0x20)!=0)hasFontSize=true;
      if((buf[off]&0x40)!=0)hasClipLeft=true;
      if((buf[off]&0x80)!=0)hasClipTop=true;
      off++;
      if((buf[off]&0x01)!=0)hasClipRight=true;
      if((buf[off]&0x02)!=0)hasClipBottom=true;
      if((buf[off]&0x04)!=0)hasSkipData=true;
      //flag 0x08 of the third byte is not used
      if((buf[off]&0x08)!=0){}
      off++;
    }

    if(fBrush)
    {
      objectId=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(!flag1)
    {
      if(hasXPos)originX=joinBytesLittleEndian(buf[off++],buf[off++]);
      if(hasYPos)originY=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    else
    {
      if(hasXPos)originX+=buf[off++];
      if(hasYPos)originY+=buf[off++];
    }
    if(debug>9)System.out.println("Start: X "+originX+" ,Y "+originY);
    if(fBkColor)
    {
      textStyle=buf[off];off+=3;
    }
    if(fBkMix)
    {
      textColor=buf[off];off+=3;
    }
    if(fOpRedundantMix)
    {
      shapeX=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(fOpMix)
    {
      shapeY=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(fBkRedundantMix)
    {
      shapeWidth=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(fCaFlags)
    {
      shapeHeight=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(hasCY)
    {
      penX=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(fFgFast)
    {
      penY=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(hasBkColor)
    {
      penWidth=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(hasFont)
    {
      fontId=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(debug>9)System.out.println("FONT ID "+fontId);
    if(hasFontSize)
    {
      fontSize=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    if(!flag1)
    {
      if(hasClipLeft)clipLeft=joinBytesLittleEndian(buf[off++],buf[off++]);
      if(hasClipTop)clipTop=joinBytesLittleEndian(buf[off++],buf[off++]);
      if(hasClipRight)clipRight=joinBytesLittleEndian(buf[off++],buf[off++]);
      if(hasClipBottom)clipBottom=joinBytesLittleEndian(buf[off++],buf[off++]);
    }
    else
    {
      if(hasClipLeft)clipLeft+=buf[off++];
      if(hasClipTop)clipTop+=buf[off++];
      if(hasClipRight)clipRight+=buf[off++];
      if(hasClipBottom)clipBottom+=buf[off++];
    }
    if(debug>9)
    {
      System.out.print("Clip LTRB "+clipLeft+" "+clipTop+" ");
      System.out.println(clipRight+" "+clipBottom);
    }
    if(hasSkipData)
    {
      skipLength=unsignedByteValue(buf[off++]);
      if(!flag6){off+=2;skipLength-=2;}
      off+=skipLength;
      if(!flag6)off-=2;
    }

    return off;
  }

  private int skipFrame(byte buf[],int off,boolean flag1,boolean flag2,boolean flag3,
                        boolean flag4,int flag5)
  {
    System.out.println("Frame NOT implemented");
    return off;
  }

  private int skipRectangle(byte buf[],int off,boolean flag1,boolean flag2,boolean flag3,
                        boolean flag4,int flag5)
  {
    System.out.println("Rectangle NOT implemeted");
    return off;
  }

  private int drawLine()
  {
    boolean hasLineWidth=false,hasStartX=false,hasStartY=false,
                      hasEndX=false,hasEndY=false,hasStyle=false,
                      hasOpcode=false,hasOpacity=false,hasBrush=false,
                      hasPen=false;

    if(debug>5)
    {
      System.out.print("Line");
      if(boundsEnabled)System.out.println("BOUNDS");else System.out.println();
    }
    //flags
    if(!extendedFlag)
    {
      if((buffer[offset]&0x01)!=0)hasLineWidth=true;
      if((buffer[offset]&0x02)!=0)hasStartX=true;
      if((buffer[offset]&0x04)!=0)hasStartY=true;
      if((buffer[offset]&0x08)!=0)hasEndX=true;
      if((buffer[offset]&0x10)!=0)hasEndY=true;
      if((buffer[offset]&0x20)!=0)hasStyle=true;
      if((buffer[offset]&0x40)!=0)hasOpcode=true;
      if((buffer[offset]&0x80)!=0)hasOpacity=true;
      offset++;
      if(!hasNoFlags)
      {
        if((buffer[offset]&0x01)!=0)hasBrush=true;
        if((buffer[offset]&0x02)!=0)hasPen=true;
        offset++;
      }
    }
    if(boundsEnabled&&!boundsDone)offset=parseBounds(buffer,offset);
    if(hasLineWidth)lineWidth=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
    if(!deltaCoords)
    {
      if(hasStartX)lineX0=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
      if(hasStartY)lineY0=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
      if(hasEndX)lineX1=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
      if(hasEndY)lineY1=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
    }
    else
    {
      if(hasStartX)lineX0+=buffer[offset++];
      if(hasStartY)lineY0+=buffer[offset++];
      if(hasEndX)lineX1+=buffer[offset++];
      if(hasEndY)lineY1+=buffer[offset++];
    }
    if(hasStyle){lineStyle=buffer[offset++];offset+=2;}
    //the operation byte is decremented in place in the buffer
    if(hasOpcode)lineOp=--buffer[offset++];
    if(hasOpacity)lineOpacity=buffer[offset++];
    if(hasBrush)lineMode=buffer[offset++];
    if(hasPen){lineColor=buffer[offset++];offset+=2;}
    drawWidth=Math.abs(lineX1-lineX0)+1;
    drawHeight=Math.abs(lineY1-lineY0)+1;
    drawX=min(lineX0,lineX1);
    drawY=min(lineY0,lineY1);
    if(boundsEnabled)
    {
      int bbRight=min(drawX+drawWidth,boundsRight);
      int bbBottom=min(drawY+drawHeight,boundsBottom);
      drawX=max(drawX,boundsLeft);
      drawY=max(drawY,boundsTop);
      drawWidth=bbRight-drawX;drawHeight=bbBottom-drawY;
    }
    if(lineX0!=lineX1)
    {
      double k=(double)(lineY1-lineY0)/(lineX1-lineX0);
      if(Math.abs(k)<=1){if(lineX0<lineX1)for(int j=0;j<(lineX1-lineX0);j++)
      {
        plotLinePixel(lineX0+j,lineY0+(int)(k*j));
      }
      else for(int j=0;j<(lineX0-lineX1);j++)
      {
        plotLinePixel(lineX0-j,lineY0-(int)(k*j));
      }
      }
      else{if(lineY0<lineY1)for(int j=0;j<(lineY1-lineY0);j++)
      {
        plotLinePixel(lineX0+(int)(j/k),lineY0+j);
      }
      else for(int j=0;j<(lineY0-lineY1);j++)
      {
        plotLinePixel(lineX0-(int)(j/k),lineY0-j);
      }
      }
    }
    else
    {
      int y=Math.min(lineY0,lineY1);
      for(int j=0;j<(Math.max(lineY0,lineY1)-y);j++)
      {
        plotLinePixel(lineX0,y+j);
      }
    }
    updateBounds();
    return offset;
  }

  private void plotLinePixel(int x,int y)
  {
    if(x<0||x>=screenStride||y<0||y>=screenBuffer.length/screenStride)return;
    int idx=y*screenStride+x;
    screenBuffer[idx]=(byte)applyRop2(lineOp,screenBuffer[idx],(byte)lineColor);
  }

  private int drawOpaqueRectangle()
  {byte scr[]=screenBuffer;//local copy of the screen buffer
    boolean hasColor=false;
    boolean hasX=false,hasY=false,hasWidth=false,hasHeight=false;
    boolean hasData1=false,hasData0=false,hasRef=false;
    try
    {
      if(debug>4)
      {
        System.out.print("OpaqueRectangle");
        if(boundsEnabled)System.out.println("BOUNDS");else System.out.println();
      }
      if(!extendedFlag)
      {
        if(!hasNoFlags)
        {
          if((buffer[offset]&0x01)!=0)hasX=true;
          if((buffer[offset]&0x02)!=0)hasY=true;
          if((buffer[offset]&0x04)!=0)hasWidth=true;
          if((buffer[offset]&0x08)!=0)hasHeight=true;
          if((buffer[offset]&0x10)!=0)hasData1=true;
          if((buffer[offset]&0x20)!=0)hasData0=true;
          if((buffer[offset]&0x40)!=0)hasRef=true;
          offset++;
        }
        if(boundsEnabled&&!boundsDone)offset=parseBounds(buffer,offset);
        if(!deltaCoords)
        {
          if(hasX)rectX=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
          if(hasY)rectY=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
          if(hasWidth)rectWidth=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
          if(hasHeight)rectHeight=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
        }
        else
        {
          if(hasX)rectX+=buffer[offset++];
          if(hasY)rectY+=buffer[offset++];
          if(hasWidth)rectWidth+=buffer[offset++];
          if(hasHeight)rectHeight+=buffer[offset++];
        }
      }
      if(hasData1){fillColor=buffer[offset++];}
      if(hasData0)offset++;if(hasRef)offset++;
      Rectangle rectB=new Rectangle(rectX,rectY,rectWidth,rectHeight);
      if(boundsEnabled)
      {
        rectB=rectB.intersection(new Rectangle(boundsLeft,boundsTop,
                                               boundsRight-boundsLeft+1,
                                               boundsBottom-boundsTop+1));
      }
      rectB=rectB.intersection(clipBounds);
      drawWidth=rectB.width;drawHeight=rectB.height;
      drawX=rectB.x;drawY=rectB.y;//clipped bounds
      if(rectB.isEmpty())return offset;
      int w=drawWidth,h=drawHeight;int st=screenStride;
      int x=drawX,y=drawY;byte c=fillColor;byte tmp[]=new byte[w];
      for(int i=0;i<w;i++)
      {
        tmp[i]=c;
      }
      int off=y*st+x;
      for(int i=0;i<h;i++){System.arraycopy(tmp,0,scr,off,w);off+=st;}
      Graphics g=canvas.getGraphics();
      if(g==null||palette==null){if(g!=null)g.dispose();return offset;}
      g.setClip(rectB);
      g.setColor(palette[unsignedByteValue(c)]);
      g.fillRect(drawX,drawY,drawWidth,drawHeight);
      g.setClip(-1,-1,-1,-1);
      g.dispose();
    }
    catch(ArrayIndexOutOfBoundsException arb){reportError(982,protocolErrorText);}
    catch(Exception ex)
    {
      if(debug>1)System.out.println(ex+" in OR");
      reportError(983,null);
    }

    return offset;
  }

  private int saveRestoreDesktop()
  {  int k=0,l=0;
      boolean hasLeft=false,hasTop=false,hasRight=false,hasBottom=false,
              hasOpcode=false,hasIndex=false;
    try
    {
      if(debug>4)
      {
        System.out.print("DesktopSave");
        if(boundsEnabled)System.out.println("BOUNDS");else System.out.println();
      }

      if(!extendedFlag)
      {
        if(!hasNoFlags)
        {
          if((buffer[offset]&0x01)!=0)hasIndex=true;
          if((buffer[offset]&0x02)!=0)hasLeft=true;
          if((buffer[offset]&0x04)!=0)hasTop=true;
          if((buffer[offset]&0x08)!=0)hasRight=true;
          if((buffer[offset]&0x10)!=0)hasBottom=true;
          if((buffer[offset]&0x20)!=0)hasOpcode=true;
          offset++;
          if(hasIndex){saveOffset=readInt32(buffer,offset);offset+=4;}
        }
        if(!deltaCoords)
        {
          if(hasLeft)saveLeft=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
          if(hasTop)saveTop=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
          if(hasRight)saveRight=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
          if(hasBottom)saveBottom=joinBytesLittleEndian(buffer[offset++],buffer[offset++]);
        }
        else
        {
          if(hasLeft)saveLeft+=buffer[offset++];
          if(hasTop)saveTop+=buffer[offset++];
          if(hasRight)saveRight+=buffer[offset++];
          if(hasBottom)saveBottom+=buffer[offset++];
        }
      }
      drawX=saveLeft;drawY=saveTop;
      drawWidth=saveRight-saveLeft+1;drawHeight=saveBottom-saveTop+1;
      if(debug>9)System.out.println("LTWH "+saveLeft+" "+saveTop+" "+saveRight+" "+saveBottom);
      int n=saveOffset;
      if(hasOpcode){saveMode=unsignedByteValue(buffer[offset++]);}
      switch(saveMode)
      {
        case 0://save desktop area
          for(k=saveTop;k<saveBottom+1;k++)
          {
            System.arraycopy(screenBuffer,k*screenStride+saveLeft,desktopSaveBuffer,n,
                             saveRight-saveLeft+1);
            n+=saveRight-saveLeft+1;
          }
        break;
        case 1://restore a region to desktop
          for(k=saveTop;k<saveBottom+1;k++)
          {
            System.arraycopy(desktopSaveBuffer,n,screenBuffer,k*screenStride+saveLeft,
                             saveRight-saveLeft+1);
            n+=saveRight-saveLeft+1;
          }
        break;
        default: if(debug>1)System.out.println("ERROR: neither SAVE nor RESTORE");
      }
    }
    catch(ArrayIndexOutOfBoundsException aro)
    {
      if(debug>1)System.out.println("k,l,L,R,m,buflen="+k+" "+l+" "+saveLeft+" "+saveRight+
                         " "+mIndex+" "+desktopSaveBuffer.length);
      reportError(984,protocolErrorText);
    }
    catch(Exception ex)
    {
      if(debug>1)System.out.println(ex+" in DesktopSave");
      reportError(985,protocolErrorText);
    }
    updateBounds();
    return offset;
  }

  private int skipDesktopOrigin()
  {
    if(debug>4)System.out.println("DesktopOrigin not implemented");
    return offset;
  }

  private int cacheColorTable(byte buf[],int off,int size)
  {int j=0,k=0;byte tab[]=null;
  try
  {
    if(debug>4)System.out.println("CacheColorTable");
    int idx=unsignedByteValue(buf[off++]);
    int ncolors=joinBytesLittleEndian(buf[off++],buf[off++]);
    if(colorCacheEntries[idx]==null)colorCacheEntries[idx]=new byte[768];
	tab=colorCacheEntries[idx];int count=0;j=0;k=off+2;
    //each 4-byte entry is copied as 3 bytes in reverse order
    while(count<ncolors||count<(size-4)/4)
    {tab[j++]=buf[k--];tab[j++]=buf[k--];
    tab[j++]=buf[k--];count++;k+=7;}
    off+=size-4;
    return off;
  }
  catch(ArrayIndexOutOfBoundsException e){if(debug>1)System.out.println("ArrayBoundsException at CacheColorTable,params: j,k,d.len,t.len"+j+","+k+","+buf.length+","+tab.length);
  reportError(986,protocolErrorText);}
  catch(Exception ex){if(debug>1)System.out.println(ex+" in CacheColorTable");reportError(987,null);}
  return off;
  }

  private int cacheBitmap(byte buf[],int offset,int flags3,boolean compression)
  {
    boolean err=true;int os=offset;
    try
    {
      int bytes;
      int imgBytes,rowSize;
      if(debug>4)System.out.println("CacheBmpCompr");
      cacheIndex=unsignedByteValue(buf[os++]);
      if(cacheIndex<3)
      {        os++;
        bmpWidth=unsignedByteValue(buf[os++]);
        bmpHeight=unsignedByteValue(buf[os++]);
        int bpp=unsignedByteValue(buf[os++]);
        os+=2;
        cacheSlot=joinBytesLittleEndian(buf[os++],buf[os++]);
        //allocate an internal memory representation for the retrieved bitmap
        if(bitmapCache[cacheIndex]==null)if(debug>9)System.out.println("cache["+cacheIndex+"] null");
        bitmapCache[cacheIndex][cacheSlot]=new byte[bmpWidth*bmpHeight];
        //get compressed or uncompressed data. fill the internal representation area
        if(compression)
        {
          os+=2;

          bytes=joinBytesLittleEndian(buf[os++],buf[os++]);
          rowSize=joinBytesLittleEndian(buf[os++],buf[os++]);
          if(debug>9)System.out.println("rowSize= "+rowSize);
          bitmapCacheKeys[cacheIndex][cacheSlot]=rowSize;
          cacheHeights[cacheIndex][cacheSlot]=bmpHeight;
          imgBytes=joinBytesLittleEndian(buf[os++],buf[os++]);
          if(imgBytes==bmpWidth*bmpHeight)
          {
            bitmapCache[cacheIndex][cacheSlot]=decompress(buf,os,bytes,rowSize,imgBytes);
            if(imgBytes==bitmapCache[cacheIndex][cacheSlot].length)err=false;
          }
          os+=bytes;
        }
        else
        {
          int len=bmpWidth*bmpHeight;
          System.arraycopy(buf,os,bitmapCache[cacheIndex][cacheSlot],
                           0,len);
          os+=len;
          bitmapCacheKeys[cacheIndex][cacheSlot]=bmpWidth;
          cacheHeights[cacheIndex][cacheSlot]=bmpHeight;
          err=false;
        }
      }
      if(err)reportError(988,protocolErrorText);
    }
    catch(ArrayIndexOutOfBoundsException aro){reportError(989,protocolErrorText);}
    catch(Exception ex) {reportError(990,protocolErrorText);}
    return os;
  }

  private int skipGlyphOrder(byte buf[],int offset,int flags)
  {
    if(debug>1)System.out.println("GlyphOrder");
    return offset+flags-1;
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
                                decompressed[d] = 0x00;
                            } else {
                                decompressed[d] = (byte) (decompressed[d - backLen]);
                            }
                        }
                        for (int i = 1; i < count; i++) {
                            if ((d + i) < backLen) {
                                decompressed[d + i] = 0x00;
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
                        byte nvcolor = 0x00;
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
                                idx = c[s] & 1;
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
                        if (c[s] == 0x60) {
                            s++;
                            count = 32 + unsignedByte(c[s]);
                        } else {
                            count = (byte) (c[s] & 31);
                        }
                        s++;
                        byte pixel = c[s];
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
                            decompressed[d] = c[s];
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
                            decompressed[d] = (byte) (c[s] & 0xf0);
                            d++;
                            decompressed[d] = (byte) (c[s] & 0x0F);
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
                                color = c[s];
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
                                color = c[s];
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
                                        idx = c[s] & 1;
                                        if (i == j) {
                                            break;
                                        }
                                        if ((scaninc + (8 * i) + k)
                                                < backLen) {
                                            if (idx == 1) {
                                                decompressed[d] = color;
                                            } else {
                                                decompressed[d] = 0x00;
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
                                byte nvcolor = c[s];
                                s++;
                                byte mecolor = c[s];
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
                                        count = joinBytesLittleEndian((byte) count, c[s]);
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
                                                decompressed[d] = 0x00;
                                            } else {
                                                decompressed[d] = (byte) (decompressed[d
                                                        - backLen]);
                                            }
                                        }
                                        for (int i = 1; i < count; i++) {
                                            if ((d + i) < backLen) {
                                                decompressed[d + i] = 0x00;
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
                                        count = joinBytesLittleEndian((byte) count, c[s]);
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
                                        count = joinBytesLittleEndian((byte) count, c[s]);
                                        byte nvcolor = 0x00;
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
                                                idx = c[s] & 1;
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
                                        count = joinBytesLittleEndian((byte) count, c[s]);
                                        s++;
                                        byte pixel = c[s];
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
                                        count = joinBytesLittleEndian((byte) count, c[s]);
                                        for (int i = 0; i < count; i++) {
                                            s++;
                                            decompressed[d] = c[s];
                                            d++;
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xF5:// each byte split into its two nibbles
                                        s++;
                                        count = unsignedByte(c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, c[s]);
                                        for (int i = 0; i < count / 2; i++) {
                                            s++;
                                            decompressed[d] = (byte) (c[s] & 0xf0);
                                            d++;
                                            decompressed[d] = (byte) (c[s] & 0x0F);
                                            d++;
                                        }
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xF6:// new colour, run XORed with it
                                        s++;
                                        count = joinBytes((byte) 0x00, c[s]);
                                        s++;
                                        count = joinBytesLittleEndian((byte) count, c[s]);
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
                                        count = joinBytesLittleEndian((byte) count, c[s]);
                                        s++;
                                        color = c[s];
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
                                                idx = c[s] & 1;
                                                if (i == j) {
                                                    break;
                                                }
                                                if ((scaninc + (8 * i) + k)
                                                        < backLen) {
                                                    if (idx == 1) {
                                                        decompressed[d] = color;
                                                    } else {
                                                        decompressed[d] = 0x00;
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
                                        count = joinBytesLittleEndian((byte) count, c[s]);
                                        s++;
                                        byte nvcolor = c[s];
                                        s++;
                                        byte mecolor = c[s];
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
                                                decompressed[d + i] = 0x00;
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
                                                    decompressed[d] = 0x00;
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
                                        s++;
                                        break;
                                    case (byte) 0xFC:                                        
                                        System.out.println("Warning:FC unknown...");
                                        s++;
                                        break;
                                    case (byte) 0xFD:// White
                                        decompressed[d] = (byte) 0xFF;
                                        d++;
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xFE:// Black
                                        decompressed[d] = 0x00;
                                        d++;
                                        isFillOrBlack = 0;
                                        s++;
                                        break;
                                    case (byte) 0xFF:                                        
                                        System.out.println("Warning:FF unknown...");
                                        s++;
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

    private void loadCertificate(byte[] buffer, int offset) {
        String[] errorMessages = {"Error: No Certificate present."};
        String[] errorMessages2 = {"Error opening Certificate."};
        try {
            if (debug > 9)
                System.out.println(System.getProperty("user.home"));
            File f = new File(System.getProperty("user.home"));
            if (!f.exists()) f.mkdirs();
            File f2 = new File(f, "cert.tsc");
            if (!f2.exists()) {
                if (debug > 9) System.out.println("cert-file does NOT exist, creating FOS");
                certOut = new FileOutputStream(f2);
            }
            if (debug > 9) System.out.println("now creating FileInputStream");
            certIn = new FileInputStream(f2);
            certData = new byte[certIn.available()];
            certIn.read(certData);
        } catch (FileNotFoundException e) {
            if (debug > 1) System.out.println("Cert-File not found");
            reportError(959, errorMessages);
            return;
        } catch (IOException e) {
            if (debug > 1) System.out.println("Error opening file: " + e);
            reportError(958, errorMessages2);
            return;
        }
        switch (buffer[offset]) {

            case 1:
                if (debug > 9) System.out.println("GetNewCert");
                parseLicenseRequest(buffer, offset);
                break;
            case 2:
                if (debug > 9) System.out.println("Verify Encryption");
                verifyEncryption(buffer, offset);
                break;

            case -1:
                if (debug > 9) System.out.println("Server says: Cert O.K:");
                break;

        }

    }

    private int parseLicenseRequest(byte[] data, int pos) {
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
                    pos = readLicenseScope(data, pos);
                    break;
                default:
                    pos = skipOrder(data, pos);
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
        if (buffer[certOffset++] != 2 && debug > 1) {
            System.out.println("wrong Tag in verifyEncr");
        }

        joinBytesLittleEndian(buffer[certOffset++], buffer[certOffset++]);//wMsgSize
        certOffset += 6;
        int cert_len = joinBytesLittleEndian(buffer[certOffset++], buffer[certOffset++]);

        licenseCipher.setKey(CryptoEngine.key2);
        byte[] data = new byte[cert_len];
        int encryptedDataOffset = certOffset;
        licenseCipher.process(buffer, certOffset, cert_len, buffer, certOffset);

        int digestOffset = certOffset + cert_len;
        byte[] DigestBuf2 = new byte[16];
        bitIndex = 0;
        while (bitIndex < 16) {
            DigestBuf2[bitIndex] = buffer[digestOffset++];
            bitIndex++;
        }
        byte[] DigestBuf = new byte[16];

        CryptoEngine.cryptChunk(buffer, encryptedDataOffset, cert_len, DigestBuf, 0, true);
        bitIndex = 0;
        while (bitIndex < 16 && DigestBuf[bitIndex] == DigestBuf2[bitIndex]) {
            bitIndex++;
        }
        if (bitIndex < 16) {
            if (debug > 1)
                System.out.println("VerifyError");
            return 1;
        }

        //======================

        int packetLen = cert_len + 32 + hardwareId.length;
        KeyBlock kb = new KeyBlock();
        RdpClient.encodeBerLength(kb, packetLen);
        int packetSize = 13 + kb.size + packetLen;
        byte[] packet = new byte[packetSize];
        int pos = RdpClient.buildConnectRequest(packetSize, packet, packetLen, true);
        packet[pos++] = 21;
        packet[pos++] = 2;
        writeUint16Swapped(packetLen - 4, packet, pos);
        pos += 2;
        packet[pos++] = 1;
        packet[pos++] = 0x0;
        writeUint16Swapped(cert_len, packet, pos);
        pos += 2;
        licenseCipher.setKey(CryptoEngine.key2);
        licenseCipher.process(data, 0, cert_len, packet, pos);
        pos += cert_len;
        packet[pos++] = 1;
        packet[pos++] = 0x0;
        writeUint16Swapped(hardwareId.length, packet, pos);
        pos += 2;
        licenseCipher.setKey(CryptoEngine.key2);
        licenseCipher.process(hardwareId, 0, hardwareId.length, packet, pos);

        pos += hardwareId.length;
        int length = hardwareId.length + cert_len;
        byte[] B2 = new byte[length];
        RdpClient.copyBytes(data, B2, 0, cert_len);
        RdpClient.copyBytes(hardwareId, B2, cert_len, hardwareId.length);
        RdpClient.ready = true;
        if (traceEnabled)
            RdpClient.traceHex(packet, true);
        CryptoEngine.cryptBuffer(B2, 0, length, packet, pos, CryptoEngine.key1);
        try {
            out.write(packet, 0, packetSize);
            out.flush();

        } catch (IOException e) {
            return 371;
        }
        if (debug > 9) System.out.println("Verify OK sent");

        // receive server response
        for (; retries < 20; retries++) {
            newBuffer = readPacket(inputStream);
            if (newBuffer != null) {
                break;
            }
            RdpClient.sleepMillis(500L);
        }
        if (retries > 19) return 1;
        try {
            int recvToReceived = joinBytesLittleEndian(newBuffer[21], newBuffer[22]);
            int pos2 = 23;

            byte[] cert = new byte[recvToReceived];
            licenseCipher.setKey(CryptoEngine.key2);
            licenseCipher.process(newBuffer, pos2, recvToReceived, cert, 0);
            if (cert[2] != 0x4) {
                if (debug > 9) System.out.println("cert[2]!=4");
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
            if(debug > 9) System.out.println("Warning in QM-Tag: taglen is "+taglen);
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

        if(debug > 9) {		// print ?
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

        if(debug > 9) {		// print ?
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
        licenseCipher=new CipherChannel(0);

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
                                if(debug > 9) System.out.println("\nrequested data found!");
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

        len+=OrderSink.hardwareId.length+20+124;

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
        writeUint16Swapped(OrderSink.hardwareId.length, out2, offset2);
        offset2+=2;

        licenseCipher.setKey(CryptoEngine.key2);	// init with key 2
        licenseCipher.process(OrderSink.hardwareId,0,OrderSink.hardwareId.length,out2,offset2);
        offset2+=OrderSink.hardwareId.length;
        buffer2.setKey(CryptoEngine.key1);	// init enc with key 1

        RdpClient.ready = true;

        byte[] buf = new byte[len5+OrderSink.hardwareId.length];

        RdpClient.copyBytes(data, buf, 0, len5);
        RdpClient.copyBytes(OrderSink.hardwareId, buf, len5, OrderSink.hardwareId.length);

        if(traceEnabled) RdpClient.traceHex(out2, true);
        CryptoEngine.cryptBuffer(buf, 0, buf.length, out2, offset2, CryptoEngine.key1);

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

        int len2 = clientUserName.length+clientMachineName.length+63+65;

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
        writeUint16Swapped(clientUserName.length, out2, offset);
        offset += 2;
        if(RdpClient.copyBytes(clientUserName, out2, offset, clientUserName.length) != 0) {
            reportError(851, null);
        }

        offset+=clientUserName.length;

        out2[offset++] = 16;
        out2[offset++] = 0;
        writeUint16Swapped(clientMachineName.length, out2, offset);
        offset+=2;
        RdpClient.copyBytes(clientMachineName, out2, offset, clientMachineName.length);
        offset+=clientMachineName.length;

        try {
            if(traceEnabled) RdpClient.traceHex(out2, true);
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
                if(debug > 1) System.out.println("Unknown SubTag at PublicServerInfo");
                break;
            }
        }

        RdpClient.verifySignature(tmp,keyLen-8,start,16+keyInfoLen,in);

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

        if(debug > 9) {
            System.out.print("requested LicenseScope: ");
            for (bitIndex = 0; bitIndex < taglen; bitIndex++)
                System.out.print((char)licenseScope[bitIndex]);
        }

        return offset + taglen;
    }

    // Zur Strukturierung des Frames
    public void addKeyEvent(int scanCode, boolean released) {
        int turnAround=getElapsedTime();
        if(entryCount==0) startTime=turnAround;
        writeInt32(turnAround, inputEvents, entryCount*12+0);

        writeUint16Swapped(4, inputEvents, entryCount*12+0+4);

        inputEvents[entryCount*12+0+6]=0;
        inputEvents[entryCount*12+0+7]=0;
        writeUint16(scanCode, inputEvents, entryCount*12+0+7);

        if(released)
            inputEvents[entryCount*12+0+7]|=0xffffffc0;

        inputEvents[entryCount*12+0+9]=0;

        writeUint16Swapped(0, inputEvents, entryCount*12+0+10);
        entryCount++;
    }

    // Strukturiert den Frame
    public void addMouseButtonEvent(int x, int y, int type, boolean released) {

        int turnAround=getElapsedTime();

        if(entryCount==0) startTime=turnAround;

        // TIMER
        writeInt32(turnAround, inputEvents, entryCount*12+0);

        // TYPE
        inputEvents[entryCount*12+0+4]=1;
        inputEvents[entryCount*12+0+5]=(byte)0x80;

        //DATA
        inputEvents[entryCount*12+0+6]=0;
        inputEvents[entryCount*12+0+7]=0;

        if(type==1) inputEvents[entryCount*12+0+7]|=16;
        else if(type == 2) inputEvents[entryCount*12+0+7]|=32;
        else
            inputEvents[entryCount*12+0+7]|=64;

        if(!released) inputEvents[entryCount*12+0+7]|=0xffffff80;

        // Bytes 8 und 9 sind 16bit für waagrechte position
        writeUint16Swapped(x, inputEvents, entryCount*12+0+8);
        // Bytes 10 und 11 sind 16bit für senkrechte position
        writeUint16Swapped(y, inputEvents, entryCount*12+0+10);
        entryCount++;
    }

    // Strukturiert den Frame
    public void addMouseMoveEvent(int x, int y) {

        int turnAround=getElapsedTime();

        if(entryCount==0) startTime=turnAround;

        // TIMER
        writeInt32(turnAround, inputEvents, entryCount*12+0);

        // TYPE
        inputEvents[entryCount*12+0+4]=1;
        inputEvents[entryCount*12+0+5]=(byte)0x80;

        inputEvents[entryCount*12+0+6]=0;
        inputEvents[entryCount*12+0+7]=8;

        // Bytes 8 und 9 sind 16bit für waagrechte position
        writeUint16Swapped(x, inputEvents, entryCount*12+0+8);
        // Bytes 10 und 11 sind 16bit für senkrechte position
        writeUint16Swapped(y, inputEvents, entryCount*12+0+10);
        entryCount++;
    }

    // send the collected input events
    public int sendInputEvents(byte[] tmp, int entryCount2) {
        int start;

        if(entryCount2==0) return 0;

        int taglen=12*entryCount2+34;
        KeyBlock lengthBlock=new KeyBlock();
        colCount++;

        if(cron && (colCount%2500)==0) {
            InfoDialog.showInfo(wf);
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
        writeUint16Swapped(userChannelId+1, out2, offset);
        offset+=2;
        writeUint16Swapped(userChannelId-1, out2, offset);
        offset+=2;
        writeUint16Swapped(0x0001, out2, offset);
        offset+=2;
        out2[offset++]=0;
        out2[offset++]=0x01;

        writeUint16Swapped(entryCount2*12+8, out2, offset);
        offset+=2;

        out2[offset++]=28;
        offset+=3;

        // Anzahl der struktur-Einträge
        writeInt32(entryCount2,out2,offset);
        offset+=4;
        System.arraycopy(tmp,0,out2,offset,12*entryCount2);

        if(traceEnabled) RdpClient.traceHex(out2, true);

        if(CryptoEngine.cryptChunk(out2, start+8, len-start-8,
                out2, start, false) != 0)
            return 1;

        encryptor.process(out2,start+8,len-start-8,out2,start+8);

        try {
            out.write(out2,0,len);
            out.flush();
        } catch(IOException e) {
            return 1;
        }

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
        tmp = tmp.clone(); // the code goes on a copy, not on the shared text

        idx = tmp.length - 1;
        tmp[idx] = tmp[idx] + ConfigText.errorCodePrefix + errorId + ".";

        ErrorDialog.showError(wf, tmp, 0, false);
        closeStreams();
        graphics = null;
        screenBuffer = null;
        running = false;
        wf.shutdown();
    }

    public void sendGoodbye() {
        try {
            if(traceEnabled) RdpClient.traceHex(goodbyeBytes, true);
            out.write (goodbyeBytes, 0, goodbyeBytes.length);
            out.flush();
        } catch (IOException e) {        }
        RdpClient.disconnect(this);
    }

    public void disconnect() {
        running = false;
    }

    // derives the cursor type of the current pointer from its mask bytes 48..51
    public void classifyPointer() {
        int header;
        header = 0 | pointerMasks[currentPointer][48] << 24 & ~0xffffff |
                pointerMasks[currentPointer][49] << 16 & 0xff0000 |
                pointerMasks[currentPointer][50] << 8 & 0xff00 |
                pointerMasks[currentPointer][51] & 0xff;
        switch(header) {
            case -2147450881:
                cursorTypes[currentPointer]=Cursor.HAND_CURSOR;
                break;
            case -1006755841:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -499122177:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -434503681:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -266338305:
                cursorTypes[currentPointer]=Cursor.CROSSHAIR_CURSOR;
                break;
            case -134217697:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -33292289:
                cursorTypes[currentPointer]=Cursor.WAIT_CURSOR;
                break;
            case -31457281:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -8126465:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -7340033:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -3671040:
                cursorTypes[currentPointer]=Cursor.WAIT_CURSOR;
                break;
            case -3670017:
                cursorTypes[currentPointer]=Cursor.DEFAULT_CURSOR;
                break;
            case -3594241:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -3147265:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -2614273:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -2096129:
                cursorTypes[currentPointer]=Cursor.WAIT_CURSOR;
                break;
            case -2093057:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -1949697:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -114689:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -7937:
                cursorTypes[currentPointer]=Cursor.MOVE_CURSOR;
                break;
            case -1:
                cursorTypes[currentPointer]=Cursor.TEXT_CURSOR;
                break;
            case 16776960:
                cursorTypes[currentPointer]=Cursor.DEFAULT_CURSOR;
                break;
            case 16777215:
                cursorTypes[currentPointer]=Cursor.DEFAULT_CURSOR;
                break;
            case 284690431:
                cursorTypes[currentPointer]=Cursor.WAIT_CURSOR;
                break;
            default:
                cursorTypes[currentPointer]=Cursor.HAND_CURSOR;
        }
    }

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
                out[offset + 1] = 0;
                out[offset] = 0;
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
            byte tmp = 0;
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

    public static int max(int i, int j) {
        return i <= j?j:i;

    }

    public static int min(int i, int j) {
        return i >= j?j:i;
    }
}
