/*
 * Connects to an RDP server over a socket the caller supplies and runs the connection handshake,
 * keeping all protocol state in public static fields. connect fills the credential arrays and the
 * client random, opens buffered streams, then runs x224Connect, mcsConnect, sendErectDomain,
 * sendAttachUser and joinChannels in order. Each stage runs only if the one before returned 0, and
 * later stages read ids and key material that earlier ones parsed into the static fields. After
 * the handshake it derives session keys through CryptoEngine and sends the RSA-encrypted client
 * random and the encrypted logon info. The helpers write and read integers and length fields in
 * byte arrays and report failure as int codes rather than exceptions.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class RdpClient implements DataTables, PduConstants
{
    /**
     * Gates console diagnostics: above 1 prints warnings and errors, above 8 or 9 prints the
     * progress of each stage. connect overwrites it with its traceLev argument.
     */
    public static int traceLevel = 1;

    /**
     * openStreams wraps the socket streams here. Every send writes to bufferedOut and then
     * flushes, and every read goes through bufferedIn.
     */
    public static BufferedOutputStream bufferedOut = null;
    public static OutputStream rawOut;
    public static BufferedInputStream bufferedIn = null;
    public static InputStream rawIn;
    /**
     * Created in connect with argument 2 and keyed from CryptoEngine.encryptKey once the handshake
     * succeeds. sendLogonInfo runs the logon payload through it.
     */
    public static CipherChannel encryptor;
    /**
     * connect fills it with 32 fresh random bytes. sendClientRandom encrypts it in this order,
     * while key derivation uses the reversed copy in clientRandomReversed.
     */
    public static byte [] clientRandom;
    public static boolean ready;
    /**
     * When tracing is on, both are opened on jwt.log in the user's home directory. traceHex writes
     * to traceOut and disconnect closes both.
     */
    public static FileInputStream traceIn;
    public static FileOutputStream traceOut;
    public static boolean traceEnabled;
    public static int bufferSize = 256;
    /**
     * Set from connect's X and Y, and written little-endian at offsets 140 and 142 of the MCS
     * connect block.
     */
    public static int desktopWidth;
    public static int desktopHeight;
    /**
     * Written as a 32-bit value at offset 148 of the MCS connect block. This class only reads it.
     */
    public static int keyLayout;
    /**
     * Holds the code of the stage that failed in connect. Zero means every stage so far succeeded.
     */
    public static int errorCode;
    /**
     * These three are read in sequence as 32-bit little-endian values right after the server
     * random in the 0x02 server block.
     */
    public static int certVersion;
    public static int signatureAlgorithm;
    public static int keyAlgorithm;
    /**
     * serverKeyLength is the modulus length taken from the key blob. rsaExchange and
     * verifySignature are given serverKeySize plus one as their size, and sendClientRandom pads by
     * the difference between the two lengths.
     */
    public static int publicKeyBlobLength;
    public static int serverKeyLength;
    public static int serverKeyBits;
    public static int serverKeySize;
    /**
     * Read little-endian from the server block whose type bytes are 01 0C.
     */
    public static int userId;
    public static int ioChannelId;
    /**
     * Read from the 0x02 server block. serverKeyOffset is the packet offset where the certificate
     * starts, and serverEncSize is the distance from there to the signature blob tag.
     */
    public static int encryptionMethod;
    public static int encryptionLevel;
    public static int serverRandomLength;
    public static int serverSignatureLength;
    public static int serverEncSize;
    public static int serverKeyOffset;
    public static int serverCertLength;

    /**
     * Filled by parseMcsResponse from the certificate sub-blobs. The exponent is stored in
     * reversed byte order.
     */
    public static byte [] serverModulus;
    public static byte [] serverSignature;
    public static byte [] serverExponent;

    /**
     * userChannelId first comes from the 0x03 server block and is overwritten by the second
     * channel-join confirm. attachedUserId comes from the attach-user confirm, and
     * confirmChannelId from the first join confirm.
     */
    public static int userChannelId;
    public static int attachedUserId;
    public static int confirmChannelId;
    /**
     * parseMcsResponse rejects a server random longer than these 32 bytes. The two head arrays
     * receive the first 24 bytes of the server random and of the reversed client random just
     * before CryptoEngine.runRounds.
     */
    public static byte[] serverRandom = new byte [32];
    public static byte[] clientRandomReversed = new byte [32];
    public static byte[] clientRandomHead = new byte [24];
    public static byte[] serverRandomHead = new byte [24];
    public static EmulatorFrame clientWindow;
    /**
     * rsaExchange writes its result here; sendClientRandom copies exactly 64 bytes of it into the
     * packet.
     */
    public static byte[] clientRandomEncrypted = new byte [64];
    /**
     * Body of the most recent packet from readPacket, shared by the stage that polled for it and
     * the parser that checks it.
     */
    public static byte[] lastPacket = null;
    /**
     * setInfoFlags combines these into infoFlags. infoEncrypted is the only one set from outside
     * setInfoFlags, by connect when encryption is requested.
     */
    public static int infoFlags, infoAutoLogon, infoUnicode, infoCompression,
                      infoEncrypted, infoMouse, infoNoAudio, infoReserved;
    public static Socket     socket;
    public static long startTime = System.currentTimeMillis();
    /**
     * connect builds each two-byte form by placing every byte of String.getBytes() in the low
     * position followed by a zero byte.
     */
    public static byte[] userNameAscii;
    public static byte[] userNameAsciiNul;
    public static byte[] clientHostName;
    public static byte[] userNameUnicode;
    public static byte[] passwordUnicode;
    public static byte[] domainUnicode;
    public static byte[] shellUnicode;
    public static byte[] workDirUnicode;
    /**
     * Prints the first len bytes as uppercase hex, two digits per byte, with a newline after every
     * 16 bytes. Adding '7' (0x37) to 10..15 yields 'A'..'F', so 0x3C prints as "3C".
     */
    public static void dumpHex(byte[] myBuffer, int len)

  {
 byte b;

for(int i =0;i<len;i++)
{

 // The shift binds before the mask, so the sign bits that a negative byte brings in are cut off:
 // (byte)0xA5 gives 0x0A.
 b=(byte) (myBuffer[i] >> 4 &0x0F);
  if (b<= 9)
  {
   System.out.print((char) (b +'0')) ;
   }
  else
 {
  System.out.print((char) (b +'7')) ;
 }
 b=(byte) (myBuffer[i]  &0x0F);
  if (b<= 9)
  {
   System.out.print((char) (b +'0')) ;
   }
  else
 {
  System.out.print((char) (b +'7')) ;
 }


  if (((i+1)%16)==0)
   System.out.print("\n");

}

  }

  /**
   * An interruption is swallowed, so the pause can end early without the caller noticing.
   */
  public static void sleepMillis(long millis)
    {
	    try
	    {
		    Thread.sleep(millis);
	    }
	    catch(InterruptedException e)
	    {
	    }
    }
    /**
     * Returns 0 when the first len bytes match and -1 at the first difference. Either array being
     * shorter than len throws.
     */
    public static int compareBytes (byte[] bytes1, byte[] bytes2, int len) {
          int i;
          for (i = 0; i < len; i++)
            if (bytes1[i] != bytes2[i])
                break;
          if (i < len)
             return(-1);
          else
            return(0);
        }
    /**
     * Returns 0 on success and 1 when an index runs out of bounds. Bytes copied before the failing
     * index stay written. buildMcsConnect adds these results together to detect any failure.
     */
    public static int copyBytes(byte[] source, byte[] destination, int destOfs, int len)
    {
        try
        {
            for(int i = 0;i<len;i++)
            {
                destination[destOfs+i] = source[i];
            }
            return 0;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            return 1;
        }
    }
    /**
     * Returns the offset just after the padding. For destOfs 10, len 6 and padLen 2 it writes
     * 10..15, zeroes 16..17 and returns 18. The copy's error code is ignored, and an overrun in
     * the padding loop throws.
     */
    public static int copyAndPad(byte[] source, byte[] destination, int destOfs, int len, int padLen)
    {
        copyBytes(source,destination,destOfs,len);
        int ofs = destOfs + len;
        for(int i = 0;i<padLen;i++)
        {
            destination[ofs++] = (byte)0;
        }
        return ofs;
    }
    private static int setByteAt(byte input, byte[] target, int ofs)
      {
        try
        {
          target[ofs] = input;
          return 0;
        }
        catch(ArrayIndexOutOfBoundsException e)
       {
          return 1;
        }
      }
    /**
     * Compares bytes1[0..len) with bytes2 starting at index direction. Unlike compareBytes it
     * returns 1 on a mismatch, and 0 on a match.
     */
    private static int compareBytesAt (byte[] bytes1, byte[] bytes2, int direction, int len) {
          int i;
          for (i = 0; i < len; i++)
            if (bytes2[direction + i] != bytes1[i])
                break;
          if (i < len)
		  {
			  if (traceLevel > 1)
			    System.out.println("difference at i= " + i);
             return(1);
		  }
          else
            return 0;
        }
    /**
     * Reverses in place by swapping pairs from both ends; with an odd len the middle byte stays
     * put.
     */
    public static void reverseBytes(byte[] field, int len)
    {
        for(int i = 0; i < (len/2);i++)
        {
            byte tmp = field[i];
            field[i] = field[len - i -1];
            field[len - i -1] = tmp;
        }
    }
    /**
     * Lengths below 128 take one byte. From 128 to 16383 the length is written as two big-endian
     * bytes with the top bit of the first set, so 300 (0x012C) becomes 81 2C. Returns 999 for
     * larger values and 1 if the two-byte write fails.
     */
    public static int encodeBerLength(KeyBlock bTag, int macLength)
    {
        if ( macLength < 128)
        {
            bTag.size = 1;
            bTag.data = new byte[1];
            bTag.data[0] = (byte)macLength;
        }
        else
        {
            if ( macLength < 16384)
            {
               bTag.size = 2;
               bTag.data = new byte[2];
               if (writeInt16(macLength,bTag.data,0) != 0)
               {
                 return 1;
               }
               bTag.data[0] |= -128;
            }
            else return 999;
        }
        return 0;
    }
    /**
     * Returns 0 once both buffered streams wrap the socket streams, or 107 if the socket throws.
     */
    private static int openStreams () {

     try {
	  rawIn =  socket.getInputStream();
      bufferedIn = new BufferedInputStream(rawIn);
      if(bufferedIn == null)
      	return 1;
      rawOut =  socket.getOutputStream();
      bufferedOut = new BufferedOutputStream(rawOut);
     }
    catch(IOException e)
	{
		return 107;
        }

      return(0);
    }
	  /**
	   * Returns null when no byte is available yet, so every caller polls with sleeps between
	   * tries. The 4-byte header is stripped: for header 03 00 00 0B the length is 11 and the
	   * returned body has 7 bytes. A first byte other than 3 is only printed, not rejected.
	   */
	  public static byte[] readPacket(BufferedInputStream input){
          byte[] curBuf  = null;
          byte[] header = new byte[1];
          byte[] len = new byte[3];
          int length = 0,i = 0;
        try {
			if(input.available() == 0)
            return null;
			while(i != 1)
			{
				i=input.read(header);
			}
				if(header[0] != 3)
			{
				System.out.println("no 3 but " + header[0] + " av "+ input.available());
			}

			i = 0;
			while(i != 3)
			{
				i += input.read(len,i,3-i);
			}
			// The reserved header byte is cleared so that readInt24 yields just the 16-bit length
			// carried in the last two bytes.
			len[0] = 0;
			length = readInt24(len);
			// A declared length of 4 or less gives null, which callers cannot tell apart from no
			// data yet.
			if(length > 4)
			{
					curBuf = new byte[length-4];
			}
			else
				return null;
	 		if(curBuf.length == 0)
		                      return null;
			i = 0;
			while((length-4) != i)
			{

					i += input.read(curBuf,i,length-i-4);
			}
 		}
        	   catch(IOException e)
		   {
			return null;
                     }
		    catch (OutOfMemoryError e2)
		    {
			  System.out.println("Oooops! I've just run out of memory");
			  System.out.println("So I couldn't allocate " + (length-4) + " Bytes");
			  dumpHex(header,1);
			  dumpHex(len,3);
				return null;
		     }

		if(traceEnabled == true)
	        traceHex(curBuf,false);
         return(curBuf);
	  }
    /**
     * Writes a "read" or "wrote" line followed by the hex bytes, with a space after every fourth
     * byte and CRLF after every sixteenth. Sent buffers skip their first 4 bytes, so both
     * directions log the region after the 4-byte header that readPacket strips. Write errors are
     * swallowed.
     */
    public static void traceHex(byte[] buffer, boolean transmit) {
    try {
      int i, j;
	  byte read[] = {'r', 'e', 'a', 'd', 13, 10};
	  byte write[] = {'w', 'r', 'o', 't', 'e', 13, 10};
	  byte[] current;
		if (transmit == false)
			current = read;
		else
			current = write;

      traceOut.write(current, 0, current.length);
		// Grouping counts from the absolute index, so for sent buffers the first group ends after
		// index 7.
		if(transmit)
        	i = 4;
		else
		    i = 0;
        for(; i < buffer.length; i++)
        {
          if ((buffer[i] >> 4 & 0x0F) < 10)
            j = (byte) (((buffer[i] & 0xFF) >>> 4 & 0x0F) + 0x30);
          else
            j = (byte) ((buffer[i] >> 4 & 0x0F) + 0x37);
          traceOut.write(j);
          if ((buffer[i] & 0x0F) < 10)
            j = (byte) ((buffer[i] & 0x0F) + 0x30);
          else
            j = (byte) ((buffer[i] & 0x0F) + 0x37);
          traceOut.write(j);
		  if ((i+1)%4 == 0)
            traceOut.write(0x20);
          if ( ((i + 1) % 16) == 0) {
            traceOut.write(13);
            traceOut.write(10);
          }
        }
        traceOut.write(13);
        traceOut.write(10);
    }
    catch (IOException e) {}
  }

  /**
   * Writes the header for packetLength, the 3-byte tag at 4..6, byte 0x64, the user id at 8, the
   * channel at 10, byte 0x70, the encoded length at 13 and two flag bytes, then skips 2 bytes. For
   * a length below 128 it returns 18. Callers overwrite the first flag byte at returned offset
   * minus 4.
   */
  public static int buildConnectRequest(int packetLength, byte[] target, int length, boolean encryption){
    KeyBlock berLen = new KeyBlock();
    writeTpktHeader(target,packetLength);
    writeHeaderTag(target,4);
    target[7]=(byte)0x64;
    writeInt16(attachedUserId,target,8);
    writeInt16(userChannelId,target,10);
    target[12]=(byte)0x70;
    encodeBerLength(berLen,length);
    int offset = 13;
    copyBytes(berLen.data,target,offset,berLen.size);
    offset += berLen.size;
    if(encryption == false) {
    target[offset++]=(byte)0x08;
    target[offset++]=(byte)0x00;
    }
    else {
    target[offset++]=(byte)0x80;
    target[offset++]=(byte)0x00;
    }
    offset+=2;
    return offset;
  }
  /**
   * Writes 03 00 followed by the big-endian length at 2. It returns writeInt16's result, so a
   * length above 65535 yields 1.
   */
  public static int writeTpktHeader(byte[] packet, int length)
    {
        int offset = 0;
        int returnValue = writeInt16(length,packet,2);
        try
        {
          packet[offset++] = (byte)0x03;
          packet[offset++] = 0;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            returnValue = 1;
        }
        return returnValue;
    }
    /**
     * Writes 02 F0 80 at offset; checkHeaderTag expects the same three bytes at the start of every
     * received body.
     */
    public static int writeHeaderTag(byte[] packet, int offset)
    {
        int returnValue = 0;
        try
        {
            packet[offset] = 2;
            packet[offset + 1] = (byte)0xF0;
            packet[offset + 2] = (byte)0x80;

        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            returnValue = 1;
        }
        return returnValue;
    }
  /**
   * Sends the first 11 bytes of connectRequest, then polls up to 10 times at 500 ms. Returns 111
   * on a write error, 118 when no reply comes, 110 when the reply has the wrong start, and 0 when
   * it starts with 06 D0 00.
   */
  private static int x224Connect() {
    int i = 0;
    try {
      bufferedOut.write(connectRequest,0,11);
      bufferedOut.flush();
      if(traceEnabled)
      traceHex(connectRequest,true);
    }
    catch (IOException e) {
	return 111;
    }
    while(i < 10)
    {
    lastPacket = readPacket(bufferedIn);

     if(lastPacket == null)
      sleepMillis(500);
      else
      break;
      i++;
    }

    if(lastPacket == null)
    return 118;

    if(lastPacket.length > 2 && lastPacket[0] == 6 &&
       lastPacket[1] == (byte)0xD0 && lastPacket[2] == 0)
       return(0);
    else
      return 110;
  }
 /**
  * Sends the 284-byte connect block and polls up to 20 times at 500 ms. Returns 129 when nothing
  * arrives, 130 when parsing fails and 131 when the signature check fails. The signed data runs
  * from serverKeyOffset and covers the certificate length minus the signature and its 4 header
  * bytes.
  */
 private static int mcsConnect() {
    int len = 284;
    int i = 0;
    byte[] cmdBuffer1 = new byte[len];
    if(buildMcsConnect(cmdBuffer1,len) != 0)
                return 1;
    try {
      if (traceEnabled == true)
          traceHex(cmdBuffer1,true);
      bufferedOut.write(cmdBuffer1,0,len);
      bufferedOut.flush();
    }
    catch (IOException e) {
        return(1);
    }
  while(i < 20)
    {
    lastPacket = readPacket(bufferedIn);
    if ((lastPacket == null) || (lastPacket.length == 0))
      {
        sleepMillis(500);
		i++;
      }
    else
          break;
    }
	// A successful read breaks out with i at 19 or lower, so i exceeds 19 only after all 20 polls
	// came back empty.
	if (i > 19)
	  return 129;

     if (parseMcsResponse(lastPacket) != 0)
       return 130;
     // the server's public key is used only if the certificate's signature matches it
     if (verifySignature(serverSignature,serverKeySize+1,serverKeyOffset,serverCertLength-serverSignatureLength-4, lastPacket) != 0)
       return 131;
     return 0;
  }

  /**
   * The return value is not an offset but the sum of every helper's error code, so it is 0 only if
   * each write fit. mcsConnect treats any other value as failure. Bytes not written here keep
   * their initial value.
   */
  private static int buildMcsConnect(byte[] target, int length) {
    int offset = 0x00;
    offset +=  writeTpktHeader(target,length);
    offset += writeHeaderTag(target,4);
    offset += copyBytes(clientBlockA,target,7,2);
    offset += copyBytes(clientBlockB,target,9,3);
    offset += copyBytes(clientBlockC,target,12,95);
    offset += writeInt16(175,target,107);
    offset += copyBytes(clientBlockD,target,109,7);
    offset += writeInt16(166,target,116);
    // Setting the top bit turns 00 A6 into 80 A6, the same two-byte length form that
    // encodeBerLength produces.
    target[116] |= 0x80;
    offset +=  copyBytes(clientBlockE,target,118,12);
    offset += writeInt16(152,target,130);
    target[130] |= 0x80;
    offset += copyBytes(clientBlockF,target,132,2);
    offset += writeInt16Le(144,target,134);
    offset += copyBytes(clientBlockG,target,136,4);
    offset += writeInt16Le(desktopWidth,target,140);
    offset += writeInt16Le(desktopHeight,target,142);
    offset += copyBytes(clientBlockH,target,144,2);
    offset += copyBytes(clientBlockI,target,146,2);
    if (traceLevel > 9)
		System.out.println("KeyLay = "+ keyLayout);
    offset += writeInt32(keyLayout, target,148);
    offset += copyBytes(clientBlockJ,target,152,4);
    // The host name occupies 32 bytes: up to 16 characters as two-byte units, zero-filled after.
    offset += copyBytes(clientHostName,target,156,32);
    offset += writeInt32(4,target,188);
    offset += writeInt32(0,target,192);
    offset += writeInt32(0x0c,target,196);
    offset += copyBytes(clientBlockK,target,200,64);
    offset += copyBytes(clientBlockL,target,264,4);
    target[272] = 8; // core data goes on with serialNumber 0, highColorDepth 8: xrdp takes its colour depth from there
    offset += copyBytes(clientBlockM,target,276,4);
    offset += copyBytes(clientBlockN,target,280,4);
    return offset;
  }

  // Big-endian value of up to four bytes
  private static int readBerInteger(int length, int offset, byte[] data) {
    // offset points at the length byte. The cases fall through, each shifting in one more byte, so
    // data 02 01 00 with offset at the 02 gives 256. Lengths outside 1..4 return -1, and a 4-byte
    // value of 2^31 or more wraps to a negative int.
    int value = 0;
    offset++; // the value follows its length byte
    switch (length) {
      case 4:
        value = toUnsignedMasked(data[offset++]);
      case 3:
        value = value * 256 + toUnsignedMasked(data[offset++]);
      case 2:
        value = value * 256 + toUnsignedMasked(data[offset++]);
      case 1:
        return value * 256 + toUnsignedMasked(data[offset]);
      default:
        return -1;
    }
  }

  // Reads eight BER INTEGERs; returns the offset behind them, or 1 on a wrong tag
  private static int parseDomainParameters(DomainParameters params, byte[] data, int offset) {
    // Every field has the same shape: tag 2, a length byte, then the value. Adding length + 1
    // steps past the length byte and the value. The eight fields are read in this fixed order.
    int length;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.maxChannelIds = readBerInteger(length, offset, data);
    offset += length + 1;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.maxUserIds = readBerInteger(length, offset, data);
    offset += length + 1;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.maxTokenIds = readBerInteger(length, offset, data);
    offset += length + 1;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.numPriorities = readBerInteger(length, offset, data);
    offset += length + 1;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.minThroughput = readBerInteger(length, offset, data);
    offset += length + 1;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.maxHeight = readBerInteger(length, offset, data);
    offset += length + 1;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.maxMcsPduSize = readBerInteger(length, offset, data);
    offset += length + 1;
    if (data[offset++] != 2)
      return 1;
    length = data[offset];
    params.protocolVersion = readBerInteger(length, offset, data);
    offset += length + 1;
    return offset;
  }

  private static int checkHeaderTag(byte[] packet) {
    if (packet[0] != 2 || packet[1] != (byte)0xF0 || packet[2] != (byte)0x80)
      return 1;
    return 0;
  }

  /**
   * Walks the connect response body. It checks the tag and 7F 66, skips the header lengths and
   * result fields, parses the domain parameters, checks the 21-byte prefix against
   * gccResponseHeader, then loops over server blocks filling the static fields. Returns 1 on a
   * structural failure, otherwise the count of soft errors.
   */
  private static int parseMcsResponse(byte[] packet) {
    int errors = 0;
    int signatureOfs = 0;
    int ofs = 3;
    if (checkHeaderTag(packet) != 0)
      return 1;
    if (packet[ofs] != 0x7f || packet[ofs + 1] != 0x66)
      return 1;
    ofs += 2;
    // BER length: short form, or long form with one or two length octets
    int lengthBytes = packet[ofs] & 0x7f;
    // Only the position matters: the length value itself is discarded. A first byte of 81 or 80
    // skips 2 bytes, 82 skips 3, and any other byte leaves ofs unchanged.
    if (packet[ofs] == (byte)0x80)
      lengthBytes = 1;
    switch (lengthBytes) {
      case 1:
        toUnsignedMasked(packet[ofs + 1]);
        ofs += 2;
        break;
      case 2:
        readInt16(packet[ofs + 1], packet[ofs + 2]);
        ofs += 3;
        break;
      default:
        break;
    }
    // A nonzero result byte is only printed at trace level above 1; parsing continues regardless.
    if (packet[ofs + 2] != 0 && traceLevel > 1)
      System.out.println("\nResult: failed, data: " + packet[ofs + 2]);
    ofs += 3;
    byte calledConnectId = packet[ofs + 2];
    ofs += 3;
    // A missing 0x30 is not fatal here, but it makes the return value nonzero, so mcsConnect still
    // fails.
    if (packet[ofs++] != 0x30)
      errors++;
    byte domainParamsLength = packet[ofs++];
    DomainParameters params = new DomainParameters();
    ofs = parseDomainParameters(params, packet, ofs) + params.length;
    // The server blocks are parsed only when an octet string tag follows the domain parameters.
    // Otherwise ofs stays put and only the trailing-length check below decides.
    if (packet[ofs++] == 0x04) {
      lengthBytes = packet[ofs] & 0x7f;
      if (packet[ofs] == (byte)0x80)
        lengthBytes = 1;
      switch (lengthBytes) {
        case 1:
          toUnsignedMasked(packet[ofs + 1]);
          ofs += 2;
          break;
        case 2:
          readInt16(packet[ofs + 1], packet[ofs + 2]);
          ofs += 3;
          break;
        default:
          break;
      }
      if (compareBytesAt(gccResponseHeader, packet, ofs, 21) != 0)
        return 1;
      ofs += 21;
      lengthBytes = packet[ofs] & 0x7f;
      if (packet[ofs] == (byte)0x80)
        lengthBytes = 1;
      switch (lengthBytes) {
        case 1:
          toUnsignedMasked(packet[ofs + 1]);
          ofs += 2;
          break;
        case 2:
          readInt16(packet[ofs + 1], packet[ofs + 2]);
          ofs += 3;
          break;
        default:
          break;
      }
      // Each block starts with a little-endian 16-bit type whose high byte is 0x0C for the three
      // handled kinds, followed by a 16-bit length at ofs+2. Blocks that are not handled are
      // skipped by that length.
      while (ofs < packet.length) {
        switch (packet[ofs + 1]) {
          case 0x0c:
            switch (packet[ofs]) {
              case 0x01:
                ofs += 2;
                readInt16(packet[ofs++], packet[ofs++]);
                userId = readInt16Le(packet[ofs++], packet[ofs++]);
                ioChannelId = readInt16Le(packet[ofs++], packet[ofs++]);
                continue;
              // Security block: method, level, random length and certificate length come first as
              // 32-bit little-endian values, then the server random, then the certificate with its
              // own tagged sub-blobs.
              case 0x02:
                ofs += 2;
                readInt16Le(packet[ofs++], packet[ofs++]);
                encryptionMethod = readInt32Le(packet, ofs);
                ofs += 4;
                encryptionLevel = readInt32Le(packet, ofs);
                ofs += 4;
                serverRandomLength = readInt32Le(packet, ofs);
                ofs += 4;
                serverCertLength = readInt32Le(packet, ofs);
                ofs += 4;
                // Rejects a negative random length, one longer than the 32-byte serverRandom, or
                // one running past the packet.
                if (serverRandomLength < 0 || serverRandomLength > serverRandom.length
                    || serverRandomLength > packet.length - ofs)
                    return 1;
                for (int idx = ofs; idx < ofs + serverRandomLength; idx++)
                    serverRandom[idx - ofs] = packet[idx];
                ofs += serverRandomLength;
                // Marks the certificate start; mcsConnect hashes from here, and serverEncSize is
                // measured from here.
                serverKeyOffset = ofs;
                certVersion = readInt32Le(packet, ofs);
                ofs += 4;
                signatureAlgorithm = readInt32Le(packet, ofs);
                ofs += 4;
                keyAlgorithm = readInt32Le(packet, ofs);
                ofs += 4;
                // Sub-blobs are tagged 06 00 for the public key and 08 00 for the signature.
                // Anything else is skipped by its 16-bit length plus its 4 header bytes. The loop
                // stops 4 bytes before the end of the packet.
                while (ofs < packet.length - 4)
                {
                   if(packet[ofs] == 0x06 && packet[ofs+1] == 0x0) //RSAPublicKey
                   {
                       ofs += 2;
                       publicKeyBlobLength = readInt16Le(packet[ofs++], packet[ofs++]);
                       String Magic = new String("");
                       for(int i=0;i<4;i++)
                           {
                               Magic = Magic + (char)packet[ofs++];
                           }
                       int keyLength = readInt32Le(packet, ofs);
                       ofs += 4;
                       serverKeyBits = readInt32Le(packet, ofs);
                       ofs += 4;
                       int keySize = readInt32Le(packet, ofs);
                       ofs += 4;
                       serverExponent = new byte[4];
                       for (int i=0;i<4;i++)
                           serverExponent[3-i] = packet[ofs++];
                       // The lengths are checked against the remaining packet before the modulus
                       // array is allocated.
                       if (keyLength < 0 || keyLength > packet.length - ofs
                           || keySize < 0 || keySize > keyLength)
                           return 1;
                       serverKeyLength = keyLength;
                       serverKeySize = keySize;
					   serverModulus = new byte[serverKeyLength];
                       for (int i = 0;i<serverKeyLength;i++)
                           serverModulus[i] = packet[(ofs+serverKeyLength-i-9)];
                       ofs += serverKeyLength;
                   }
                   if(packet[ofs] == 0x08 && packet[ofs + 1] == 0x0) //serverSignature
                   {
                       // The position of the signature tag ends the signed span used for
                       // serverEncSize.
                       signatureOfs = ofs;
                       ofs += 2;
                       int cipherLength = readInt16Le(packet[ofs++], packet[ofs++]);
                       // A signature length running past the packet rejects the whole response.
                       if (cipherLength > packet.length - ofs)
                           return 1;
                       serverSignatureLength = cipherLength;
                       serverSignature = new byte[serverSignatureLength];
                       for (int i = 0;i<serverSignatureLength;i++)
                           serverSignature[i] = packet[(ofs+serverSignatureLength-i-9)];
                       ofs += serverSignatureLength;
                       continue;
                   }
				   if (traceLevel > 1)
				          System.out.println("Warning: Unknown Sub Tag at offset" + ofs);
                   ofs += 4 + readInt16Le(packet[ofs + 2], packet[ofs + 3]);
                }
                continue;
              // Network block: after its 4-byte header the little-endian channel id is read, and 2
              // more bytes are skipped.
              case 0x03:
                ofs += 2;
                readInt16(packet[ofs++], packet[ofs++]);
                userChannelId = readInt16Le(packet[ofs++], packet[ofs++]);
                ofs += 2;
                continue;
              default:
                if (traceLevel > 1)
				  System.out.println("Warning: No Tag 01,02, or 03 found");
                ofs += readInt16Le(packet[ofs + 2], packet[ofs + 3]);
                continue;
            }
          default:
            if (traceLevel > 1)
		      System.out.println("Warning: Unknown Tag at offset " + ofs);
            ofs += readInt16Le(packet[ofs + 2], packet[ofs + 3]);
            continue;
        }
      }
    }
    // More than 4 unparsed bytes after the walk make the response invalid.
    if ((packet.length - 4 - ofs) > 0)
    	return 1;

    // If no signature blob was seen, signatureOfs is still 0 and this difference is negative.
    serverEncSize = signatureOfs - serverKeyOffset;
    return errors;
  }

  /**
   * Sends a 12-byte packet: the header, the 3-byte tag and 5 bytes of clientBlockR. No reply is
   * awaited. Returns 1 on a write error.
   */
  private static int sendErectDomain() {
    int len = 12;
    byte[] packet = new byte[len];
	writeTpktHeader(packet,len);
	writeHeaderTag(packet,4);
	copyBytes(clientBlockR,packet,7, 5);
    try
    {
    if (traceEnabled == true)
      traceHex(packet,true);
      bufferedOut.write(packet,0,len);
      bufferedOut.flush();
    }
    catch(IOException e)
    {
	    return(1);
    }
    return(0);
  }
  /**
   * Sends an 8-byte request, then polls up to 20 times with a one-second sleep before each read.
   * Returns 141 on a write error and 1 when no packet or a wrong packet type arrives.
   */
  private static int sendAttachUser(){
    boolean continueUser = true;
    int len = 8;
    byte[] packet = new byte[len];
         int i = 0;
	writeTpktHeader(packet,len);
	writeHeaderTag(packet,4);
    copyBytes(clientBlockS,packet,7, 1);
    try {
      if(traceEnabled)
      traceHex(packet,true);
      bufferedOut.write(packet,0,len);
      bufferedOut.flush();
    }
   catch (IOException e) {
    return 141;
   }
   while(i < 20)
    {
    sleepMillis(1000);
    lastPacket = readPacket(bufferedIn);
    if (lastPacket == null || lastPacket.length == 0)
      continueUser = false;
    else
      continueUser = true;
    if (continueUser == true)
      break;
    i++;
    }

      if(lastPacket == null || lastPacket.length == 0)
        return 1;
      // A shift by 2 drops the low two bits, so bytes 0x2C through 0x2F all give 0x0B and are
      // accepted.
      if((lastPacket[3] >> 2) != 0x0b)
        return(1);
         int idx = 4;
         // Only result byte 0 stores a user id, read big-endian from bytes 5 and 6. Any other
         // result leaves attachedUserId unchanged but still returns 0.
         switch(lastPacket[idx])
         {
         case 0:
	 attachedUserId = readInt16(lastPacket[++idx], lastPacket[++idx]);
         break;
         default:
         break;
         }
    return 0;
  }
  /**
   * Packet layout: the header, the 3-byte tag, 0x38 at 7, then the initiator and the channel as
   * big-endian 16-bit values at 8 and 10. Returns 151 on a write error.
   */
  private static int sendChannelJoin(int initiator, int chanNo){
    int len = 12;
    byte[] packet = new byte[len];
    writeTpktHeader(packet,len);
	writeHeaderTag(packet,4);
    setByteAt((byte)0x38,packet,7);
    writeInt16(initiator,packet,8);
    writeInt16(chanNo,packet,10);
    try {
      if(traceEnabled)
      traceHex(packet,true);
      bufferedOut.write(packet,0,len);
      bufferedOut.flush();
    }
    catch
    (IOException e) {
    	return 151;
    }
    return 0;
  }
  /**
   * Joins userChannelId + 1 first and then userChannelId, each followed by up to 20 polls at 500
   * ms. For a userChannelId of 1003 that means 1004, then 1003. A timeout returns 1.
   */
  private static int joinChannels(){

    int err;
    int i = 0;
    if ( (err = sendChannelJoin(attachedUserId,userChannelId + 1)) != 0)
	return err;

    while(i < 20)
    {
            sleepMillis(500);

            lastPacket = readPacket(bufferedIn);
            if ((lastPacket == null) || (lastPacket.length == 0))
              i++;
              else
          break;
    }
    if ( i == 20)
     return 1;

    if (( err = checkChannelJoin(lastPacket,1)) != 0)
       return err;

    if ((err = sendChannelJoin(attachedUserId,userChannelId)) != 0)
      return err + 1;
    i = 0;
    while(i < 20)
    {
    sleepMillis(500);

    lastPacket = readPacket(bufferedIn);
    if ((lastPacket == null) || (lastPacket.length == 0))
      i++;
      else
          break;
    }
    if ( i == 20)
     return 1;

    if (( err = checkChannelJoin(lastPacket,2)) != 0)
       return err;
    return(0);
  }
  /**
   * Accepts a type byte from 0x3C to 0x3F, requires result 0 at byte 4, and returns 3 when the
   * initiator in bytes 5..6 is not attachedUserId. The offset argument does not move the read
   * position; it only selects which field receives the channel id from bytes 7..8.
   */
  private static int checkChannelJoin(byte[] inPacket, int offset){
    if((inPacket[3] >> 2) != 0x0f)
         return(1);
    if (inPacket[4] != 0)
        return 1;
    if (readInt16(inPacket[5],inPacket[6]) != attachedUserId)
	return 3;
     if (offset == 1)
        confirmChannelId = readInt16(inPacket[7],inPacket[8]);
    else
    userChannelId = readInt16(inPacket[7],inPacket[8]);
      return 0;
    }



   /**
    * Returns 169 when encryption fails and 161 on a write error. With serverKeyLength 72 and
    * serverKeySize 63 the packet is 94 bytes: the header ends at 18, 4 length bytes reach 22, 64
    * encrypted bytes reach 86 and 8 zero bytes reach 94.
    */
   private static int sendClientRandom(){
    if (rsaExchange(clientRandom,32,serverModulus,serverExponent,clientRandomEncrypted,(serverKeySize + 1)) != 0)
	{     if (traceLevel > 1)
		   System.out.println("ERROR while RSA-encrypting CliRND");
		return  169;
	}
    int len = 22 + serverKeyLength;
    byte[] packet = new byte[len];
    int offset = buildConnectRequest(len,packet,(len - 14 ),false);
    // Overwrites the first flag byte that buildConnectRequest wrote.
    packet[offset-4] = 0x01;
    int macLength = serverKeyLength;
    // writeInt32 is little-endian, so 72 goes out as 48 00 00 00.
    writeInt32(macLength,packet,offset);
    offset+=4;
    for(int i = 0;i<64;i++)
    {
            packet[offset++] = clientRandomEncrypted[i];
    }
     for(int i = 0;i<(serverKeyLength - serverKeySize - 1);i++)
    {
            packet[offset++] = 0;
    }
    try
    {
    	if(traceEnabled)
      	traceHex(packet,true);
      	bufferedOut.write(packet,0,len);
      	bufferedOut.flush();
    }
    catch(IOException e)
    {
		    return 161;
    }
    return(0);
  }
