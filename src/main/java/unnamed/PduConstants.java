/*
 * Holds zero-filled byte arrays, one for each capability set of the Confirm Active PDU, each sized
 * to the length of its set. It also holds a six-byte source descriptor that ends in a zero byte.
 * The array references are final, but their bytes can still be written.
 */
package unnamed;

public interface PduConstants
{
	// capability sets of the Confirm Active PDU, by their lengths
	public static final byte[] GENERAL_CAPS = new byte[24];
	public static final byte[] BITMAP_CAPS = new byte[28];
	public static final byte[] ORDER_CAPS = new byte[88];
	public static final byte[] BMPCACHE_CAPS = new byte[40];
	public static final byte[] COLORCACHE_CAPS = new byte[8];
	public static final byte[] ACTIVATION_CAPS = new byte[12];
	public static final byte[] CONTROL_CAPS = new byte[12];
	public static final byte[] POINTER_CAPS = new byte[8];
	public static final byte[] SHARE_CAPS = new byte[8];
	public static final byte[] INPUT_CAPS = new byte[88];
	public static final byte[] SOUND_CAPS = new byte[8];
	public static final byte[] FONT_CAPS = new byte[8];
	public static final byte[] GLYPHCACHE_CAPS = new byte[52];
	public static final byte[] SOURCE_DESCRIPTOR = {'M', 'S', 'T', 'S', 'C', 0};
}
