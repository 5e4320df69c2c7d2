package unnamed;

/**
 * This is a Java implementation of the MD5 message-digest algorithm described
 * in RFC 1321. The context is an int array: words 0..15 hold the current
 * block, 16..19 the state, 20..21 the bit count and 22..23 the buffer
 * position.
 */
public class Md5Digest
{
	/**
	 * RoundF is the first round defined in the MD5 specification.
	 *
	 * @param	<code>a</code><BR>
	 * @param	<code>b</code><BR>
	 * @param	<code>c</code><BR>
	 * @param	<code>d</code><BR>
	 * @param	<code>x[k]</code><BR>
	 * @param	<code>s</code><BR>
	 * @param	<code>ti</code><BR>
	 *
	 * @return <code>a</code>
	 */
	private static int roundF(int a, int b, int c, int d, int x, int s, int ti)
	{
		int a_ = a + (x + ti + ((c ^ d) & b ^ d));
		return ((a_ << s) | ((a_ >> 32 - s) & MAX_INT >> 31 - s)) + b;
	}

	/**
	 * RoundG is the second round defined in the MD5 specification.
	 *
	 * @param	<code>a</code><BR>
	 * @param	<code>b</code><BR>
	 * @param	<code>c</code><BR>
	 * @param	<code>d</code><BR>
	 * @param	<code>x[k]</code><BR>
	 * @param	<code>s</code><BR>
	 * @param	<code>ti</code><BR>
	 *
	 * @return <code>a</code>
	 */
	private static int roundG(int a, int b, int c, int d, int x, int s, int ti)
	{
		int a_ = a + (x + ti + (c ^ d & (b ^ c)));
		return ((a_ << s) | ((a_ >> 32 - s) & MAX_INT >> 31 - s)) + b;
	}

	/**
	 * RoundH is the third round defined in the MD5 specification.
	 *
	 * @param	<code>a</code><BR>
	 * @param	<code>b</code><BR>
	 * @param	<code>c</code><BR>
	 * @param	<code>d</code><BR>
	 * @param	<code>x[k]</code><BR>
	 * @param	<code>s</code><BR>
	 * @param	<code>ti</code><BR>
	 *
	 * @return <code>a</code>
	 */
	private static int roundH(int a, int b, int c, int d, int x, int s, int ti)
	{
		int a_ = a + (x + ti + (b ^ c ^ d));
		return ((a_ << s) | ((a_ >> 32 - s) & MAX_INT >> 31 - s)) + b;
	}

	/**
	 * RoundI is the fourth round defined in the MD5 specification.
	 *
	 * @param	<code>a</code><BR>
	 * @param	<code>b</code><BR>
	 * @param	<code>c</code><BR>
	 * @param	<code>d</code><BR>
	 * @param	<code>x[k]</code><BR>
	 * @param	<code>s</code><BR>
	 * @param	<code>ti</code><BR>
	 *
	 * @return <code>a</code>
	 */
	private static int roundI(int a, int b, int c, int d, int x, int s, int ti)
	{
		int a_ = a + (x + ti + ((~d | b) ^ c));
		return ((a_ << s) | ((a_ >> 32 - s) & MAX_INT >> 31 - s)) + b;
	}

