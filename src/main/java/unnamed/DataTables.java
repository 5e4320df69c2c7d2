package unnamed;

public interface DataTables
{
	// TPKT + X.224 Connection Request
	public static final byte[] connectRequest = {3, 0, 0, 11, 6, (byte)0xE0, 0, 0, 0, 0, 0};
	// MCS Connect-Initial tag
	public static final byte[] clientBlockA = {127, 101};
	// its length, 272
	public static final byte[] clientBlockB = {(byte)0x82, 1, 16};
	// domain selectors, upwardFlag, target/min/max domain parameters, userData tag
	public static final byte[] clientBlockC = {
		4, 1, 1, 4, 1, 1, 1, 1, (byte)0xFF, 48, 25, 2, 1, 34, 2, 1,
		2, 2, 1, 0, 2, 1, 1, 2, 1, 0, 2, 1, 1, 2, 2, (byte)0xFF,
		(byte)0xFF, 2, 1, 2, 48, 25, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2,
		1, 1, 2, 1, 0, 2, 1, 1, 2, 2, 4, 32, 2, 1, 2, 48,
		28, 2, 2, (byte)0xFF, (byte)0xFF, 2, 2, (byte)0xFC, 23, 2, 2, (byte)0xFF, (byte)0xFF, 2, 1, 1,
		2, 1, 0, 2, 1, 1, 2, 2, (byte)0xFF, (byte)0xFF, 2, 1, 2, 4, (byte)0x82
	};
	// T.124 identifier
	public static final byte[] clientBlockD = {0, 5, 0, 20, 124, 0, 1};
	// ConferenceCreateRequest
	public static final byte[] clientBlockE = {0, 8, 0, 16, 0, 1, (byte)0xC0, 0, 68, 117, 99, 97};
	// client core data
	public static final byte[] clientBlockF = {1, (byte)0xC0};
	// version
	public static final byte[] clientBlockG = {4, 0, 8, 0};
	// 8 bits per pixel
	public static final byte[] clientBlockH = {1, (byte)0xCA};
	// SAS sequence
	public static final byte[] clientBlockI = {3, (byte)0xAA};
	// client build
	public static final byte[] clientBlockJ = {40, 10, 0, 0};
	// IME file name
	public static final byte[] clientBlockK = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	public static final byte[] clientBlockL = {1, (byte)0xCA, 1, 0};
	// client security data
	public static final byte[] clientBlockM = {2, (byte)0xC0, 8, 0};
	// 40-bit and 128-bit encryption
	public static final byte[] clientBlockN = {3, 0, 0, 0};
	// Erect Domain Request
	public static final byte[] clientBlockR = {4, 1, 0, 1, 0};
	// Attach User Request
	public static final byte[] clientBlockS = {40};
	// start of the Conference Create Response
	public static final byte[] gccResponseHeader = {
		0, 5, 0, 20, 124, 0, 1, 42, 20, 118, 10, 1, 1, 0, 1, (byte)0xC0,
		0, 77, 99, 68, 110
	};
	// Terminal Services signing key modulus, most significant byte first
	public static final byte[] signingKeyModulus = {
		(byte)0x87, (byte)0xEA, 109, 5, 95, 9, (byte)0x93, 32, (byte)0xBB, 97, (byte)0xF5, 26, 9, 6, 94, 108,
		125, 92, (byte)0xF6, 61, (byte)0xFE, (byte)0xBF, (byte)0xE7, 124, (byte)0xEF, (byte)0xFE, 58, 88, 107, 101, 99, (byte)0xCE,
		(byte)0x95, 69, 82, (byte)0xF2, (byte)0x9A, 107, (byte)0xB7, (byte)0xD7, (byte)0xE2, (byte)0xC1, (byte)0xF5, (byte)0xEF, (byte)0x87, 32, (byte)0x88, 62,
		(byte)0xCB, 95, (byte)0xBA, 74, 30, (byte)0xC1, (byte)0xBB, 77, (byte)0xC9, 62, 67, 114, (byte)0xBD, 94, 58, 61
	};
	// its public exponent
	public static final byte[] signingKeyExponent = {(byte)0xC0, (byte)0x88, 123, 91};
	// licence file section names: scope
	public static final byte[] tableC = {83, 67, 79, 80, 69, 58};
	// issuer
	public static final byte[] tableD = {73, 83, 83, 85, 69, 58};
	// product id
	public static final byte[] tableE = {80, 82, 79, 68, 73, 58};
	// licence
	public static final byte[] tableF = {76, 73, 67, 69, 78, 58};
	// MAC pads
	public static final byte[] pad1 = {
		54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
		54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
		54, 54, 54, 54, 54, 54, 54, 54
	};
	public static final byte[] pad2 = {
		92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
		92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
		92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92
	};
}
