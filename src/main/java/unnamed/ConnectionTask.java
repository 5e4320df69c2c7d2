/*
 * Sends one UDP discovery request, either to each listed host or to the broadcast address, and
 * gathers the replies on a worker thread that reports through the ServerListener callback. The
 * constructors store the frame and the optional host list, then call startSearch. startSearch
 * reads the settings, builds the request (adding a user/domain block and prompting through
 * LoginDialog when needed), opens the socket, starts the thread and then sends. run loops on
 * receive, checks each reply's fixed prefix and walks its length-prefixed option blocks. Depending
 * on searchMode it reports every server, the first one, or the best one when time runs out. The
 * stopped flag is shared by stop, startSearch and the worker loop.
 */
package unnamed;

import java.awt.Frame;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

// ConnectionTask executes its own thread.  It broadcasts a Load Balancing
// request, waits for responses and reports back to its callback object.

public class ConnectionTask implements Runnable {

    /**
     * Keys read here: SSL, USERID and DOMAIN; promptCredentials may write USERID and DOMAIN into
     * it.
     */
    public Hashtable          settings;

    /**
     * One socket both sends the request and receives the replies; the single packet and its
     * 1536-byte buffer are reused for every receive.
     */
    public DatagramSocket     socket;
    public DatagramPacket     packet;

    /**
     * 1 accepts option codes 32 and 33, and 2 accepts 16 and 17; any other value leaves every
     * reply without a port.
     */
    public int		       serverType;

    /**
     * When non-null, the request goes to each of these hosts in place of the broadcast.
     */
    public String[]	       targetHosts;

    /**
     * lbFound is set in mode 3 by the first reply that carries a port and a non-zero
     * preferred-server count, and nothing in this class resets it.
     */
    public volatile boolean   stopped;
    public boolean            lbFound = false;
    /**
     * True only when the SSL setting equals YES, ignoring case. It lets option codes 33 and 17
     * supply the port.
     */
    public boolean	       sslEnabled = false;

    public Frame	       parentFrame;

    public ServerListener     callback;

    /**
     * 0 keeps the lowest response value until the timeout; 1 reports the first server and ends; 2
     * reports every server with no time limit; 3 prefers a preferred server and otherwise keeps
     * the lowest value. Values of 2 and above also add the user block.
     */
    public int		       searchMode;

    /**
     * Copied unchanged to the start of every request. A reply is parsed only if it begins with the
     * bytes of responsePrefix.
     */
    public final static byte[] requestPacket = {
        (byte) 'H', (byte) 'O', (byte) 'B', (byte) 0x20, (byte) 'L', (byte) 'B',
        (byte) 0x00, (byte) 'Q', (byte) 0x00, (byte) 0x02, (byte) 0x00
    };

    public final static byte[] responsePrefix = {
        (byte) 'H', (byte) 'O', (byte) 'B', (byte) 0x20, (byte) 'L', (byte) 'B',
        (byte) 0x00, (byte) 'R', (byte) 0x00
    };

    public ConnectionTask(int serverType, Hashtable settings, ServerListener callback, int searchMode, Frame parentFrame) {

        this.parentFrame = parentFrame;

        // startSearch starts the thread and sends before the constructor returns, so parentFrame
        // and targetHosts must already be set.
        startSearch(serverType,settings,callback,searchMode);
    }

    public ConnectionTask(int serverType, Hashtable settings, ServerListener callback, int searchMode, Frame parentFrame, String[] targetHosts) {

        this.parentFrame = parentFrame;

        this.targetHosts = targetHosts;

        startSearch(serverType,settings,callback,searchMode);
    }

    // Initialize search.

