/*
 * Collects the English text for the launcher's dialogs, each message a string array with one
 * element per line and, for most, a short heading line first. The arrays are final but their
 * elements are not: SessionLauncher.connect overwrites the last slot of unableToConnectMessages
 * before showing it, so that text is shared, changing state.
 */
package unnamed;

public class DialogText
{
	/**
	 * Lists three language names; nothing in this class selects among them.
	 */
	public static final String[] languages = {"US","german","french"};

	public static final String[] disconnectMessages = {"Click  'OK'  to disconnect from server.","All programs will continue to run.","Click  'Cancel'  to continue session."};

	public static final String[] syntaxErrors = {"Syntax error","Wrong parameter value"};

	public static final String[] connectionFailedMessages = {"Connection failed","Unable to connect to server"};

	public static final String[] addressMessages = {"Incomplete address","IP address or port missing"};

	public static final String[] permissionMessages = {"You didn't grant the permissions","which are necessary to execute program."};

	public static final String[] installationDamaged = {"Your installation has been damaged.","Please contact your System Administrator."};

	public static final String[] tryOutMessages = {"You are running a Try Out version. With this","version you can see for yourself, and be","convinced of the excellent features. A licensed","version of this product is available from","Example Software or any authorized Example Software distributor."};

	/**
	 * The empty third line is a slot that SessionLauncher.connect fills with the exception message
	 * of a failed automatic connection, so it keeps the last failure's text afterwards.
	 */
	public static final String[] unableToConnectMessages = {"Unable to connect to server","Connection failed for the following reason:",""};
	/**
	 * The four SSL messages share a heading line and differ only in the step named on the second
	 * line.
	 */
	public static final String[] sslInitMessages = {"SSL initialization failed","Unable to load ExampleTunnel classes."};
	public static final String[] sslCertMessages = {"SSL initialization failed","Unable to load certificate database."};
	public static final String[] sslConfigMessages = {"SSL initialization failed","Unable to load configuration file."};
	public static final String[] sslModuleMessages = {"SSL initialization failed","Unable to initialize SSL module."};

	public static final String[] passwordMessages = {"Password required.","Please, enter the password."};

}
