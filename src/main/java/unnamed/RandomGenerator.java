/*
 * Produces pseudo-random bytes from a 1023-byte ring buffer and a 16-byte key, all kept in static
 * fields shared by every caller. mixIntoBuffer stirs input into the buffer. Each chunk of up to 16
 * bytes is hashed with the key and with the buffer bytes at the current position; the hash becomes
 * the new key, and its bytes are XORed into those positions. nextBytes seeds the buffer on its
 * first call, produces 8 output bytes per hash round, and then rehashes the key together with a
 * call counter.
 */
package unnamed;

import java.security.SecureRandom;

public class RandomGenerator {
	public static Md5Digest cipher = new Md5Digest();
	private static int bufsize = 1023;
	/**
	 * bufFill counts the buffer bytes written so far, up to 1023. nextBytes only reads and wraps
	 * within the first bufFill bytes.
	 */
	public static int bufFill = 0;
	public static int bufPos = 0;
	public static byte[] ringBuffer = new byte[bufsize];
	public static byte[] key = new byte[16];


	public static int sendCounter = 0;
	public static int initialized = 0;

	public static int currentSeconds()
	{
		long lmtime;
		int time;

		lmtime = System.currentTimeMillis();
		lmtime /= 1000;
		time = (int) lmtime;
		return time;
	}


	public static void mixIntoBuffer(byte[] data, int length)
	{
		int bufN, cryptCount, count, p, end;
		int dPos = 0;

		int[] cipherContext = new int[24];


		bufN = bufPos;

		bufPos += length;

		// Example: with bufPos 1020 and length 8, bufPos becomes 1028 and wraps to 5, and the
		// whole buffer counts as filled.
		if (bufPos > bufsize)
		{
			bufPos = bufPos % bufsize;
			bufFill = bufsize;
		}
		else
		{
			if ( bufFill < bufsize)
			{
				if (bufPos > bufFill)
				{
					bufFill = bufPos;
				}
			}
		}

		for (count=0; count < length; count += 16)
		{
			cryptCount = length - count;
			if (cryptCount > 16) cryptCount = 16;


			cipher.init(cipherContext);
			cipher.update(cipherContext, key, 0, 16);

			// end is the number of bytes in the chunk that run past the buffer end. For bufN 1020
			// and 8 bytes it is 5, so bytes 1020-1022 and then 0-4 are hashed.
			end = bufN + cryptCount - bufsize;

			if ( end > 0 )
			{
				cipher.update(cipherContext, ringBuffer, bufN, cryptCount-end);
				cipher.update(cipherContext, ringBuffer, 0, end);
			}
			else
			{
				cipher.update(cipherContext, ringBuffer, bufN, cryptCount);
			}

			cipher.update(cipherContext, data, dPos, cryptCount);

			cipher.finish(cipherContext, key, 0);

			dPos += cryptCount;

			for ( p=0; p<cryptCount; p++ )
			{
				ringBuffer[bufN] ^= key[p];
				bufN++;

				if (bufN >= bufsize)
				{
					bufN = 0;
				}
			}

		}

		for (count=0; count < 24; count++) cipherContext[count] = 0;
	}


	public static void nextBytes(byte[] data, int start, int len)
	{
		  int count, bufN, cryptCount, end;
		  int[] cipherContext = new int[24];
		  byte[] aux = new byte[4];
		  

		  // seed the buffer with the current time and system entropy on first use
		  if (initialized == 0)
		  {

		    end = currentSeconds();
		    // The time in seconds is mixed in as four bytes, low byte first.
		    aux[0] = (byte) (end & 0x000000ff);
		    aux[1] = (byte) ((end >> 8) & 0x000000ff);
		    aux[2] = (byte) ((end >> 16) & 0x000000ff);
		    aux[3] = (byte) ((end >> 24) & 0x000000ff);

		    mixIntoBuffer(aux, 4);

		    byte[] seed = new byte[32];
		    new SecureRandom().nextBytes(seed);
		    mixIntoBuffer(seed, seed.length);
		    // The seed copy is zeroed once it has been mixed in.
		    for (count = 0; count < seed.length; count++) seed[count] = 0;
		    initialized = 1;
		  }

		  bufN = bufPos;
		  bufPos += len;
		  // Example: after seeding, bufFill is 36. A 32-byte request with bufPos 36 gives 68,
		  // which wraps to 32.
		  if (bufPos > bufFill) bufPos %= bufFill;

		  while ( len > 0 )
		  {
		    cryptCount = 8;
		    if (cryptCount > len) cryptCount = len;
		    len -= cryptCount;
		    cipher.init(cipherContext);
		    cipher.update(cipherContext, key, 8, 8);
		    cipher.update(cipherContext, data, 0, cryptCount);

		    end = bufN + cryptCount - bufFill;


		    if (end > 0)
		    {
			     cipher.update(cipherContext, ringBuffer, bufN, cryptCount - end);
		         cipher.update(cipherContext, ringBuffer, 0, end);
		    }

		    else
		    cipher.update(cipherContext, ringBuffer, bufN, cryptCount);

		    cipher.update(cipherContext, data, start, cryptCount);
		    cipher.finish(cipherContext, key, 0);

		    for (count = 0; count < cryptCount; count++)
		    {
		      if (bufN >= bufFill) bufN = 0;
		      // The low 8 key bytes feed back into the ring, while the high 8 become output. This
		      // way the output bytes are not the ones kept in the buffer.
		      ringBuffer[bufN++] ^= key[count];
		      data[start++] = key[count+8];
		    }
		  }

		  cipher.init(cipherContext);
		  // sendCounter is hashed low byte first; for 258 this gives 2, 1, 0, 0. The counter makes
		  // each call's final key differ.
		  aux[0] = (byte) (sendCounter & 0x000000ff);
		  aux[1] = (byte) ((sendCounter >> 8) & 0x000000ff);
		  aux[2] = (byte) ((sendCounter >> 16) & 0x000000ff);
		  aux[3] = (byte) ((sendCounter >> 24) & 0x000000ff);
		  cipher.update(cipherContext, aux, 0, 4);
		  sendCounter++;

		  cipher.update(cipherContext, key, 0, 16);
		  cipher.finish(cipherContext, key, 0);

		  for (count=0; count < 24; count++) cipherContext[count] = 0;
	 }
}
