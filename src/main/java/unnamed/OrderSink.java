package unnamed;

public interface OrderSink
{
	// share data header of the Synchronize PDU and its message type
	public static final byte[] synchronizeHeader = {0, 1, 8, 0, 31, 0, 0, 0, 1, 0};
	// share data header of the Control PDU; byte 8 takes the action
	public static final byte[] controlHeader = {0, 1, 12, 0, 20, 0, 0, 0, 0, 0};
	// licensing: client random and premaster secret
	public static final byte[] clientRandom = new byte[32];
	public static final byte[] premasterKey = new byte[48];
	// client hardware id: platform id and 16 data bytes
	public static final byte[] hardwareId = {
		2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	// Input PDU: share headers, three events (synchronize, Tab released, synchronize)
	public static final byte[] inputPduTemplate = {
		58, 0, 23, 0, (byte)0xEC, 3, (byte)0xEA, 3, 1, 0, 0, 1, 44, 0, 28, 0,
		0, 0, 3, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 4, 0, 0, (byte)0xC0, 15, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
}
