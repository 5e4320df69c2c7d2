package unnamed;

public class CryptoEngine implements PduConstants, DataTables
{
	/**
	 * Current encryption level/mode.
	 */
	public static int mode;

	/**
	 * Progress marker set during key derivation.
	 */
	public static int step;
	public static byte[] labelA = { 0x41 }; // 'A'
	public static byte[] labelB = { 0x42, 0x42 }; // 'BB'
	public static byte[] labelC = { 0x43, 0x43, 0x43 }; // 'CCC'
	public static byte[][] labelsA = { labelA, labelB, labelC };
	public static byte[] labelX = { 0x58 }; // 'X'
	public static byte[] labelY = { 0x59, 0x59 }; // 'YY'
	public static byte[] labelZ = { 0x5A, 0x5A, 0x5A }; // 'ZZZ'
	public static byte[][] labelsX = { labelX, labelY, labelZ };

	public static byte[] subKey = new byte[20]; // subkey data
	public static byte[] resultBuf = new byte[16];
	public static byte[] mixBuf = new byte[48];
	public static byte[] outBuf = new byte[48];

	/**
	 * Key/state block variables.
	 */
	public static KeyBlock decryptKey = new KeyBlock(16);
	public static KeyBlock initialDecryptKey = new KeyBlock(16);
	public static KeyBlock encryptKey = new KeyBlock(16);
	public static KeyBlock initialEncryptKey = new KeyBlock(16);
	public static int[] hashState = new int[24];
	public static int[] tmpState = new int[24];
	public static byte[] bufU = new byte[258];
	public static byte[] bufV = new byte[258];

	public static KeyBlock key1 = new KeyBlock(16);
	public static KeyBlock key2 = new KeyBlock(16);
	public static byte[] tempBuf = new byte[48];

	public static Sha1Digest mixer = new Sha1Digest();
	public static int index;

	/**
	 * Derive datastream keys.
	 * 
	 * @param clientRand
	 *           First random buffer.
	 * @param serverRand
	 *           Second random buffer.
	 * @param initBuf
	 *           48-byte initialization buffer; the first half is used as
	 *           key offset, the second half as salt offset.
	 */
	public static void deriveKeys(byte[] clientRand, byte[] serverRand, byte[] initBuf)
	{
		byte[] keyOffset = new byte[24];
		byte[] saltOffset = new byte[24];
		/*
		 * Phase 1: split the init buffer into key offset and salt offset.
		 */
		for (int i = 0; i < 24; i++)
		{
			keyOffset[i] = initBuf[i];
			saltOffset[i] = initBuf[24 + i];
		}
		/*
		 * Run the first set of rounds to produce new key offsets and salts.
		 */
		mixBuf = runRounds(clientRand,
				serverRand,
				saltOffset,
				keyOffset,
				true,
				mode);

		for (int i = 0; i < 24; i++)
		{
			keyOffset[i] = mixBuf[i];
			saltOffset[i] = mixBuf[24 + i];
		}
		/*
		 * Phase 2: derive datastream keys 1 and 2. Key offsets and salts
		 * are not updated here.
		 */
		for (int i = 0; i < 3; i++)
		{
			/*
			 * Mix label, key offset, salt offset and both randoms into a subkey.
			 */
			mixer.reset(tmpState);

			mixer.update(tmpState, labelsA[i], 0, i + 1);
			mixer.update(tmpState, keyOffset, 0, 24);
			mixer.update(tmpState, saltOffset, 0, 24);
			mixer.update(tmpState, clientRand, 0, 32);
			mixer.update(tmpState, serverRand, 0, 32);

			mixer.digest(tmpState, subKey, 0);

			/*
			 * Hash key offset, salt offset and subkey into the key block.
			 */
			Md5Digest.init(hashState);

			Md5Digest.update(hashState, keyOffset, 0, 24);
			Md5Digest.update(hashState, saltOffset, 0, 24);
			Md5Digest.update(hashState, subKey, 0, 20);

			Md5Digest.finish(hashState, mixBuf, 16 * i);
		}
		/*
		 * Transform key block into proper key material...
		 */
		Md5Digest.init(hashState);

		Md5Digest.update(hashState, mixBuf, 16, 16);
		Md5Digest.update(hashState, serverRand, 0, 32);
		Md5Digest.update(hashState, clientRand, 0, 32);

		Md5Digest.finish(hashState, mixBuf, 16);

		/*
		 * Phase 3: copy encryption keys from produced key material into
		 * keyBlocks.
		 */
		for (int i = 0; i < 16; i++)
		{
			key1.data[i] = mixBuf[i];
			key2.data[i] = mixBuf[16 + i];
		}
		key1.size = key2.size = 16;
	}

