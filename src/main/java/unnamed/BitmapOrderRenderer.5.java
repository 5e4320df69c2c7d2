package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class BitmapOrderRenderer extends Thread implements OrderProcessor,DisplayUpdater
{
  public byte buffer[];public int offset;public int channelId;public int colCount;
  public Image image;public CipherChannel buffer2;
  public CipherChannel bitBuffer=new CipherChannel(1);
  public Rectangle clipBounds;
  public byte bitmapData[];public boolean running;public byte scratch[];
  public int depth;public static int screenStride;public boolean bitmapFlagB,deltaCoords;
  public boolean boundsEnabled,extendedFlag,hasNoFlags,boundsDone;
  public String errorMessages[],errorMessages2[];
  public Color palette[];
  public Graphics graphics,backGraphics;
  public ScreenPanel canvas;
  public int rectX,rectY,rectWidth,rectHeight;public int cacheX,cacheY;
  public int saveLeft,saveTop,saveRight,saveBottom;public int bmpWidth,bmpHeight;
  public int cacheIndex,cacheSlot,saveMode,mIndex;
  public int lineX0,lineY0,lineX1,lineY1,lineStyle,lineMode,lineOpacity,lineColor,lineWidth;
  public long timestamp;public byte lineOp,fillColor;public int drawX,drawWidth,drawY,drawHeight;
  public int textColor,textStyle,brushOriginY,originX,originY,shapeX,shapeY;
  public int shapeWidth,shapeHeight,penX,penY,penWidth,fontId,fontSize;
  public int clipLeft,clipRight,clipTop,clipBottom,skipLength,objectId;
  public int boundsLeft,boundsTop,boundsRight,boundsBottom;
  public byte colorCacheEntries[][];public byte bitmapCache[][][];
  public int bitmapCacheKeys[][],cacheHeights[][];public byte desktopSaveBuffer[];
  public int saveOffset;public int debugLevel;public static byte screenBuffer[];

  private int readFlags(byte buf[],int off,boolean flag1,boolean flag2,
                        boolean flag3,boolean flag4,int flag5,boolean flag6)
  {
    boolean fBrush=false,hasXPos=false,hasYPos=false,fBkColor=false;
    boolean fBkMix=false,fOpRedundantMix=false,fOpMix=false,fBkRedundantMix=false;
    boolean fCaFlags=false,hasCY=false,fFgFast=false,hasBkColor=false;
    boolean hasFont=false,hasFontSize=false,hasClipLeft=false,hasClipTop=false;
    boolean hasClipRight=false,hasClipBottom=false,hasSkipData=false;

    if(debugLevel>4)System.out.println("ExtendedText, not fully implemented");

    if(flag4)
    {
      if(debugLevel>9)System.out.println("no Encoding Flags");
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
    if(debugLevel>9)System.out.println("Start: X "+originX+" ,Y "+originY);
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
    if(debugLevel>9)System.out.println("FONT ID "+fontId);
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
    if(debugLevel>9)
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

    if(debugLevel>5)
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
    if(hasStyle)lineStyle=buffer[offset++];
    //the operation byte is decremented in place in the buffer
    if(hasOpcode)lineOp=--buffer[offset++];
    if(hasOpacity)lineOpacity=buffer[offset++];
    if(hasBrush)lineMode=buffer[offset++];
    if(hasPen){lineColor=buffer[offset++];offset+=2;}
    drawWidth=Math.abs(lineX1-lineX0+1);
    drawHeight=Math.abs(lineY1-lineY0+1);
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
      if(debugLevel>4)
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
      if(hasData1&&hasData0&&hasRef)offset+=3;
      if(hasData1&&!hasData0&&!hasRef){fillColor=buffer[offset++];}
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
      int w=drawWidth,h=drawHeight;int st=screenStride;
      int x=drawX,y=drawY;byte c=fillColor;byte tmp[]=new byte[w];
      for(int i=0;i<w;i++)
      {
        tmp[i]=c;
      }
      int off=y*st+x;
      for(int i=0;i<h;i++){System.arraycopy(tmp,0,scr,off,w);off+=st;}
      Graphics g=canvas.getGraphics();
      if(g==null)return offset;
      g.setClip(rectB);
      g.setColor(palette[unsignedByteValue(c)]);
      g.fillRect(drawX,drawY,drawWidth,drawHeight);
      g.setClip(-1,-1,-1,-1);
    }
    catch(ArrayIndexOutOfBoundsException arb){reportError(982,errorMessages);}
    catch(Exception ex)
    {
      if(debugLevel>1)System.out.println(ex+" in OR");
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
      if(debugLevel>4)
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
      if(debugLevel>9)System.out.println("LTWH "+saveLeft+" "+saveTop+" "+saveRight+" "+saveBottom);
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
        default: if(debugLevel>1)System.out.println("ERROR: neither SAVE nor RESTORE");
      }
    }
    catch(ArrayIndexOutOfBoundsException aro)
    {
      if(debugLevel>1)System.out.println("k,l,L,R,m,buflen="+k+" "+l+" "+saveLeft+" "+saveRight+
                         " "+mIndex+" "+desktopSaveBuffer.length);
      reportError(984,errorMessages);
    }
    catch(Exception ex)
    {
      if(debugLevel>1)System.out.println(ex+" in DesktopSave");
      reportError(985,errorMessages);
    }
    updateBounds();
    return offset;
  }

  private int skipDesktopOrigin()
  {
    if(debugLevel>4)System.out.println("DesktopOrigin not implemented");
    return offset;
  }

  private int cacheColorTable(byte buf[],int off,int size)
  {int j=0,k=0;byte tab[]=null;
  try
  {
    if(debugLevel>4)System.out.println("CacheColorTable");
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
  catch(ArrayIndexOutOfBoundsException e){if(debugLevel>1)System.out.println("ArrayBoundsException at CacheColorTable,params: j,k,d.len,t.len"+j+","+k+","+buf.length+","+tab.length);
  reportError(986,errorMessages);}
  catch(Exception ex){if(debugLevel>1)System.out.println(ex+" in CacheColorTable");reportError(987,null);}
  return off;
  }

  private int cacheBitmap(byte buf[],int offset,int flags3,boolean compression)
  {
    boolean err=true;int os=offset;
    try
    {
      int bytes;
      int imgBytes,rowSize;
      if(debugLevel>4)System.out.println("CacheBmpCompr");
      cacheIndex=unsignedByteValue(buf[os++]);
      if(cacheIndex<3)
      {        os++;
        bmpWidth=unsignedByteValue(buf[os++]);
        bmpHeight=unsignedByteValue(buf[os++]);
        int bpp=unsignedByteValue(buf[os++]);
        os+=2;
        cacheSlot=joinBytesLittleEndian(buf[os++],buf[os++]);
        //allocate an internal memory representation for the retrieved bitmap
        if(bitmapCache[cacheIndex]==null)if(debugLevel>9)System.out.println("cache["+cacheIndex+"] null");
        bitmapCache[cacheIndex][cacheSlot]=new byte[bmpWidth*bmpHeight];
        //get compressed or uncompressed data. fill the internal representation area
        if(compression)
        {
          os+=2;

          bytes=joinBytesLittleEndian(buf[os++],buf[os++]);
          rowSize=joinBytesLittleEndian(buf[os++],buf[os++]);
          if(debugLevel>9)System.out.println("rowSize= "+rowSize);
          bitmapCacheKeys[cacheIndex][cacheSlot]=rowSize;
          cacheHeights[cacheIndex][cacheSlot]=bmpHeight;
          imgBytes=joinBytesLittleEndian(buf[os++],buf[os++]);
          if(imgBytes==bmpWidth*bmpHeight)
          {
            bitmapCache[cacheIndex][cacheSlot]=decompress(buf,os,bytes,rowSize,imgBytes);
            os+=bytes;
            if(imgBytes==bitmapCache[cacheIndex][cacheSlot].length)err=false;
          }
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
      if(err)reportError(988,errorMessages);
    }
    catch(ArrayIndexOutOfBoundsException aro){reportError(989,errorMessages);}
    catch(Exception ex) {reportError(990,errorMessages);}
    return os;
  }

  private int skipGlyphOrder(byte buf[],int offset,int flags)
  {
    if(debugLevel>1)System.out.println("GlyphOrder");
    return offset;
  }

}
