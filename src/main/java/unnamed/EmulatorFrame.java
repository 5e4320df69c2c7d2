/*
 * Opens the session window, which holds a ScreenPanel in its centre, and connects it to a display
 * handler and a key listener whose classes are chosen at run time from the EMU and KEYBOARD
 * settings. The settings table is shared state: reconnect stores the new socket in it under
 * CONNECTION, and shutdown reads that socket back and closes it. shutdown does its work at most
 * once per frame, whether it is reached from a failed start, a failed reconnect or the close
 * dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

/**
 * The session window: shows the server's desktop in a ScreenPanel. The display handler
 * ("JHLTC" + EMU + "ds") and the key listener ("JHLTCkey" + KEYBOARD) are loaded by name.
 */
public class EmulatorFrame extends Frame
{
	public static String title = "Terminal Client - Remote Desktop";

	public Dialog errorDialog;
	public boolean shutdownPending;

	public Hashtable settings;
	public boolean remote;
	public URL codeBase;
	public ScreenPanel panel;
	public DisplayHandler handler;
	public boolean closed = false;

	public EmulatorFrame(Hashtable settings, boolean remote, URL codeBase)
	{
		super(title);
		this.settings = settings;
		this.remote = remote;
		this.codeBase = codeBase;
		setLayout(new BorderLayout());
		panel = new ScreenPanel();
		add("Center", panel);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				// The flag is cleared first, so shutdown runs only if it is set during this
				// showDialog call.
				shutdownPending = false;
				DisconnectDialog.showDialog(EmulatorFrame.this);
				if (shutdownPending)
					shutdown();
			}
		});
		pack();
		show();

		String emu = (String) settings.get("EMU");
		if (emu == null)
			emu = "RDP";
		String keyboard = (String) settings.get("KEYBOARD");
		// A missing KEYBOARD setting, or the value "default" in any case, falls back to the first
		// entry of DialogText.languages.
		if (keyboard == null || keyboard.equalsIgnoreCase("default"))
			keyboard = DialogText.languages[0];
		KeyCommandListener keyListener;
		try {
			// The class name is built from a fixed prefix, the lowercased EMU value and "ds". The
			// default "RDP" gives a name ending in JHLTCrdpds.
			handler = (DisplayHandler) Class.forName("hob.hltc.JHLTC" + emu.toLowerCase() + "ds").newInstance();
			keyListener = (KeyCommandListener) Class.forName("hob.hltc.JHLTCkey" + keyboard.toLowerCase()).newInstance();
		} catch (Exception e) {
			System.out.println("No display handler or key listener: " + e);
			ErrorDialog.showError(this, new String[] {"Unable to start session:", "No display handler for " + emu + "."}, 0, false);
			shutdown();
			return;
		}
		keyListener.handleKeyCommand(false, false, false, handler);
		panel.addKeyListener(keyListener);
		// Without this, AWT would use Tab and Shift+Tab to move focus, and they would never reach
		// the key listener.
		panel.setFocusTraversalKeysEnabled(false);
		panel.requestFocus();

		handler.setSession(this);
		handler.setPanel(panel);
		handler.setCodeBase(remote, codeBase);
		// configure gets the settings only after the session, panel and code base are set.
		handler.configure(settings);
	}

	// "Connect Again": the first socket is spent, so open a fresh one and run the session again.
	public void reconnect()
	{
		String address = (String) settings.get("IPADDRESS");
		// 3389 is kept when IPPORT is missing or not numeric, because parseInt throws on null and
		// on bad text.
		int port = 3389;
		try {
			port = Integer.parseInt((String) settings.get("IPPORT"));
		} catch (Exception e) {}
		String ssl = (String) settings.get("SSL");
		try {
			SocketConnector connector = new SocketConnector(this, remote, true, codeBase);
			// SSL is used only for the value "YES" in any case. The socket is stored under
			// CONNECTION so that shutdown can close it.
			settings.put("CONNECTION", connector.connect(ssl != null && ssl.equalsIgnoreCase("YES"), address, port));
		} catch (Exception e) {
			System.out.println("Unable to connect to " + address + " port: " + port + " Reason: " + e.getMessage());
			// Slot 2 of the shared message array is overwritten with this failure's text before it
			// is shown.
			DialogText.unableToConnectMessages[2] = e.getMessage();
			ErrorDialog.showError(this, DialogText.unableToConnectMessages, 0, false);
			shutdown();
			return;
		}
		handler.configure(settings);
	}

	public void shutdown()
	{
		// The check and the set happen together under the settings lock, so a second or concurrent
		// call returns without disconnecting again.
		synchronized (settings) {
			if (closed)
				return;
			closed = true;
		}
		if (handler != null)
			handler.disconnect();
		// The handler is disconnected before its socket is closed.
		Socket socket = (Socket) settings.get("CONNECTION");
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {}
		dispose();
	}

	public void resizeScreen(int width, int height)
	{
		panel.setSize(width, height);
		panel.setPreferredSize(new Dimension(width, height));
	}

	public void setWindowSize(int width, int height)
	{
		setSize(width, height);
	}
}
