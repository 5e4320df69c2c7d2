/*
 * Opens a client socket to a host and port, either as a plain Socket or through an SSL library
 * loaded by class name with reflection. The SSL path gathers a configuration file, a certificate
 * database and a password, initialises the library with them and then constructs the library's
 * socket class, which is used as a Socket. Files are looked up on the local file system first and
 * then relative to baseUrl. A missing library, an unreadable file, a nonzero initialisation result
 * or a failed socket creation each shows a modal error dialog on the parent before the exception
 * is passed on.
 */
package unnamed;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;

/**
 * Creates socket connections, hiding the details of using SSL (if used).
 */
public class SocketConnector {
    public boolean sslEnabled;
    /**
     * When true, the password is read from hclient.pwd before the user is asked.
     */
    public boolean usePasswordFile;
    public URL baseUrl;
    public Frame parent;

    public SocketConnector(Frame parent, boolean sslEnabled, boolean usePasswordFile, URL baseUrl) {
        this.sslEnabled = sslEnabled;
        this.usePasswordFile = usePasswordFile;
        this.baseUrl = baseUrl;
        this.parent = parent;
    }

    /**
     * Connects to the server and returns the socket.
     *
     * @param sslEnabled Whether to use SSL
     * @param serverName Formatted like an IP address or hostname
     * @param serverPort The server's port
     */
    public Socket connect(boolean sslEnabled, String serverName, int serverPort) throws Exception {
        if (sslEnabled) {
            Socket socket;

            Class sslClass = null;
            try {
                sslClass = Class.forName("hob.ssl.hsslprot");
            } catch (Exception e) {
                ErrorDialog.showError(parent, DialogText.sslInitMessages, 0, false);
                throw e;
            }

            byte[] cdb = null;
            try {
                cdb = readResource("hclient.cdb");
            } catch (Exception e) {
                ErrorDialog.showError(parent, DialogText.sslCertMessages, 0, false);
                throw e;
            }

            byte[] cfg = null;
            try {
                cfg = readResource("hclient.cfg");
            } catch (Exception e) {
                ErrorDialog.showError(parent, DialogText.sslConfigMessages, 0, false);
                throw e;
            }

            byte[] password = null;
            // 1 marks a password read from the file, and it drops to 0 when the password is typed
            // in.
            int stashFlag = 1;

            // A failed or empty password file falls back to the prompt, since both leave password
            // null.
            if (usePasswordFile) {
                try {
                    password = readResource("hclient.pwd");
                } catch (Exception e) {
                    password = null;
                }
            }

            if (password == null) {
                stashFlag = 0;
                // getPasswordBytes is read after show returns; a null result counts as a cancel
                // and fails the connect without an error dialog.
                PasswordDialog dialog = new PasswordDialog(parent);
                dialog.show();
                password = dialog.getPasswordBytes();

                if (password == null) {
                    throw new Exception("Connect canceled by user");
                }
            }

            Constructor sslCon = sslClass.getConstructor(new Class[]{});
            // HSSL_Init is looked up by its exact parameter list, four byte array and length pairs
            // followed by three ints; the byte[] class is resolved once through classForName("[B")
            // and cached in byteArrayClass.
            Method sslInit = sslClass.getMethod("HSSL_Init",
                    new Class[]{byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")), int.class,
                            byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")), int.class,
                            byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")), int.class,
                            byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")), int.class, int.class, int.class, int.class});
            Object sslInstance = sslCon.newInstance(new Object[]{});

            // The arguments are the configuration, the certificate database and the password
            // twice, each followed by its length, then the stash flag, -1 and 1. The Integer
            // returned is treated as a failure when nonzero.
            int result = ((Integer) sslInit.invoke(sslInstance,
                    new Object[]{cfg, new Integer(cfg.length), cdb, new Integer(cdb.length),
                            password, new Integer(password.length), password, new Integer(password.length),
                            new Integer(stashFlag), new Integer(-1), new Integer(1)})).intValue();

            if (result != 0) {
                System.out.println("Unable to init SSL. Reason: " + result);
                ErrorDialog.showError(parent, DialogText.sslModuleMessages, 0, false);
                throw new Exception("Unable to init SSL. Reason: " + result);
            }

            try {
                Class socketClass = Class.forName("hob.ssl.hsslcsoc");
                // The socket class is built through its (String, int) constructor and cast to
                // Socket.
                Constructor socketCon = socketClass.getConstructor(new Class[]{stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), int.class});
                Object socketInstance = socketCon.newInstance(new Object[]{serverName, new Integer(serverPort)});
                socket = (Socket) socketInstance;
            } catch (Exception e) {
                System.out.println("Unable to connect to " + serverName + " port: " + serverPort + " Reason: " + e.getMessage());

                // Reflective construction wraps an exception thrown by the constructor in
                // InvocationTargetException, so the wrapped exception's trace and message are
                // printed separately.
                if (e instanceof InvocationTargetException) {
                    ((InvocationTargetException) e).getTargetException().printStackTrace();
                    System.out.println(((InvocationTargetException) e).getTargetException().getMessage());
                }

                // The third entry of the shared static unableToConnectMessages array is
                // overwritten with this failure's text, and it stays there for later users of that
                // array.
                if (e.getMessage() != null) {
                    DialogText.unableToConnectMessages[2] = e.getMessage();
                } else {
                    DialogText.unableToConnectMessages[2] = "No additional information";
                }

                e.printStackTrace();

                ErrorDialog.showError(parent, DialogText.unableToConnectMessages, 0, false);
                throw e;
            }

            return socket;
        } else {
            // Without SSL, connection errors reach the caller with no dialog shown.
            return new Socket(serverName, serverPort);
        }
    }

    /**
     * Reads a file, probing the local file system first and if that fails, probing the URL.
     *
     * @param fileName Name of the file to read
     * @return The bytes of the specified file, or null if it is empty
     * @throws FileNotFoundException if no source is available
     */
    private byte[] readResource(String fileName) throws Exception
    {
        InputStream is = null;
        byte[] buf = null;
        int lenRead = 0;
        int len = 0;

        // A missing local file is not an error here; the URL is tried next.
        try {
            is = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
        }

        if (is == null && baseUrl != null) {
            // With a base path of /app/ and the name hclient.cfg this opens /app/hclient.cfg on
            // the same host and port. A failure to open the URL is thrown as it is, not as
            // FileNotFoundException.
            URL url = new URL(baseUrl.getProtocol(),
                    baseUrl.getHost(),
                    baseUrl.getPort(),
                    baseUrl.getFile() + fileName);
            is = url.openStream();
        }

        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            buf = new byte[1024];

            // Reads 1024-byte chunks until read stops returning data; len counts the total so that
            // an empty source returns null rather than an empty array.
            do {
                lenRead = is.read(buf);

                if (lenRead > 0) {
                    baos.write(buf, 0, lenRead);
                    len += lenRead;
                }
            } while (lenRead > 0);

            if (len > 0) {
                return baos.toByteArray();
            } else {
                return null;
            }
        } else {
            throw new FileNotFoundException(fileName);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so callers
     * need not declare or catch it.
     */
    public static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Lazily filled caches for the byte[] and String classes, shared by all instances.
     */
    public static Class byteArrayClass = null;
    public static Class stringClass = null;
}