	/**
	 * Transform executes each round over the block in
	 * <code>mdContext[0..15]</code> and adds the result to the state words
	 * in <code>mdContext[16..19]</code>.
	 * 
	 * @param	<code>mdContext</code> This is the context we're doing an MD5
	 *				computation for.<BR>
	 */
	private static void transform(int[] mdContext)
	{
		// 	step 1.

		int a = mdContext[16], b = mdContext[17],
		c = mdContext[18], d = mdContext[19];

		a = roundF(a, b, c, d, mdContext[0], 7, 0xd76aa478); // 1
		d = roundF(d, a, b, c, mdContext[1], 12, 0xe8c7b756); // 2
		c = roundF(c, d, a, b, mdContext[2], 17, 0x242070db); // 3
		b = roundF(b, c, d, a, mdContext[3], 22, 0xc1bdceee); // 4
		a = roundF(a, b, c, d, mdContext[4], 7, 0xf57c0faf); // 5
		d = roundF(d, a, b, c, mdContext[5], 12, 0x4787c62a); // 6
		c = roundF(c, d, a, b, mdContext[6], 17, 0xa8304613); // 7
		b = roundF(b, c, d, a, mdContext[7], 22, 0xfd469501); // 8
		a = roundF(a, b, c, d, mdContext[8], 7, 0x698098d8); // 9
		d = roundF(d, a, b, c, mdContext[9], 12, 0x8b44f7af); // 10
		c = roundF(c, d, a, b, mdContext[10], 17, 0xffff5bb1); // 11
		b = roundF(b, c, d, a, mdContext[11], 22, 0x895cd7be); // 12
		a = roundF(a, b, c, d, mdContext[12], 7, 0x6b901122); // 13
		d = roundF(d, a, b, c, mdContext[13], 12, 0xfd987193); // 14
		c = roundF(c, d, a, b, mdContext[14], 17, 0xa679438e); // 15
		b = roundF(b, c, d, a, mdContext[15], 22, 0x49b40821); // 16

		// 	step 2

		a = roundG(a, b, c, d, mdContext[1], 5, 0xf61e2562); // 17
		d = roundG(d, a, b, c, mdContext[6], 9, 0xc040b340); // 18
		c = roundG(c, d, a, b, mdContext[11], 14, 0x265e5a51); // 19
		b = roundG(b, c, d, a, mdContext[0], 20, 0xe9b6c7aa); // 20
		a = roundG(a, b, c, d, mdContext[5], 5, 0xd62f105d); // 21
		d = roundG(d, a, b, c, mdContext[10], 9, 0x02441453); // 22
		c = roundG(c, d, a, b, mdContext[15], 14, 0xd8a1e681); // 23
		b = roundG(b, c, d, a, mdContext[4], 20, 0xe7d3fbc8); // 24
		a = roundG(a, b, c, d, mdContext[9], 5, 0x21e1cde6); // 25
		d = roundG(d, a, b, c, mdContext[14], 9, 0xc33707d6); // 26
		c = roundG(c, d, a, b, mdContext[3], 14, 0xf4d50d87); // 27
		b = roundG(b, c, d, a, mdContext[8], 20, 0x455a14ed); // 28
		a = roundG(a, b, c, d, mdContext[13], 5, 0xa9e3e905); // 29
		d = roundG(d, a, b, c, mdContext[2], 9, 0xfcefa3f8); // 30
		c = roundG(c, d, a, b, mdContext[7], 14, 0x676f02d9); // 31
		b = roundG(b, c, d, a, mdContext[12], 20, 0x8d2a4c8a); // 32

		// 	step 3	

		a = roundH(a, b, c, d, mdContext[5], 4, 0xfffa3942); // 33
		d = roundH(d, a, b, c, mdContext[8], 11, 0x8771f681); // 34
		c = roundH(c, d, a, b, mdContext[11], 16, 0x6d9d6122); // 35
		b = roundH(b, c, d, a, mdContext[14], 23, 0xfde5380c); // 36
		a = roundH(a, b, c, d, mdContext[1], 4, 0xa4beea44); // 37
		d = roundH(d, a, b, c, mdContext[4], 11, 0x4bdecfa9); // 38
		c = roundH(c, d, a, b, mdContext[7], 16, 0xf6bb4b60); // 39
		b = roundH(b, c, d, a, mdContext[10], 23, 0xbebfbc70); // 40
		a = roundH(a, b, c, d, mdContext[13], 4, 0x289b7ec6); // 41
		d = roundH(d, a, b, c, mdContext[0], 11, 0xeaa127fa); // 42
		c = roundH(c, d, a, b, mdContext[3], 16, 0xd4ef3085); // 43
		b = roundH(b, c, d, a, mdContext[6], 23, 0x04881d05); // 44
		a = roundH(a, b, c, d, mdContext[9], 4, 0xd9d4d039); // 45
		d = roundH(d, a, b, c, mdContext[12], 11, 0xe6db99e5); // 46
		c = roundH(c, d, a, b, mdContext[15], 16, 0x1fa27cf8); // 47
		b = roundH(b, c, d, a, mdContext[2], 23, 0xc4ac5665); // 48

		// 	step 4

		a = roundI(a, b, c, d, mdContext[0], 6, 0xf4292244); // 49
		d = roundI(d, a, b, c, mdContext[7], 10, 0x432aff97); // 50
		c = roundI(c, d, a, b, mdContext[14], 15, 0xab9423a7); // 51
		b = roundI(b, c, d, a, mdContext[5], 21, 0xfc93a039); // 52
		a = roundI(a, b, c, d, mdContext[12], 6, 0x655b59c3); // 53
		d = roundI(d, a, b, c, mdContext[3], 10, 0x8f0ccc92); // 54
		c = roundI(c, d, a, b, mdContext[10], 15, 0xffeff47d); // 55
		b = roundI(b, c, d, a, mdContext[1], 21, 0x85845dd1); // 56
		a = roundI(a, b, c, d, mdContext[8], 6, 0x6fa87e4f); // 57
		d = roundI(d, a, b, c, mdContext[15], 10, 0xfe2ce6e0); // 58
		c = roundI(c, d, a, b, mdContext[6], 15, 0xa3014314); // 59
		b = roundI(b, c, d, a, mdContext[13], 21, 0x4e0811a1); // 60
		a = roundI(a, b, c, d, mdContext[4], 6, 0xf7537e82); // 61
		d = roundI(d, a, b, c, mdContext[11], 10, 0xbd3af235); // 62
		c = roundI(c, d, a, b, mdContext[2], 15, 0x2ad7d2bb); // 63
		b = roundI(b, c, d, a, mdContext[9], 21, 0xeb86d391); // 64

		mdContext[16] += a;
		mdContext[17] += b;
		mdContext[18] += c;
		mdContext[19] += d;
	}

