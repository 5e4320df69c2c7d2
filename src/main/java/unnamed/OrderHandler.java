package unnamed;

// names of the sections of the stored licence file
public interface OrderHandler
{
	public static final byte[] scopeTag = DataTables.tableC;
	public static final byte[] issuerTag = DataTables.tableD;
	public static final byte[] productIdTag = DataTables.tableE;
	public static final byte[] licenseTag = DataTables.tableF;
}