/**
 * Decodes the signature with the fixed 64-byte signingKeyModulus and 4-byte signingKeyExponent. It
 * compares the result with the reversed MD5 of data[ofsData..ofsData+lenData). Returns 0 on a
 * match, 1 on a mismatch and -1 if key setup fails.
 */
public static int verifySignature(byte[] signature, int signatureLength, int ofsData, int lenData, byte[]  data)
  {
    byte[] decrypted = new byte[(signatureLength+1)];
    // One-element arrays carry lengths in and out of KeyUtil.decodeSignature.
    int[] decryptedLength = new int[1];
    decryptedLength[0] = signatureLength + 1;
    int[] encryptedLength = new int[1];
    encryptedLength[0] = signatureLength;
    byte[] digest = new byte[16];
    int[] md5State = new int[24];

    KeySlots key = KeyUtil.allocKeys(64, 4, 0, 0, 0);
    if (key == null)
    {
        if (traceLevel > 1)
           System.out.print("\nRSA-Alloc Error !\n");
        return -1;
    }
    if (MultiPrecision.fromBytes(key.modulus, DataTables.signingKeyModulus,0,64) != 1)
    {
         if (traceLevel > 1)
                System.out.println("Alloc Error for Modulus");
         return -1;
    }
    if (MultiPrecision.fromBytes(key.exponent,DataTables.signingKeyExponent,0,4) != 1)
    {
         if (traceLevel > 1)
                System.out.println("Alloc Error for Exp");
         return -1;
    }
    int i;
    // A decode error is only printed; the digest comparison below still runs on whatever decrypted
    // holds.
    if( (i=KeyUtil.decodeSignature(encryptedLength, signature, 0, decrypted, decryptedLength, key)) != 0)
    {
            if (traceLevel > 1)
             System.out.print("RSA Error: " + i);
    }

    Md5Digest.init(md5State);

    Md5Digest.update(md5State,data,ofsData,lenData);
    Md5Digest.finish(md5State,digest,0);
    reverseBytes(digest,16);
    if(compareBytes(decrypted,digest,16) != 0)
      return 1;
      return(0);
}
  /**
   * Loads a 64-byte modulus, a 4-byte exponent and the client random, then computes their modular
   * power into zRnd. MultiPrecision reports success as 1, the opposite of this class's convention;
   * any failure here returns 1.
   */
  public static int rsaExchange(byte[] clientRandomData, int clientRandomDataSize, byte[] publicModulus, byte[] publicExponent, byte[] result, int maxResultSize)
{
BigNum   xBig = new  BigNum();
BigNum   yModulus = new  BigNum ();
BigNum   rExp  = new  BigNum ();
BigNum   zRnd = new BigNum ();
int i = 0;
   if ((i=MultiPrecision.fromBytes(yModulus, publicModulus, 0,64)) != 1)
     {
          if (traceLevel > 1)
            System.out.println("Alloc Error for TX Modulus");
           return 1;
     }
   if ((i=MultiPrecision.fromBytes(rExp, publicExponent, 0,4)) != 1)
     {
          if (traceLevel > 1)
            System.out.println("Alloc Error for TX Exponent");
         return 1;
     }
   if ((i=MultiPrecision.fromBytes(xBig,clientRandomData,0,clientRandomDataSize)) != 1)
     {
          if (traceLevel > 1)
            System.out.println("Alloc Error for Client Random");
         return 1;
     }
   if ((i=MultiPrecision.modPow(zRnd,xBig,rExp,yModulus)) != 1)
     {
          if (traceLevel > 1)
            System.out.println("ERROR while exponenting....");
         return 1;
     }
      // Zeroing first leaves every result byte beyond zRnd.length at 0 up to maxResultSize.
      for(int j = 0; j < maxResultSize; j++) result[j] = 0;
      for(int j =0;j< zRnd.length; j++)
    {
       result[j]= zRnd.digits[j];

    }
   return 0;
}
  private static void setInfoFlags() {
    infoAutoLogon = 1;
    infoUnicode = 1;
    infoCompression = 0;
    infoMouse = 1;
    infoNoAudio = 0;
    infoReserved = 0;

    // Each flag has its own bit weight, and 16 is always set. With the values above, infoFlags is
    // 51 (0x33) without encryption and 59 (0x3B) with infoEncrypted at 1.
    infoFlags = infoAutoLogon +
                2 * infoUnicode +
                4 * infoCompression +
                8 * infoEncrypted +
                16 +
                32 * infoMouse +
                64 * infoNoAudio +
                256 * infoReserved;
  }