	/**
	 * Perform MD5 initialization. Sets the initial state words and clears
	 * the counters.
	 *
	 * @param	<code>mdContext</code> This is the context we're doing an MD5
	 *				computation for.<BR>
	 */
	static public void init(int[] mdContext)
	{
		mdContext[16] = 0x67452301;
		mdContext[17] = 0xefcdab89;
		mdContext[18] = 0x98badcfe;
		mdContext[19] = 0x10325476;

		mdContext[20] = 0;
		mdContext[21] = 0;
		mdContext[23] = 0;
		mdContext[22] = 0;
	}

	static private final int MAX_INT = 0x7fffffff;

	/**
	 * MD5 block update operation. Continues an MD5 message-digest
	 * operation, processing another message block, and updating the
	 * context.
	 *
	 * @param	<code>mdContext</code> This is the context we're doing an MD5
	 *				computation for.<BR>
	 * @param	<code>input</code> The incoming data.<BR>
	 * @param	<code>offset</code> Where to start in the input.<BR>
	 * @param	<code>length</code> The number of bytes to process.
	 */
	static public void update(int[] mdContext, byte[] input, int offset, int length)
	{
		if (length == 0)
			return;

		int startIndex = offset;
		int newInputLen = length;

		int old = mdContext[20];
		int gg = old;
		gg += newInputLen;
		mdContext[20] = gg;

		// carry into the high count word when the low word wraps past 2^32
		if (old < 0 && gg >= 0)
			mdContext[21]++;

		do
		{
			int max = 64;

			int nextIndex = mdContext[22];
			int hashIndex = mdContext[23] & 3;

			if (hashIndex != 0)
			{
				/* Not a multiple of a word; add to last word of output*/
				int newval = 0;
				int tempByte;
				int nHash = (4 - hashIndex) & 3;
				int nCount = nHash > newInputLen ? newInputLen : nHash;

				mdContext[23] += nCount;
				newInputLen -= nCount;

				switch (nCount)
				{
					case 0:
						tempByte = ((short) input[3 + startIndex]) & 255;
						newval = tempByte << 24;
					case 3:
						tempByte = ((short) input[2 + startIndex]) & 255;
						newval |= (tempByte << 16);
					case 2:
						tempByte = ((short) input[1 + startIndex]) & 255;
						newval |= ((tempByte << 8) & 65535);
					case 1:
						tempByte = ((short) input[startIndex]) & 255;
						newval |= (tempByte & 65535);
				}

				if (nCount == 0)
					startIndex += 4;
				else
					startIndex += nCount;
				int ourHash = newval << (hashIndex * 8);
				mdContext[nextIndex] |= ourHash;

				if ((mdContext[23] & 3) == 0)
				{
					nextIndex++;
					mdContext[22]++;
				}

				if (newInputLen == 0)
					return;
			}

			int bytesToInput = max - mdContext[23];

			int partLen = bytesToInput > newInputLen ? newInputLen : bytesToInput;

			int j = partLen >> 2;
			int ptm = partLen & 3;

			while (j-- > 0)
			{
				mdContext[nextIndex] = ((((short) input[3 + startIndex]) & 255) << 24) |
						((((short) input[2 + startIndex]) & 255) << 16) |
						(((((short) input[1 + startIndex]) & 255) << 8) & 65535) |
						(((short) input[startIndex]) & 255 & 65535);

				nextIndex++;
				startIndex += 4;
			}

			if (ptm != 0)
			{
				int newval = 0;
				int tempByte = ptm;

				switch (tempByte)
				{
					case 0:
						newval = (((((short) input[3 + startIndex]) & 255) << 24));
					case 3:
						newval |= ((((short) input[2 + startIndex]) & 255) << 16);
					case 2:
						newval |= (((((short) input[1 + startIndex]) & 255) << 8) & 65535);
					case 1:
						newval |= (((short) input[startIndex]) & 255) & 65535;
				}

				if (ptm == 0)
					startIndex += 4;
				else
					startIndex += ptm;

				mdContext[nextIndex] = newval;
			}

			if (partLen < bytesToInput)
			{
				mdContext[22] = nextIndex & 65535;
				mdContext[23] += partLen;
				return;
			}
			int ntemp = 0;
			mdContext[22] = ((ntemp) & 65535);
			mdContext[23] = ntemp;

			transform(mdContext);

			newInputLen -= bytesToInput;
		} while (newInputLen != 0);
	}