    public void startSearch(int serverType, Hashtable settings, ServerListener callback, int searchMode) {

        this.serverType = serverType;
        this.settings = settings;
        this.callback = callback;
        this.searchMode = searchMode;

        sslEnabled = false;

        String ssl = (String)settings.get("SSL");

        if (ssl != null && ssl.equalsIgnoreCase("YES")) sslEnabled = true;

        // Only the first offset bytes are sent: the 11-byte header, plus the user block when there
        // is one.
        byte[] requestBytes = new byte[512];

        int offset = requestPacket.length;

        for (int i = 0; i < offset; i++) {
            requestBytes[i] = requestPacket[i];
        }

        // If a login is requested, insert complex-information block

        if (searchMode >= 2)
        {
            // When no user ID is stored, the login dialog asks for one and writes it into
            // settings.
            String userID = (String)settings.get("USERID");

            if (userID == null || userID.equals(""))
            {
                // On cancel, the method reports none found and returns before a socket or thread
                // exists.
                if (LoginDialog.promptCredentials(parentFrame,settings) == false) {
                    callback.onServerFound(null,null,null,0,0);
                    return;
                }
            }

            // Read again after the prompt, because promptCredentials writes the typed ID into
            // settings. The bytes use the platform default charset.
            byte[] uidData = ((String)settings.get("USERID")).getBytes();

            int uidLength = uidData.length;

            String domain = (String)settings.get("DOMAIN");

            byte[] domainData = null;

            int domainLength = 0;

            if (domain != null)
            {
                domainData = domain.getBytes();
                domainLength = domainData.length;
            }

            // Encode length

            int totalLength = 1 + 1 + uidLength + 1;

            if (domainLength != 0) totalLength += domainLength + 1;

            // The length byte counts itself, the type byte, the ID and its terminator, plus the
            // domain and its terminator. User "bob" with domain "corp" gives 6 + 5 = 11.
            requestBytes[offset++] = (byte)totalLength;

            // Encode user ID blocks

            requestBytes[offset++] = 1;

            for (int i = 0; i < uidLength; i++) requestBytes[offset++] = uidData[i];

            requestBytes[offset++] = 0;  // Null-terminate

            // An empty domain string adds no bytes, the same as an absent one.
            if (domainLength != 0) {
                for (int i = 0; i < domainLength; i++) requestBytes[offset++] = domainData[i];
                requestBytes[offset++] = 0;
            }
        }

        // Set up datagrams.

        try {
            // A failure here calls back with all nulls and zeros, and no thread starts.
            socket = new DatagramSocket();

            byte[] responseBytes = new byte[1536];

            packet = new DatagramPacket(responseBytes,responseBytes.length);
        }
        catch (Exception e) {
            System.out.println("Unable to open datagram socket");

       	    callback.onServerFound(null,null,null,0,0);
            return;
        }

        // Start worker thread

        stopped = false;
        // The worker is running before the request goes out. A send failure sets stopped, which
        // the worker sees before its first receive or after a receive returns or times out.
        new Thread(this).start();

        // Broadcast request to LB port.

        try {
            if (targetHosts != null)
            {
                for (int i = 0; i < targetHosts.length; i++)
                {
                    // Each name is resolved before its send; a failure is printed and the
                    // remaining hosts are still asked.
                    try {
                        InetAddress targetAddr =  InetAddress.getByName(targetHosts[i]);
                        socket.send(new DatagramPacket(requestBytes, offset, targetAddr,4095));
                    }
                    catch(Exception e) {
                        System.out.println(targetHosts[i] + ": " + e);
                    }
                }
            }
            else
            {
                // The system property broadcast.address can point the broadcast at this machine
                // (127.255.255.255).
                InetAddress broadcastAddr =  InetAddress.getByName(System.getProperty("broadcast.address", "255.255.255.255"));
                socket.send(new DatagramPacket(requestBytes, offset, broadcastAddr,4095));
            }
        }
        catch(Exception e) {
            System.out.println("" + e);
            stopped = true;
        }
    }

    /**
     * Does not interrupt a blocked receive. The search ends after the next packet (reported as
     * nulls) or the next timeout.
     */
    public void stop() {
       	stopped = true;
    }

    // Thread: listen for responses and report to callback object.

