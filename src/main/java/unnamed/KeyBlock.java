package unnamed;

public class KeyBlock
{
	/**
	 * Number of bytes in this key/state block.
	 */
	public int size;
	/**
	 * The actual byte values.
	 */
	public byte[] data;

	public KeyBlock()
	{
	}

	/**
	 * Create a new keyblock with the specified size.
	 *
	 * @param newsize	the size.
	 */
	public KeyBlock(int newsize)
	{
		data = new byte[newsize];
		size = newsize;
	}
}
