/*
 * Holds fixed English error texts for socket, protocol and session failures. Each is a final
 * string array whose first element names the kind of failure and whose later elements give the
 * detail, and the elements stay writable even though the array references are final.
 */
package unnamed;

public class ErrorText
{
		/**
		 * This is the only message with a single line and no category heading.
		 */
		public static final String[] parameterError = {"Parameter missing or invalid."};

		public static final String[] unknownHostError = {"Socket error:","Unknown Host."};

		public static final String[] openSocketError = {"Socket error:","IO error while opening socket."};

		public static final String[] inputStreamError = {"Socket error:","IO error while creating input stream."};

		public static final String[] outputStreamError = {"Socket error:","IO error while creating output stream."};

		public static final String[] readSocketError  = {"Socket error:","IO error while reading from socket."};

		/**
		 * Unlike the others, this message has three lines and points the user to the Java console
		 * for details.
		 */
		public static final String[] unhandledError = {"Unhandled Exception:","An exception was thrown.","Check java console/log for messages."};

		public static final String[] unknownCommandError = {"Protocol error:","Unknown server command."};

		public static final String[] unknownColorModeError = {"Protocol error:","Unknown colormode."};

		public static final String[] wrongCacheError = {"Protocol error:","Wrong cache ID."};

		public static final String[] cancelledByServerError = {"Connection ended:","Connection cancelled by server."};
}
