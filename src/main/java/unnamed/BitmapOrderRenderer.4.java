package unnamed;
import java.awt.Rectangle;

/**
 * Parses and draws the bitmap drawing orders.
 */
public class BitmapOrderRenderer extends Thread implements OrderHandler, OrderSink {

  // order data and read position
  public byte[] buffer;
  public int offset;
  public int bufferEnd;
  public Peer primaryPeer;
  public Peer secondaryPeer;
  public Peer tertiaryPeer;
  public Rectangle clipBounds;
  public byte[] spareBuffer;
  public int spareOffset;
  public static int screenStride;
  public static int desktopHeight;

  // order encoding state
  public boolean deltaCoords;
  public boolean boundsEnabled;
  public boolean extendedFlag;
  public boolean hasNoFlags;
  public boolean boundsDone;
  public String[] Errors;
  public int boundsLeft, boundsTop, boundsRight, boundsBottom;
  public int debugLevel;

  // screen and bitmap cache
  public static byte[] screenBuffer;
  public byte[][][] bitmapCache;
  public int[][] bitmapCacheKeys;
  public int[][] cacheHeights;
  public int srcX, srcY, drawWidth, drawHeight, drawX, drawY;

  // used variable in 2gether in screenBlt
  public int screenBltLeft, screenBltTop, screenBltWidth, screenBltHeight,
      screenSrcX, screenSrcY;
  public byte screenRop;

  private int screenBlt () {
    int hasLeft = 0;
    int hasTop = 0;
    int hasWidth = 0;
    int hasHeight = 0;
    int hasRop = 0;
    int hasSrcX = 0;
    int hasSrcY = 0;
    try {

      if (debugLevel > 4) {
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

      if (debugLevel > 9)
          System.out.println ("LTWH="+screenBltLeft+" "+
                              screenBltTop+" "+
                              screenBltWidth+" "+
                              screenBltHeight);

      if (hasRop != 0)
          screenRop = buffer[offset++];
      if (debugLevel > 9)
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

      if (debugLevel > 9)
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
              if (debugLevel > 9)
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
              if (debugLevel > 9)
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
                if (debugLevel > 9)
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
                if (debugLevel > 9)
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
        reportError (976, Errors);
    } // end try catch
    catch (Exception e) {
          reportError (977, null);
    } // other exceptions
    return offset;
  } // screenBlt

  // variables used in memoryBlt
  public int memBltLeft, memBltTop, memBltWidth, memBltHeight;
  public int memSrcX, memSrcY;
  public int memCacheIndex, memCacheId, memCacheCell;
  public int memDestIndex, memSrcIndex;
  public byte memRop;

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

      if (debugLevel > 5) {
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
      if (debugLevel > 9)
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
          if (debugLevel > 1)
              System.out.println ("Cache points to NULL");
          return 1;
      }
      int rl = cacheHeights[memCacheId][memCacheIndex];
      int cl = bitmapCacheKeys[memCacheId][memCacheIndex];

      srcX = memSrcX;
      srcY = memSrcY;
      if (srcX < 0)
          srcX = 0;
      if (srcY < 0)
          srcY = 0;
      if (rl - srcY < drawHeight)
          drawHeight = rl - srcY;
      if (cl - srcX < drawWidth)
          drawWidth = cl - srcX;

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
        if (debugLevel > 1)
            System.out.println ("ARRAY INDEX EXC in MemBlt");
        if (debugLevel > 9) {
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
        reportError (978, Errors);
    } // if ArrayIndex
    catch (Exception e) {
        if (debugLevel > 1) {
             System.out.println (e+" in MemBlt");
        }
        reportError (979, Errors);
    } // other exceptions
    updateBounds (); // reset bounds
    return offset;
  } // memoryBlt

  // several used variable-groups
  public byte flagB;
  public int mem3Left, mem3Top, mem3Width, mem3Height;
  public int mem3SrcX, mem3SrcY;
  public int mem3CacheIndex, mem3CacheId, mem3CacheCell;
  public byte brushColor1,brushColor2;
  public int brushBaseX, brushBaseY, brushStyle, brushHatch;
  public int brushOriginX, brushOriginY;
  public byte []brushPattern2;
  public final byte[] hatchPattern0;
  public final byte[] hatchPattern1;
  public final byte[] hatchPattern2;
  public final byte[] hatchPattern3;
  public final byte[] hatchPattern4;
  public final byte[] hatchPattern5;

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

      if (debugLevel > 5) {
          System.out.print ("Memory3WayBlt");
          if (boundsEnabled)
              System.out.println ("BOUNDS");
          else
              System.out.println ();
      }

      // read in flags
      if (!hasNoFlags | !extendedFlag) {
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
        if (!extendedFlag) {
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
            if (debugLevel > 1) {
                System.out.println ("CoordinateERROR: following data are misinterpreted, offset is "+offset);
                HexDump.dumpHex (buffer, buffer.length);
            }
        }

        if (hasFlagB != 0)
            flagB = buffer[offset++];
        if (debugLevel > 9) {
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
          if (debugLevel > 9)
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
        if (debugLevel > 9)
            System.out.println ("BmpCache is"+mem3CacheIndex);
        if (bmpData == null)
            System.out.println ("Cache points to NULL");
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
              case 0: for (int i=0;i < 8;i++) brush[i] = hatchPattern0[i];
                      break;
              case 1: for (int i=0;i < 8;i++) brush[i] = hatchPattern1[i];
                      break;
              case 2: for (int i=0;i < 8;i++) brush[i] = hatchPattern2[i];
                      break;
              case 3: for (int i=0;i < 8;i++) brush[i] = hatchPattern3[i];
                      break;
              case 4: for (int i=0;i < 8;i++) brush[i] = hatchPattern4[i];
                      break;
              case 5: for (int i=0;i < 8;i++) brush[i] = hatchPattern5[i];
                      break;
              default: return 1;
            }
            break;
          case 3: System.arraycopy (brushPattern2, 0, brush, 0, 8);
                  break;
          default: return 1;
        } // switch brushtype

        rotateBitPlanes (brush, (drawX-brushOriginX) % 8, (drawY-brushOriginY) % 8);

        if (flagB != (byte)0xcc) {
            // expand the 8x8 brush into 8 colour rows
            NumRowFill = (drawWidth + 7) / 8;
            int rowAlignedWidth = 8 * NumRowFill;
            int NumColFill = (drawHeight + 7) / 8;

            if (debugLevel > 9)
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
        if (debugLevel > 1) {
          System.out.println ("ERR: m,n,NumRowFill "+m+" "+n+" "+
                              NumRowFill);
          System.out.println ("cl,rl,sx,sy "+cacheHeights[mem3CacheId][mem3CacheIndex]+
                              " "+
                              bitmapCacheKeys[mem3CacheId][mem3CacheIndex]+" "+
                              srcX+" "+srcY);
        }

        reportError (980, Errors);
      } // if ArrayIndex
    catch (Exception e) {
                    // unexpected exception type
        if (debugLevel > 1) {
             System.out.println (e+" in Mem3Blt");
        }
        reportError (981, null);
    } // other exceptions
      updateBounds (); // reset bounds
      return offset;
  } // mem3blt

  private int skipText (byte[] buffer, int offset, boolean CharFlag, boolean BkGndFlag, boolean OpaqueBounds, boolean variableFlag, int flag) {
    if (debugLevel > 4)
	System.out.println ("Text NOT IMPLEMENTED");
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

}