/**
 * Appends the error prefix and the code to the last line of the message; code 131 makes that line
 * end with the prefix and "131.". The dialog's answer decides between reconnect and shutdown, and
 * then the method returns.
 */
public static void showErrorAndExit(int errorCode, String[] errorMessage) {
    clientWindow.setTitle(EmulatorFrame.title);
    String[]  errorText;
    if(errorMessage == null)
    errorText = ConfigText.unexpectedError;
    else
    errorText = errorMessage;
    errorText = errorText.clone(); // the code goes on a copy, not on the shared text

	int i = errorText.length -1 ;

	errorText[i] = errorText[i] + ConfigText.errorCodePrefix;

	errorText[i] = errorText[i] + errorCode + ".";
    if(ErrorDialog.showError(clientWindow ,errorText,0,true) == true) {
      clientWindow.reconnect();
    }
    else {
      clientWindow.shutdown();
    }
  }

/**
 * Returns true only when the handshake, the client random and the logon info all succeed. Every
 * failure path shows an error dialog and returns false. Any exception, such as an index error from
 * a malformed reply, is reported as code 114.
 */
public static boolean connect(
  EmulatorFrame client, ScreenPanel Output, int X, int Y, Socket S, String userName, String Password, String Domain, String Shell, String WorkDir, boolean encrypt, int traceLev, boolean trace)
  {
    String[] socketError, connectError,permissionError,serverNameError;
    socketError = ConfigText.socketError;
    serverNameError = ConfigText.invalidServerName;
    permissionError = ConfigText.permissionError;
    connectError = ConfigText.connectionError;
	socket = S;

      String localhostName;
      try
      {
          InetAddress localhost = InetAddress.getLocalHost();
          localhostName = localhost.getHostName();
      }
      catch (UnknownHostException e)
      {
          localhostName = "localhost";
      }
      // For the host name "pc1" the array becomes 'p',0,'c',0,'1',0 followed by zeros; only the
      // first 16 characters are kept.
      clientHostName = new byte[32];

      byte[] tmpByteName = localhostName.getBytes();
      for (int i = 0; i < Math.min(localhostName.length(),16); i++)
      {
          clientHostName[2*i]= tmpByteName[i];
          clientHostName[2*i+1]= 0;
      }
    try {
      encryptor = new CipherChannel(2);
	  if(encrypt)
      infoEncrypted = 1;

      if (userName.length() != 0)
      {
          userNameUnicode = new byte[userName.length()*2];
          tmpByteName = userName.getBytes();
          for(int i = 0;i< userName.length();i++)
          {
              userNameUnicode[2*i] = tmpByteName[i];
              userNameUnicode[2*i+1] = 0;

          }
           userNameAscii = userName.getBytes();
           // Appending the digit 0 adds one byte, which is then replaced by a zero byte: "bob"
           // becomes b,o,b,0x00.
           String tmpuser = userName + 0;
           userNameAsciiNul = tmpuser.getBytes();

           userNameAsciiNul[userNameAsciiNul.length-1] = 0;
      }
      else
      {
          // An empty user name, domain or password becomes two zero bytes, while an empty shell or
          // work directory becomes an empty array. sendLogonInfo sends these lengths as they are.
          userNameUnicode = new byte[2];
      }
      clientWindow = client;

	  traceLevel = traceLev;
	  if (traceLevel > 1)
		System.out.println("tracelevel is " + traceLevel);
      if(trace)
      {
		System.out.println("Trace is ON");
      	traceEnabled = true;
	  }
      clientRandom = new byte[32];

     RandomGenerator.nextBytes(clientRandom, 0, 32);
	  // The reversed copy is what key derivation uses, and its first 24 bytes later fill
	  // clientRandomHead.
	  for(int i =0;i<32;i++)
	  {
	    	clientRandomReversed[i] = clientRandom[31-i];
	  }
  if(Domain.length() != 0)
      {
          domainUnicode = new byte[Domain.length()*2];
          tmpByteName = Domain.getBytes();
          for(int i = 0;i< Domain.length();i++)
          {
              domainUnicode[2*i] = tmpByteName[i];
              domainUnicode[2*i+1] = 0;

          }

      }
      else
      {
          domainUnicode = new byte[2];

      }
      desktopWidth = X;
      desktopHeight = Y;
      if (Password.length() != 0)
      {
          passwordUnicode = new byte[Password.length()*2];
          tmpByteName = Password.getBytes();
          for(int i = 0;i< Password.length();i++)
          {
          	  passwordUnicode[2*i] = tmpByteName[i];
              passwordUnicode[2*i+1] = 0;

          }

      }
      else
      {
          passwordUnicode = new byte[2];
      }

       if (Shell.length() != 0)
      {
          shellUnicode = new byte[Shell.length()*2];
          tmpByteName = Shell.getBytes();
          for(int i = 0;i< Shell.length();i++)
          {
          	  shellUnicode[2*i] = tmpByteName[i];
              shellUnicode[2*i+1] = 0;
          }
      }
      else
      {
		  shellUnicode = new byte[0];
      }

     if (WorkDir.length() != 0)
      {
          workDirUnicode = new byte[WorkDir.length()*2];
          tmpByteName = WorkDir.getBytes();
          for(int i = 0;i< WorkDir.length();i++)
          {
          	  workDirUnicode[2*i] = tmpByteName[i];
              workDirUnicode[2*i+1] = 0;
          }
      }
      else
      {
		  workDirUnicode = new byte[0];

      }


	// The trace file opens before any network traffic; failures report 389 or 390 and return
	// without touching the socket.
	if (trace)
	{
	      try
        {
			  String homeDir = System.getProperty("user.home");
              File outputFile = new File(homeDir, "jwt.log");
  	      traceOut = new FileOutputStream(outputFile);
    	      traceIn = new FileInputStream(outputFile) ;
        }
        catch(FileNotFoundException e)
        {
			 showErrorAndExit(389,null);
    	     return false;
        }
	    catch(IOException e)
        {
		 if (traceLevel > 1)
		     System.out.println("Error opening file: "+ e);

			 showErrorAndExit(390,null);
    	     return false;
        }
	}
	if (traceLevel > 9)
		System.out.println("now create streams");
	// Each stage runs only after the previous one returned 0, so errorCode ends up holding the
	// first failing code.
	if ((errorCode = openStreams()) == 0)
	{
		if (traceLevel > 9)
			System.out.println("Socks created");
		if ((errorCode = x224Connect()) == 0)
		{
			if (traceLevel > 9)
				System.out.println("X224 done");
			if ((errorCode = mcsConnect()) == 0)
			{
				if (traceLevel > 9)
					System.out.println("MCS done");
				if ((errorCode = sendErectDomain()) == 0)
				{
					if (traceLevel > 9)
						System.out.println("Errected done");
					if ((errorCode = sendAttachUser()) == 0)
					{
						if (traceLevel > 9)
							System.out.println("DoAttach done");
						if ((errorCode = joinChannels()) == 0 && traceLevel > 9)
							System.out.println("Do Channel done");
					}
				}
			}
		}
	}
    if (errorCode != 0)
	 {

	 	if (traceLevel > 1)
		     System.out.println("Unfortunately something went wrong. ERRORCODE " + errorCode);
		 // Codes 108, 109 and 104 select their own message texts; every other code gets the
		 // generic connection error text.
		 switch(errorCode)
		 {
              case 108:
			      showErrorAndExit(errorCode,serverNameError);
                  return false;
              case 109: //unknownhost
					  showErrorAndExit(errorCode,socketError);
                  return false;
			  case 104:
			          showErrorAndExit(errorCode,permissionError);
                  return false;
               default:
                      showErrorAndExit(errorCode,connectError);
                  return false;
          }
    }
                 int idx;
                 for (idx = 0; idx < 24; idx++)
                 {
                   clientRandomHead[idx] = clientRandomReversed[idx];
                   serverRandomHead[idx] = serverRandom[idx];
                 }
        // Keys must be derived and set on encryptor before sendLogonInfo, which encrypts with it.
        CryptoEngine.runRounds(serverRandom, clientRandomReversed, serverRandomHead, clientRandomHead, false, encryptionMethod);
        encryptor.setKey(CryptoEngine.encryptKey);
        // The short-circuit means the logon info is sent only after the client random has gone
        // out, and errorCode holds the code of whichever send failed.
        if ((errorCode = sendClientRandom()) != 0 || (errorCode = sendLogonInfo()) != 0)
        {
                 if (traceLevel > 1)
		System.out.println("Error ocurred while sending ClientRandom or LogonInfo");
                 showErrorAndExit(errorCode,connectError);
                 return false;
        }
       return true;
    }
     catch (Exception e) {

       if (traceLevel > 1)
          System.out.println("Error/Exception ocurred"+e);
          showErrorAndExit(114,null);
     }
       return false;
  }

  /**
   * Closes the renderer's streams, then the socket streams and the socket. An IOException stops
   * the remaining closes. A NullPointerException, for example from streams that were never opened,
   * is swallowed.
   */
  public static void disconnect(BitmapOrderRenderer decode)
  {
    decode.closeStreams();
    try {
      rawIn.close();
      bufferedIn.close();
      rawOut.close();
      bufferedOut.close();
      socket.close();
      if(traceEnabled) {
        traceIn.close();
	traceOut.close();
      }
    }
    catch(IOException e) {
   		if (traceLevel > 1)
            System.out.println("can't close ");
    }
	catch(NullPointerException e)
    {
    }
  }
    /**
     * Maps a byte to 0..255: (byte)0xF0 is -16, and 128 + 0x70 gives 240.
     */
    public static int toUnsigned(byte value) {

        if ((value & 0x80) == 0)
            return(value);
        else
            return 128 + (value & 0x7f);
    }

    // Big-endian value of three bytes
    public static int readInt24(byte[] data) {
        // For bytes 00 01 2C the result is 256 + 44 = 300.
        return 65536 * toUnsigned(data[0]) + 256 * toUnsigned(data[1]) + toUnsigned(data[2]);
    }

    /**
     * Writes little-endian despite the plain name: 12 becomes 0C 00 00 00. Returns 1 if the four
     * bytes do not fit.
     */
    public static int writeInt32(int value, byte[] target, int ofs) {
        int returnValue = 0;
        try {
            target[ofs + 3] = (byte)(value / 16777216);
            int rest = value % 16777216;
            target[ofs + 2] = (byte)(rest / 65536);
            rest = rest % 65536;
            target[ofs + 1] = (byte)(rest / 256);
            target[ofs] = (byte)(rest % 256);
        }
        catch(ArrayIndexOutOfBoundsException e) {
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Writes big-endian, so 300 becomes 01 2C. A value above 65535 zeroes both bytes and returns
     * 1.
     */
    public static int writeInt16(int value, byte[] target, int ofs) {
        int returnValue = 0;
        try {
            if (value > 65535) {
                target[ofs + 1] = 0;
                target[ofs] = 0;
                return 1;
            }
            target[ofs] = (byte)(value / 256);
            target[ofs + 1] = (byte)(value % 256);
        }
        catch(ArrayIndexOutOfBoundsException e) {
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Writes big-endian and then swaps the two bytes, so 144 becomes 90 00. The swap happens even
     * when writeInt16 reported an error.
     */
    public static int writeInt16Le(int value, byte[] target, int ofs) {
        int returnValue;
        try {
            returnValue = writeInt16(value, target, ofs);
            byte tmp = target[ofs];
            target[ofs] = target[ofs + 1];
            target[ofs + 1] = tmp;
        }
        catch(ArrayIndexOutOfBoundsException e) {
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Gives the same 0..255 result as toUnsigned; the mask tests the sign-extended bits of the
     * byte.
     */
    public static int toUnsignedMasked(byte value) {

        if ((value & 0xffffff80) == 0)
            return(value);
        else
            return 128 + (value & 0x7f);
    }

  public static int readInt16(byte b1, byte b2) {
     return (toUnsignedMasked(b1)*256) +toUnsignedMasked(b2);
   }
  /**
   * Little-endian: (0x2C, 0x01) gives 300.
   */
  public static int readInt16Le(byte b1, byte b2) {
     return (toUnsignedMasked(b2)*256) +toUnsignedMasked(b1);
   }

  /**
   * Starts at the highest byte and walks back, so 0C 00 00 00 gives 12. A top byte of 0x80 or more
   * overflows to a negative int.
   */
  public static int readInt32Le(byte[] data, int ofs) {
     int value = 0;
     ofs += 3;
     return (((value + toUnsigned(data[ofs--])) * 256 + toUnsigned(data[ofs--])) * 256 + toUnsigned(data[ofs--])) * 256
             + toUnsigned(data[ofs--]);
  }

    /**
     * With user "bob" (6 bytes), password "pw" (4), an empty domain (2) and an empty shell and
     * work directory, len is 12. The encoded length of 52 takes one byte, so the packet is 66
     * bytes. Returns 1 on any failure.
     */
    private static int sendLogonInfo(){
      int len = passwordUnicode.length + userNameUnicode.length + domainUnicode.length + shellUnicode.length + workDirUnicode.length;
      int offset = 0;
	  KeyBlock berLen = new KeyBlock();
      encodeBerLength(berLen,len+40);
      len = len +53 +berLen.size;
      byte[] cmdBuffer = new byte[len];
      if(traceLevel >8)
      	System.out.println("now create LogOnInfo");
      // The length handed on equals len + 40, matching the value encoded above.
      offset = buildConnectRequest(len,cmdBuffer,(len-13-berLen.size),false);
      int offset2 = offset;
      // Replaces the first flag byte, four bytes before the returned offset.
      cmdBuffer[offset - 4] = 0x48;
      // Eight bytes after offset2 are left open; cryptChunk is given offset2 as its output
      // position.
      offset+=8;

      writeInt32(0,cmdBuffer,offset);
      offset +=4;
      // Info Flags
      setInfoFlags();
      writeInt32(infoFlags,cmdBuffer,offset);
      offset+=4;

      // In the 66-byte example the five lengths fill 34..43, and each string plus its two zero
      // bytes ends exactly at 66.
      writeInt16Le(passwordUnicode.length,cmdBuffer,offset);
      offset+=2;
      writeInt16Le(userNameUnicode.length,cmdBuffer,offset);
      offset+=2;
      writeInt16Le(domainUnicode.length,cmdBuffer,offset);
      offset+=2;
      writeInt16Le(shellUnicode.length,cmdBuffer,offset);
      offset+=2;
      writeInt16Le(workDirUnicode.length,cmdBuffer,offset);
      offset+=2;
      offset = copyAndPad(passwordUnicode,cmdBuffer,offset,passwordUnicode.length,2);
      offset = copyAndPad(userNameUnicode,cmdBuffer,offset,userNameUnicode.length,2);
      offset = copyAndPad(domainUnicode,cmdBuffer,offset,domainUnicode.length,2);
      offset = copyAndPad(shellUnicode,cmdBuffer,offset,shellUnicode.length,2);
      offset = copyAndPad(workDirUnicode,cmdBuffer,offset,workDirUnicode.length,2);
      // cryptChunk must see the plaintext payload, so it runs before encryptor.process rewrites
      // that region in place.
      int success = CryptoEngine.cryptChunk(cmdBuffer,offset2+8,len-offset2-8,cmdBuffer,offset2,false);
      if(success != 0)
      {
        return 1;
      }
      else
      {
        encryptor.process(cmdBuffer,offset2+8,len-offset2-8,cmdBuffer,offset2+8);

      }
      // traced only after encryption so the password is not written to the log
      if (traceEnabled)
       traceHex(cmdBuffer,true);
 try{
      bufferedOut.write(cmdBuffer,0,len);

      sleepMillis(1000);
      bufferedOut.flush();
    }
    catch (IOException e) {
      return 1;
    }
    return(0);
  }
}
