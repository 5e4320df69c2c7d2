package unnamed;

// MCS domain parameters read from the Connect-Response
public class DomainParameters
{
	public int maxChannelIds, maxUserIds, maxTokenIds, numPriorities, minThroughput, maxHeight,
		maxMcsPduSize, protocolVersion;
	public int length;
}
