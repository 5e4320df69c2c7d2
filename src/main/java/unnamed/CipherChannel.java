package unnamed;

/**
 * CipherChannel is used as a container for a datastream key; just packages
 * together key+state data. Also used to do the actual datastream creation
 * and encryption.
 */
public class CipherChannel
{
	/**
	 * Key + state block for this channel.
	 */
	public byte[] state;
	/**
	 * RC4 encryption engine for this channel.
	 */
	public Rc4 rc4;
	/**
	 * Channel type (1 uses the decrypt key, 2 the encrypt key).
	 */
	public int keyType;
	/**
	 * Data chunk counter for determining when to update the key block.
	 */
	public int counter;

	/**
	 * Create a new cipher channel.
	 *
	 * @param type	either 1 (decrypt key) or 2 (encrypt key).
	 */
	public CipherChannel(int type)
	{
		state = new byte[258];
		keyType = type;
	}

	/**
	 * Set up a key for this channel.
	 * This method must be called before the first data chunk arrives.
	 *
	 * @param newKey	the new key to use.
	 */
	public void setKey(KeyBlock newKey)
	{
		rc4 = new Rc4();
		rc4.keySchedule(state, newKey.data, 0, newKey.size);
	}

	/**
	 * Encrypt/decrypt a chunk of data.
	 *
	 * @param inData		the data to process.
	 * @param offset		what data position to start at.
	 * @param length		length of data chunk (in bytes).
	 * @param outData	destination of processed data.
	 * @param outOffset	what position to store in 'outData'.
	 */
	public synchronized void process(byte[] inData,
			int offset,
			int length,
			byte[] outData,
			int outOffset)
	{
		if (this.state == null)
		{
			System.out.println("no state Arrray present");
		}
		if (inData == null)
		{
			System.out.println("no indata present");
		}
		if (outData == null)
		{
			System.out.println("no outdata present");
		}
		if (rc4 == null)
		{
			System.out.println("no RC4 object present");
		}
		// the key is refreshed after every 4096 chunks

		counter++;
		if (counter == 4096 + 1)
		{
			switch (keyType)
			{
				case 1:
					CryptoEngine.buildKeys(
							CryptoEngine.decryptKey.data, CryptoEngine.initialDecryptKey.data);
					rc4.keySchedule(state,
							CryptoEngine.decryptKey.data, 0, CryptoEngine.decryptKey.size);
					break;
				case 2:
					CryptoEngine.buildKeys(
							CryptoEngine.encryptKey.data, CryptoEngine.initialEncryptKey.data);
					rc4.keySchedule(state,
							CryptoEngine.encryptKey.data, 0, CryptoEngine.encryptKey.size);
					break;
				default:
						System.out.println("UNEXPECTED UPDATE_KEY ERROR");
			}

			counter = 1;
		}

		rc4.crypt(inData, offset, length, outData, outOffset, state);
	}
}
