/*
 * Holds the fixed English text of the connection configuration screen as public static fields.
 * Error messages are string arrays with one element per display line, and each input field has a
 * single-string label and hint. No method reads or changes these fields here, and every field is
 * public and non-final, so any code may reassign or alter them at runtime.
 */
package unnamed;

public class ConfigText
{
		/**
		 * Messages are arrays so each element can be shown as its own line; most here hold one or
		 * two lines.
		 */
		public static String[] noAddressError = {"You must at least specify an IP-address and a port."};
		public static String[] invalidPortError = {"The entry  \"RDP-Port\"  is not a number."};
		public static String[] invalidWidthError = {"The entry  \"Width\"  is not a number."};
		public static String[] invalidHeightError = {"The entry  \"Height\"  is not a number."};
		/**
		 * The three elements state the limits 300 to 1600 for width and 200 to 1200 for height;
		 * nothing in this class checks those limits.
		 */
		public static String[] sizeRangeError = {"The values for Width and Height must be in a range ", "from 300 to 1600 for Width", "and from 200 to 1200 for Height."};



		
		/**
		 * The title and field labels pair by name with the hint strings below.
		 */
		public static String configTitle = "RDP - Configuration";
		public static String ipAddressLabel = "IP-Address Server: ";
		public static String rdpPortLabel = "RDP-Port: ";
		public static String usernameLabel = "Username: ";
		public static String passwordLabel = "Password: ";
		public static String domainLabel = "Domain: ";
		public static String initialProgramLabel = "Initial Program: ";
		public static String workingDirectoryLabel = "Working Directory:";
		public static String widthLabel = "Width:";
		public static String heightLabel = "Height:";
		public static String cancelLabel = "Cancel:";
		/**
		 * The hints describe each field; the port hint names 3389, the same fallback port
		 * SessionLauncher uses when the emulator is not ICA.
		 */
		public static String serverHint = "name or IP-address of Terminal Server";
		public static String portHint = "default is 3389, works with most servers";
		public static String usernameHint = "the username you have at the Terminal Server";
		public static String passwordHint = "your password at the terminal server";
		public static String domainHint = "the domain you are assigned to";
		public static String programHint = "program that shall be executed on TerminalServer";
		public static String workingDirHint = "Working Directory on Terminal Server Desktop";
		public static String widthHint = "preferred screenwidth on Terminal Server Desktop";
		public static String heightHint = "preferred screenheight on Terminal Server Desktop";
		public static String connectHint = "click here to connect to specified IP-address";
		
		/**
		 * This five-line try-out notice has the same text as DialogText.tryOutMessages.
		 */
		public static String[] tryOutText = {"You are running a Try Out version. With this","version you can see for yourself, and be","convinced of the excellent features. A licensed","version of this product is available from","Example Software or any authorized Example Software distributor."};

		public static String[] socketError = {"Couldn't create Socket. Please check IP-address."};
		public static String[] invalidServerName = {"The server name you typed in is invalid.","Please check it and try again."};
		public static String[] permissionError = {"You didn't grant the permissions which are","necessary to execute this program."};
		public static String[] connectionError = {"Failed to establish a connection.","Windows Terminal Server may be down or busy."};
		public static String[] unexpectedError = {"Unexpected Error has occured!","Click  'End'  to terminate or  'Connect Again' ."};

		/**
		 * The leading spaces indent the prefix when an error code is appended after it.
		 */
		public static String errorCodePrefix = "   Errorcode ";

	
}