	/**
	 * Do datastream key initialization; i.e. build key blocks etc.
	 * 
	 * @param clientRand
	 *           First random buffer.
	 * @param serverRand
	 *           Second random buffer.
	 * @param saltOffset
	 *           Salt offset used to derive session keys.
	 * @param keyOffset
	 *           Key offset used to derive session keys.
	 * @param firstPass
	 *           If true, only the first set of rounds is run and mixBuf is
	 *           returned.
	 * @param newMode
	 *           Crypto level to use during key initialization.
	 */
	public static byte[] runRounds(byte[] clientRand,
			byte[] serverRand,
			byte[] saltOffset,
			byte[] keyOffset,
			boolean firstPass,
			int newMode)
	{
		mode = newMode;

		for (index = 0; index < 3; index++)
		{
			mixer.reset(tmpState);

			step = 3;
			mixer.update(tmpState, labelsA[index], 0, index + 1);
			step = 17;
			mixer.update(tmpState, keyOffset, 0, 24);
			step = 21;
			mixer.update(tmpState, saltOffset, 0, 24);
			step = 68;
			mixer.update(tmpState, serverRand, 0, 32);
			step--;
			mixer.update(tmpState, clientRand, 0, 32);
			step = 34;

			mixer.digest(tmpState, subKey, 0);

			Md5Digest.init(hashState);

			Md5Digest.update(hashState, keyOffset, 0, 24);
			Md5Digest.update(hashState, saltOffset, 0, 24);
			Md5Digest.update(hashState, subKey, 0, 20);

			Md5Digest.finish(hashState, mixBuf, 16 * index);
		}

		if (firstPass)
		{
			return mixBuf;
		}
		/*
		 * Second set of rounds over the produced key block.
		 */
		for (index = 0; index < 3; index++)
		{
			mixer.reset(tmpState);
			mixer.update(tmpState, labelsX[index], 0, index + 1);

			mixer.update(tmpState, mixBuf, 0, 48);
			mixer.update(tmpState, serverRand, 0, 32);
			mixer.update(tmpState, clientRand, 0, 32);

			mixer.digest(tmpState, subKey, 0);

			Md5Digest.init(hashState);

			Md5Digest.update(hashState, mixBuf, 0, 48);
			Md5Digest.update(hashState, subKey, 0, 20);

			Md5Digest.finish(hashState, outBuf, 16 * index);
		}

		Md5Digest.init(hashState);

		Md5Digest.update(hashState, outBuf, 16, 16);
		Md5Digest.update(hashState, serverRand, 0, 32);
		Md5Digest.update(hashState, clientRand, 0, 32);

		Md5Digest.finish(hashState, decryptKey.data, 0);

		Md5Digest.init(hashState);

		Md5Digest.update(hashState, outBuf, 32, 16);
		Md5Digest.update(hashState, serverRand, 0, 32);
		Md5Digest.update(hashState, clientRand, 0, 32);

		Md5Digest.finish(hashState, encryptKey.data, 0);
		/*
		 * Finish creation of both key material and state blocks.
		 */
		if (mode == 2 || mode == 3)
		{
			decryptKey.size = 16;
			encryptKey.size = 16;
		}
		else
		{
			decryptKey.data[0] = (byte) 0xd1;
			decryptKey.data[1] = (byte) 0x26;
			decryptKey.data[2] = (byte) 0x9e;
			decryptKey.size = 8;

			encryptKey.data[0] = (byte) 0xd1;
			encryptKey.data[1] = (byte) 0x26;
			encryptKey.data[2] = (byte) 0x9e;
			encryptKey.size = 8;
		}

		for (index = 0; index < decryptKey.size; index++)
		{
			initialDecryptKey.data[index] = decryptKey.data[index];
			initialEncryptKey.data[index] = encryptKey.data[index];
		}
		initialDecryptKey.size = decryptKey.size;
		initialEncryptKey.size = encryptKey.size;

		if (mode != 2 && mode != 3)
		{
			outBuf[0] = (byte) 0xd1;
			outBuf[1] = (byte) 0x26;
			outBuf[2] = (byte) 0x9e;
		}
		return null;
	}