	/**
	 * MD5 finalization. Ends an MD5 message-digest operation, writing the
	 * message digest.
	 *
	 * @param	<code>mdContext</code> This is the context we're doing an MD5
	 *				computation for.<BR>
	 * @param	<code>digestAry</code> This receives the final MD5 digest.<BR>
	 * @param	<code>offSet</code> Where to store the digest in digestAry.
	 */
	static public void finish(int[] mdContext, byte[] digestAry, int offSet)
	{
		int j;
		int copyIndex = mdContext[22];
		int bCount2 = mdContext[20];

		mdContext[20] <<= 3;

		mdContext[21] <<= 3;

		int orInt = (((bCount2 >> 16) & 65535) >> 13);

		mdContext[21] |= orInt;

		int nByte3 = mdContext[23] & 3;

		if (nByte3 != 0)
			mdContext[copyIndex] |= (128 << (nByte3 * 8));
		else
			mdContext[copyIndex] = 128;

		copyIndex++;

		int nMaxBytes = 56 - mdContext[23];

		if (nMaxBytes > 0)
		{
			nByte3 = (4 - nByte3);
			nMaxBytes = nMaxBytes - nByte3;
			j = nMaxBytes / 4;
		}
		else
		{
			nMaxBytes = (64 - mdContext[23] - (4 - nByte3)) / 4;
			while (nMaxBytes != 0)
			{
				mdContext[copyIndex] = 0;

				copyIndex++;
				nMaxBytes--;
			}
			transform(mdContext);

			copyIndex = 0;
			nMaxBytes = 56;
			j = nMaxBytes / 4;
		}
		while (j != 0)
		{
			mdContext[copyIndex] = 0;
			copyIndex++;
			j--;
		}

		mdContext[copyIndex] = mdContext[20];

		copyIndex++;
		mdContext[copyIndex] = mdContext[21];

		transform(mdContext);

		digestAry[0 + offSet] = (byte) (mdContext[16] & MAX_INT);
		digestAry[1 + offSet] = (byte) ((mdContext[16] >> 8) & MAX_INT);
		digestAry[2 + offSet] = (byte) ((mdContext[16] >> 16) & MAX_INT);
		digestAry[3 + offSet] = (byte) ((mdContext[16] >> 24) & MAX_INT);

		digestAry[0 + 4 + offSet] = (byte) (mdContext[17] & MAX_INT);
		digestAry[0 + 4 + 1 + offSet] = (byte) ((mdContext[17] >> 8) & MAX_INT);
		digestAry[0 + 4 + 2 + offSet] = (byte) ((mdContext[17] >> 16) & MAX_INT);
		digestAry[0 + 4 + 3 + offSet] = (byte) ((mdContext[17] >> 24) & MAX_INT);

		digestAry[0 + 8 + offSet] = (byte) (mdContext[18] & MAX_INT);
		digestAry[0 + 8 + 1 + offSet] = (byte) ((mdContext[18] >> 8) & MAX_INT);
		digestAry[0 + 8 + 2 + offSet] = (byte) ((mdContext[18] >> 16) & MAX_INT);
		digestAry[0 + 8 + 3 + offSet] = (byte) ((mdContext[18] >> 24) & MAX_INT);

		digestAry[0 + 12 + offSet] = (byte) (mdContext[19] & MAX_INT);
		digestAry[0 + 12 + 1 + offSet] = (byte) ((mdContext[19] >> 8) & MAX_INT);
		digestAry[0 + 12 + 2 + offSet] = (byte) ((mdContext[19] >> 16) & MAX_INT);
		digestAry[0 + 12 + 3 + offSet] = (byte) ((mdContext[19] >> 24) & MAX_INT);

		return;
	}
}