    public void run() {

        String bestPort = null;
        String bestHost = null;
        String port = null;
        String bestProviderType = null;
        String providerType = null;

        // Starting value for the comparison. resp is reset to it for each reply, so a reply
        // without option 0 never beats an earlier best in modes 0 and 3.
        int     bestResp = 10001;
        int     resp = 10001; // Used to convey status info for LB
        // Set by option 1 and reset for each reply, like resp.
        int     preferredServerCount = 0; // LB only

        long timeout;

        if (searchMode == 0) timeout = 5000;
        else timeout = 5000;

        // The time limit covers the whole search, measured from this moment.
        long startTime = System.currentTimeMillis();

        while (stopped == false) {

            // Look for responses

            try {
                // Outside mode 2 the search ends once the timeout has elapsed.
                if (searchMode != 2) {
                    long now = System.currentTimeMillis();

                    if (now - startTime >= timeout) {
                        socket.close();
                        callback.onServerFound(bestHost,bestPort,bestProviderType,0,0);
                        return;
                    }
                    // The socket timeout is the time left, not a fresh 5 seconds: after 1200 ms
                    // the next receive waits at most 3800 ms.
                    socket.setSoTimeout((int) (timeout - (now - startTime)));
                }

                // receive shrinks the length to the size of the last packet, so it is restored
                // before every receive.
                packet.setLength(1536);
                socket.receive(packet);
            }
            catch(InterruptedIOException ioe) {
                // A timed-out receive in mode 2 is retried unless stopped. Modes 0 and 3 report
                // their best so far; every other case reports nulls.
                if (stopped == false && searchMode == 2)
                    continue;
                socket.close();
                if (searchMode == 0 ||
                         searchMode == 3)
                    callback.onServerFound(bestHost,bestPort,bestProviderType,0,0);
                else
                    callback.onServerFound(null,null,null,0,0);
                return;
            }
            catch(Exception e) {
                System.out.println("Broadcast: Error receiving data: " + e);
                socket.close();
                callback.onServerFound(null,null,null,0,0);
                return;
            }

            // A stop noticed after a packet arrives discards any best found and reports nulls in
            // every mode.
            if (stopped) {
                socket.close();
       	        callback.onServerFound(null,null,null,0,0);
                return;
            }

            // Process response packet.

            resp = 10001;
            preferredServerCount = 0;
            port = null;
            providerType = null;
            String host = null;
            int i, portNumber = -1;

            byte[] data = packet.getData();
            int packetLength = packet.getLength();

            InetAddress address = packet.getAddress();

            // Check packet signature.

            for (i = 0; i < responsePrefix.length && i < packetLength; i++) {
                if (responsePrefix[i] != data[i]) break;
            }

            // Replies shorter than the prefix, or that differ from it, are skipped. Otherwise i is
            // 9, the first byte after the prefix.
            if (i < responsePrefix.length) continue;

            // Scan options in packet.  We are looking for LB response time
            // and the ICA or RDP port, if it exists.

            while (i < packetLength) {
                // Each option is a length byte, a code byte and a payload, and the length includes
                // both header bytes. A length of 0 or 1 would never move i forward.
                int blockLength = data[i] & 0xff;

                // Badly-formatted blocks end the scan.
                if (blockLength < 2 || i + blockLength > packetLength) break;

                // All values are big-endian 16-bit: payload bytes 0x01 0x2C give 300.
                switch (data[i + 1] & 0xff) {

                case 1:
                    {
                        if (blockLength < 8) break;
                        preferredServerCount = (data[i + 2] & 0xff) << 8;
                        preferredServerCount |= data[i + 3] & 0xff;
                        int firstStatusValue = (data[i + 4] & 0xff) << 8 | data[i + 5] & 0xff;
                        int secondStatusValue = (data[i + 6] & 0xff) << 8 | data[i + 7] & 0xff;
                        break;
                    }

                case 0:
                    if (blockLength < 4) break;
                    resp = (data[i + 2] & 0xff) << 8;
                    resp |= data[i + 3] & 0xff;
                    break;

                case 32:
                    if (serverType == 1 && blockLength >= 4) {
                        portNumber = (data[i + 2] & 0xff) << 8;
                        portNumber |= data[i + 3] & 0xff;
                        providerType = "ICA";
                    }
                    break;

                case 33:
                    // The SSL port replaces the plain one only if its block comes later in the
                    // packet; providerType keeps the value set by code 32, or stays null.
                    if (serverType == 1 && sslEnabled && blockLength >= 4) {
                        portNumber = (data[i + 2] & 0xff) << 8;
                        portNumber |= data[i + 3] & 0xff;
                    }
                    break;

                case 16:
                    if (serverType == 2 && blockLength >= 4) {
                        portNumber = (data[i + 2] & 0xff) << 8;
                        portNumber |= data[i + 3] & 0xff;
                        providerType = "RDP";
                    }
                    break;

                case 17:
                    if (serverType == 2 && sslEnabled && blockLength >= 4) {
                        portNumber = (data[i + 2] & 0xff) << 8;
                        portNumber |= data[i + 3] & 0xff;
                    }
                    break;

                default:
                    break;
                }

                // Move to next option.

                i += blockLength;
            }

            // Valid port?

	        if (portNumber != -1) {
                // Replies without a matching port option reach none of this and are never
                // reported.
                port = Integer.toString(portNumber);

                // The reported host is the name resolved from the sender's address.
                host = address.getHostName();

                // For startup, we need to be selective as to which
                // server is returned.  Any one of them will do for
                // possible login.

                if (searchMode == 0)
                {
                   // The strictly lower value wins and ties keep the earlier server: 250 followed
                   // by 180 makes the second reply the best.
                   if (resp < bestResp)
                   {
                       bestHost = host;
                       bestPort = port;
                       bestResp = resp;
                       bestProviderType = providerType;
                     }

                    continue;
                }
                else if (searchMode == 3)
                {
	                // The first reply with a port and a non-zero count sets lbFound; from then on
	                // each such reply overwrites the best, whatever its response value.
	                if (preferredServerCount > 0) lbFound = true;
	                if (lbFound) // We have found a preferred server, use it if it can be launched.
                    {
	                    if (preferredServerCount > 0)
                        {
                            bestHost = host;
                            bestPort = port;
                            bestResp = resp;
                            bestProviderType = providerType;
                        }
                    }
                    else if (resp < bestResp) // Look for a best LB response time.
                    {
                        bestHost = host;
                        bestPort = port;
                        bestResp = resp;
                        bestProviderType = providerType;
                    }
                    continue;
                }

	            // Modes 1 and 2 report each server directly. The last argument is the response
	            // value divided by 100, so 250 becomes 2.5f.
	            callback.onServerFound(host,port,providerType,preferredServerCount,resp / 100.0f);

                // Mode 1 ends at the first reported server; mode 2 keeps listening.
                if (searchMode == 1) {
                    socket.close();
                    return;
                }
 	        }
	    }

        // A stop seen before the first receive or while a reply is processed also reports nulls.
        socket.close();
        callback.onServerFound(null,null,null,0,0);
    }
}