	/**
	 * Build (derive) the RC4 encryption key for the active datastream.
	 * 
	 * @param outData
	 *           The current key; overwritten with the new key.
	 * @param initData
	 *           The original key.
	 */
	public static void buildKeys(byte[] outData, byte[] initData)
	{
		Sha1Digest mixer = new Sha1Digest();
		Rc4 rc4 = new Rc4();
		byte[] bBuf = new byte[258];

		mixer.reset(tmpState);
		mixer.update(tmpState, initData, 0, decryptKey.size);
		mixer.update(tmpState, pad1, 0, 40);
		mixer.update(tmpState, outData, 0, decryptKey.size);
		mixer.digest(tmpState, subKey, 0);

		Md5Digest.init(hashState);

		Md5Digest.update(hashState, initData, 0, decryptKey.size);
		Md5Digest.update(hashState, pad2, 0, 48);
		Md5Digest.update(hashState, subKey, 0, 20);

		Md5Digest.finish(hashState, resultBuf, 0);

		if (mode == 3 || mode == 2)
		{
			for (int i = 0; i < 16; i++)
				outData[i] = resultBuf[i];

			rc4.keySchedule(bBuf, outData, 0, 16);
			rc4.crypt(outData, 0, 16, outData, 0, bBuf);
		}
		else
		{
			for (int i = 0; i < 8; i++)
				outData[i] = resultBuf[i];

			rc4.keySchedule(bBuf, outData, 0, 8);
			rc4.crypt(outData, 0, 8, outData, 0, bBuf);
			outData[0] = (byte) 0xd1;
			outData[1] = (byte) 0x26;
			outData[2] = (byte) 0x9e;
		}
	}

	/**
	 * Utility function that is called from the outside to compute a keyed
	 * digest of a data chunk. This is merely an interface to
	 * CryptoEngine.cryptBuffer() or CryptoEngine.cryptBlock().
	 * 
	 * @param inData
	 *           Source data block.
	 * @param offset
	 *           Where to start in 'inData'.
	 * @param length
	 *           Length of data to digest.
	 * @param outData
	 *           Destination data block.
	 * @param outOffset
	 *           Where to start in 'outData'.
	 * @param largeBlock
	 *           Flag, true means that we should use cryptBuffer() instead of
	 *           cryptBlock().
	 * @return 0 on success, 1 on error.
	 */
	public static int cryptChunk(byte[] inData,
			int offset,
			int length,
			byte[] outData,
			int outOffset,
			boolean largeBlock)
	{
		if (largeBlock == false)
			return cryptBlock(inData, offset,
					length, outData, outOffset, outBuf);
		else
			return cryptBuffer(inData, offset,
					length, outData, outOffset, key1);
	}

