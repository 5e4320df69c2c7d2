/*
 * Runs on its own thread, started by the constructor, so the callbacks made here arrive on that
 * thread rather than the caller's. The file named by the LISTFILE setting is read from a URL
 * relative to baseUrl or, without a base URL, from the local file system, into parallel name and
 * port arrays. A missing setting, an unreadable or malformed list, or a mode 1 pass in which no
 * server matches each ends with one callback carrying a null host.
 */
package unnamed;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

/**
 * Reads the server list, then either hands it to a ConnectionTask (modes 0, 2 and 3)
 * or probes the servers in order and reports the first one that answers
 * like an ICA or RDP server (mode 1).
 */
public class ServerListProber implements Runnable {
    public int probeMode; // 0, 1, 2 or 3
    public String[] serverNames;
    public int[] serverPorts;
    public int protocolType;
    /**
     * Read here only for LISTFILE, and passed unchanged to ConnectionTask.
     */
    public Hashtable settings;
    public ServerListener listener;
    public URL baseUrl;
    public Frame parentFrame;

    public ServerListProber(int protocolType, Hashtable settings, ServerListener listener, int probeMode, URL baseUrl, Frame parentFrame) {
        this.protocolType = protocolType;
        this.settings = settings;
        this.listener = listener;
        this.probeMode = probeMode;
        this.baseUrl = baseUrl;
        this.parentFrame = parentFrame;

        // Starting the thread here means run may begin before the constructor returns.
        new Thread(this).start();
    }

    public void run() {
        // Read in server list...

        String listFileName = (String) settings.get("LISTFILE");

        if (listFileName == null) {
            System.out.println("No server list available");
            listener.onServerFound(null, null, null, 0, 0);
            return;
        }

        DataInputStream stream = null;
        try {
            if (baseUrl != null) {
                // The list name is appended to the base URL's path, so a base path of /app/ and
                // LISTFILE servers.lst gives /app/servers.lst; the field is replaced by this file
                // URL.
                baseUrl = new URL(baseUrl.getProtocol(),
                        baseUrl.getHost(),
                        baseUrl.getPort(),
                        baseUrl.getFile() + listFileName);
                stream = new DataInputStream(baseUrl.openStream());
            } else {
                stream = new DataInputStream(new FileInputStream(listFileName));
            }

            // The file is read in DataInput form: a modified-UTF header string, an int count, then
            // one modified-UTF entry per server.
            if (!stream.readUTF().equals("[SERVERS]")) {
                throw new Exception("File is not server list");
            }

            int serverCount = stream.readInt();

            // A zero or negative count goes through the same catch as read errors.
            if (serverCount <= 0) {
                throw new Exception("Invalid server list");
            }

            serverNames = new String[serverCount];
            serverPorts = new int[serverCount];

            for (int i = 0; i < serverCount; i++) {
                String server = stream.readUTF();

                // Each entry is split at its last '|' with one character dropped on each side, so
                // "srv | 1494" gives name "srv" and port 1494. An entry without '|' makes
                // substring throw, which fails the whole list.
                int pos = server.lastIndexOf('|');

                serverNames[i] = server.substring(0, pos - 1);

                serverPorts[i] = java.lang.Integer.parseInt(server.substring(pos + 2));
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("Unable to read server list: " + e);
            try { if (stream != null) stream.close(); } catch (Exception ce) {}
            listener.onServerFound(null, null, null, 0, 0);
            return;
        }

        // Load balancing...

        if (probeMode == 0 || probeMode == 3) {
            // Modes 0, 2 and 3 pass the names, not the ports, to ConnectionTask and make no
            // callback here; a mode outside 0 to 3 gets no callback at all.
            new ConnectionTask(protocolType, settings, listener, probeMode, parentFrame, serverNames);
        } else if (probeMode == 2) {
            new ConnectionTask(protocolType, settings, listener, 2, parentFrame, serverNames);
        } else if (probeMode == 1) {
            Socket socket = null;
            OutputStream outputStream;
            InputStream inputStream;
            int bytesRead;
            byte[] magic = new byte[11];

            // Servers are tried in list order, and each socket is closed before the next is
            // opened.
            for (int i = 0; i < serverPorts.length; i++) {
                try {
                    socket = new Socket(serverNames[i], serverPorts[i]);
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    // The 2 second timeout is set after the connection is made, so it bounds only
                    // the reads; a timed-out read throws and the loop moves to the next server.
                    socket.setSoTimeout(2000);

                    // Protocol type 1 waits for the server to send first; any other type sends
                    // rdpRequest and then reads the reply.
                    if (protocolType == 1) {
                        // A read at end of stream returns -1, which the mask stores as 0xFF, so a
                        // closed connection fails the comparison. The next read must return all
                        // remaining bytes in one call, because bytesRead is checked for that exact
                        // count.
                        magic[0] = (byte) (inputStream.read() & 0xFF);
                        bytesRead = inputStream.read(magic, 1, 5);
                        socket.close();

                        if (bytesRead == 5 &&
                                magic[0] == (byte) 0x7f &&
                                magic[1] == (byte) 0x7f &&
                                magic[2] == (byte) 'I' &&
                                magic[3] == (byte) 'C' &&
                                magic[4] == (byte) 'A' &&
                                magic[5] == (byte) 0x00) {
                            // The first match is reported with the port as a string and zero
                            // weight and ratio, and the method returns, so no later server is
                            // probed and no null report follows.
                            listener.onServerFound(serverNames[i], java.lang.Integer.toString(serverPorts[i]), "ICA", 0, 0);

                            if (probeMode == 1) {
                                return;
                            }
                        }
                    } else {
                        outputStream.write(rdpRequest);
                        magic[0] = (byte) (inputStream.read() & 0xFF);
                        bytesRead = inputStream.read(magic, 1, 10);
                        socket.close();

                        if (bytesRead == 10 &&
                                magic[0] == (byte) 0x03 &&
                                magic[1] == (byte) 0x00 &&
                                magic[2] == (byte) 0x00 &&
                                magic[3] == (byte) 0x0b &&
                                magic[4] == (byte) 0x06 &&
                                magic[5] == (byte) 0xd0 &&
                                magic[6] == (byte) 0x00 &&
                                magic[7] == (byte) 0x00 &&
                                magic[8] == (byte) 0x12 &&
                                magic[9] == (byte) 0x34 &&
                                magic[10] == (byte) 0x00) {
                            listener.onServerFound(serverNames[i], java.lang.Integer.toString(serverPorts[i]), "RDP", 0, 0);

                            if (probeMode == 1) {
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    /* Unreachable or not answering; try the next server */
                    try { if (socket != null) socket.close(); } catch (Exception ce) {}
                }
            }
            // Reached only when no server in the list matched.
            listener.onServerFound(null, null, null, 0, 0);
        }
    }

    /**
     * Sent unchanged to each server probed when protocolType is not 1; shared by all instances.
     */
    public static final byte[] rdpRequest =
            new byte[]{
                    (byte) 3,  /* version */
                    (byte) 0,  /* reserved */
                    (byte) 0,
                    (byte) 11, /* len */
                    (byte) 6,  /* X.224 length indicator */
                    (byte) 224, /* connection request */
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
            };
}
