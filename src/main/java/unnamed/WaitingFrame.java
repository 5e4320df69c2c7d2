/*
 * Shows a centred waiting window and acts as the ServerListener that turns a reported server into
 * a connected socket. One thread calls onServerFound while another blocks in waitForSocket; both
 * synchronise on the frame, and done plus notifyAll hand the socket from one to the other. Closing
 * the window reports no server, which releases the waiter with null.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class WaitingFrame extends Frame implements ServerListener, WindowListener {
    public Hashtable settings;
    public Socket socket;
    /**
     * Set once a result, socket or null, is ready; a failed connection attempt leaves it false.
     */
    public boolean done;
    public SocketConnector connector;

    public WaitingFrame(Hashtable settings, SocketConnector connector) {
        super("HOBLink JWT - Waiting for connection");
        this.settings = settings;
        socket = null;
        done = false;
        this.connector = connector;
        setLayout(new BorderLayout());
        setBackground(Color.lightGray);
        Font waitingFont = new Font("Helvetica", Font.PLAIN, 20);
        Label waitingLabel = new Label("Trying to connect to server. Please wait.", Label.CENTER);
        waitingLabel.setFont(waitingFont);
        add("Center", waitingLabel);
        addWindowListener(this);
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        show();
    }

    /**
     * Called when a server is found, or with a null address when the search ends without one.
     */
    public synchronized void onServerFound(String serverIp, String serverPort, String protocol, int weight, float ratio) {
        // A bad port or a failed connect returns without setting done, so a waiter keeps waiting
        // for a later callback such as a null report or the window closing. Every failure except a
        // bad port also shows an error dialog first.
        if (serverIp != null) {
            try {
                int port = Integer.parseInt(serverPort);
                boolean sslEnabled = false;
                String ssl = (String) settings.get("SSL");
                if (ssl != null) {
                    // SSL is used only when the SSL setting equals YES in any letter case; without
                    // the setting, plain sockets are used.
                    if (ssl.equalsIgnoreCase("YES")) {
                        sslEnabled = true;
                    }
                }
                socket = connector.connect(sslEnabled, serverIp, port);

                if (settings.get("IPADDRESS") != null) {
                    settings.remove("IPADDRESS");
                }

                // The settings table is left holding the address and port that were actually
                // connected.
                settings.put("IPADDRESS", serverIp);

                if (settings.get("IPPPORT") != null) {
                    settings.remove("IPPORT");
                }

                settings.put("IPPORT", serverPort);
            } catch (NumberFormatException e) {
                return;
            } catch (UnknownHostException e) {
                ErrorDialog.showError(this, DialogText.connectionFailedMessages, 0, false);
                return;
            } catch (IOException e) {
                ErrorDialog.showError(this, DialogText.connectionFailedMessages, 0, false);
                return;
            } catch (Exception e) {
                ErrorDialog.showError(this, DialogText.connectionFailedMessages, 0, false);
                return;
            }
        } else {
            // A null address ends the wait with no socket.
            socket = null;
        }

        done = true;
        notifyAll();
    }

    /**
     * Blocks until a server was found or the search was canceled, then returns the socket.
     */
    public synchronized Socket waitForSocket() {
        // Returns at once when the result is already in; otherwise it waits once for the notifyAll
        // in onServerFound. An interrupt returns null.
        if (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return socket;
    }

    public void windowActivated(WindowEvent evt) {
    }

    public void windowClosed(WindowEvent evt) {
    }

    /**
     * Closing the window ends any wait with a null socket; the frame itself is not disposed here.
     */
    public void windowClosing(WindowEvent evt) {
        onServerFound(null, null, null, 0, 0);
    }

    public void windowDeactivated(WindowEvent evt) {
    }

    public void windowDeiconified(WindowEvent evt) {
    }

    public void windowIconified(WindowEvent evt) {
    }

    public void windowOpened(WindowEvent evt) {
    }
}