	/**
	 * Compute a 16-byte keyed digest of the input data.
	 * 
	 * @param inData
	 *           Source data block.
	 * @param offset
	 *           Where to start in 'inData'.
	 * @param length
	 *           Length of data to digest.
	 * @param outData
	 *           Destination data block.
	 * @param outOffset
	 *           Where to start in 'outData'.
	 * @param bKey
	 *           16-byte key block used for the digest.
	 */
	public static int cryptBuffer(byte[] inData,
			int offset,
			int length,
			byte[] outData,
			int outOffset,
			KeyBlock bKey)
	{
		byte[] inBuf = new byte[length];
		for (int i = 0; i < length; i++)
			inBuf[i] = inData[offset + i];

		Sha1Digest mixer = new Sha1Digest();
		byte[] blockSize = new byte[4];
		byte[] bufA = new byte[24];
		byte[] buffer = new byte[16];

		if (writeIntLE(length, blockSize, 0) != 0)
			return 1;

		mixer.reset(tmpState);
		mixer.update(tmpState, bKey.data, 0, 16);
		mixer.update(tmpState, pad1, 0, 40);
		mixer.update(tmpState, blockSize, 0, 4);
		mixer.update(tmpState, inData, offset, length);
		mixer.digest(tmpState, bufA, 0);

		Md5Digest.init(hashState);

		Md5Digest.update(hashState, bKey.data, 0, 16);
		Md5Digest.update(hashState, pad2, 0, 48);
		Md5Digest.update(hashState, bufA, 0, 20);

		Md5Digest.finish(hashState, buffer, 0);

		try
		{
			for (int i = 0; i < 16; i++)
				outData[outOffset + i] = buffer[i];
		}
		catch (java.lang.ArrayIndexOutOfBoundsException e)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Compute an 8-byte keyed digest of the input data.
	 * 
	 * @param inData
	 *           Source data block.
	 * @param offset
	 *           Where to start in 'inData'.
	 * @param length
	 *           Length of data to digest.
	 * @param outData
	 *           Destination data block.
	 * @param outOffset
	 *           Where to start in 'outData'.
	 * @param outBuf
	 *           Key bytes (first decryptKey.size are used).
	 */
	public static int cryptBlock(byte[] inData,
			int offset,
			int length,
			byte[] outData,
			int outOffset,
			byte[] outBuf) {
		Sha1Digest mixer = new Sha1Digest();
		byte[] blockSize = new byte[4];
		byte[] bufA = new byte[24];
		byte[] buffer = new byte[16];

		if (writeIntLE(length, blockSize, 0) != 0) {
			return 1;
		}
		mixer.reset(tmpState);
		mixer.update(tmpState, outBuf, 0, decryptKey.size);
		mixer.update(tmpState, pad1, 0, 40);
		mixer.update(tmpState, blockSize, 0, 4);
		mixer.update(tmpState, inData, offset, length);
		mixer.digest(tmpState, bufA, 0);

		Md5Digest.init(hashState);

		Md5Digest.update(hashState, outBuf, 0, decryptKey.size);
		Md5Digest.update(hashState, pad2, 0, 48);
		Md5Digest.update(hashState, bufA, 0, 20);

		Md5Digest.finish(hashState, buffer, 0);

		try {
			for (int i = 0; i < 8; i++)
				outData[outOffset + i] = buffer[i];
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			return 1;
		}
		return 0;
	}

	public static int writeIntLE(int cr, byte[] buffer, int offset) {
		int error = 0;

		try {
			buffer[offset + 3] = toSignedByte(cr / 16777216);
			cr = cr % 16777216;
			buffer[offset + 2] = toSignedByte(cr / 65536);
			cr = cr % 65536;
			buffer[offset + 1] = toSignedByte(cr / 256);
			buffer[offset] = toSignedByte(cr % 256);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			error = 1;
		}

		return error;
	}

	public static byte toSignedByte(int inByte) {
		byte outByte = 0;

		if (inByte < 0) {
			outByte = -128;
			outByte = (byte) (((byte) (inByte + 1)) | outByte);
		} else
			outByte = (byte) (outByte | ((byte) inByte));

		return outByte;
	}

}
