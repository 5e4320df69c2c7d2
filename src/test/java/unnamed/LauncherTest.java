/*
 * Drives the launcher, the startup settings frame and the session window end to end. Each test
 * starts the code under test on its own thread or through AWT, then uses Gui to wait for the error
 * dialog it expects, press its End button and check what was left behind. The empty temporary
 * folder serves as the installation directory and as the URL base of the connector. Network tests
 * listen on a free loopback port, so nothing outside the machine is reached.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startWithoutLicenceFileShowsInstallationDamagedOnly() throws Exception
	{
		JHLTCap01 applet = new JHLTCap01();
		// The folder comes first, then the parameters; the folder is empty, so no licence file is
		// found.
		applet.setStub(new viewer.AppletViewer(new String[] {tmp.getRoot().getPath(), "AUTOCON=YES", "IPADDRESS=127.0.0.1"}));
		// run goes on a thread of its own, so the test can find and end the dialog while run is
		// still going.
		Thread start = new Thread(applet);
		start.start();
		ErrorDialog dialog = Gui.waitFor(ErrorDialog.class);
		assertArrayEquals(DialogText.installationDamaged, dialog.messages);
		Gui.press(dialog, "End");
		start.join(10000);
		assertFalse(start.isAlive());
		// Only the damage dialog appeared: no frame was made and no session window is showing.
		assertNull(applet.frame);
		assertFalse(Gui.showing(EmulatorFrame.class));
	}

	@Test
	public void readConfigKeepsParametersAndSkipsBadLines() throws Exception
	{
		// The loader ignores the names it is given and always returns an empty table, so only
		// readConfig fills the table.
		SessionLauncher launcher = new SessionLauncher(names -> new Hashtable());
		Hashtable table = new Hashtable();
		table.put("IPADDRESS", "parameter.host");
		// Traced: "ipaddress = file.host" is matched despite case but loses to the parameter
		// already in the table; " IPPORT=3390 " is trimmed and kept; the unknown key, the empty
		// value, the empty key and the line without '=' are all dropped, leaving 2 entries.
		launcher.readConfig(new BufferedReader(new StringReader(
				"ipaddress = file.host\n IPPORT=3390 \nNOSUCHKEY=1\nWIDTH=\n=800\nHEIGHT\n")), table);
		assertEquals("parameter.host", table.get("IPADDRESS"));
		assertEquals("3390", table.get("IPPORT"));
		assertEquals(2, table.size());
	}

	@Test
	public void startupSettingsConnectNeedsAddressThenConnects() throws Exception
	{
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Hashtable settings = new Hashtable();
		StartupSettingsFrame frame = new StartupSettingsFrame(settings,
				new SocketConnector(new Frame(), true, true, tmp.getRoot().toURI().toURL()));
		// waitForSocket blocks until a connect succeeds, so it runs behind a FutureTask that the
		// test can poll for not being done.
		FutureTask<Socket> waiting = new FutureTask<>(frame::waitForSocket);
		new Thread(waiting).start();

		// An empty address must be refused with a dialog, and the frame stays open with no socket
		// handed out.
		frame.ipField.setText("");
		Gui.press(frame.connectButton);
		ErrorDialog error = Gui.waitFor(ErrorDialog.class);
		assertEquals("Incomplete address", error.messages[0]);
		Gui.press(error, "End");
		Gui.waitUntil(() -> !error.isShowing(), 5000);
		assertTrue(frame.isShowing());
		assertFalse(waiting.isDone());

		frame.ipField.setText("127.0.0.1");
		frame.portField.setText(Integer.toString(listener.getLocalPort()));
		frame.useridField.setText("alice");
		frame.passwordField.setText("secret");
		frame.domainField.setText("WORK");
		frame.initialProgramField.setText("xterm");
		frame.workingDirField.setText("/tmp");
		frame.userSizeCheckbox.setState(true);
		// setState sends no item event, so select dispatches the one a click sends; waiting for
		// standardSize to clear proves the handler ran before the size fields are filled.
		Gui.select(frame.userSizeCheckbox, frame.userSizeCheckbox.getLabel());
		Gui.waitUntil(() -> !frame.standardSize, 5000);
		frame.widthField.setText("1024");
		frame.heightField.setText("700");
		Gui.press(frame.connectButton);

		Socket socket = waiting.get(20, TimeUnit.SECONDS);
		// The client's connection waits in the backlog of 1 until accepted; the crossed ports
		// prove the returned socket is that connection.
		Socket accepted = listener.accept();
		assertEquals(accepted.getLocalPort(), socket.getPort());
		assertEquals(accepted.getPort(), socket.getLocalPort());
		assertEquals("alice", settings.get("USERID"));
		assertEquals("secret", settings.get("PASSWORD"));
		assertEquals("WORK", settings.get("DOMAIN"));
		// The initial program field is stored under ALTSHELL.
		assertEquals("xterm", settings.get("ALTSHELL"));
		assertEquals("/tmp", settings.get("WORKINGDIR"));
		assertEquals("1024", settings.get("WIDTH"));
		assertEquals("700", settings.get("HEIGHT"));
		socket.close();
		accepted.close();
		listener.close();
		frame.dispose();
	}

	@Test
	public void settingsPagePrintsItsBorder() throws Exception
	{
		StartupSettingsFrame frame = new StartupSettingsFrame(new Hashtable(),
				new SocketConnector(new Frame(), true, true, tmp.getRoot().toURI().toURL()));
		SettingsPanel page = frame.serverPage;
		// printAll runs on the event thread through invokeAndWait, so drawing is finished before
		// any pixel is read.
		BufferedImage image = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> page.printAll(image.getGraphics()));
		// The left edge, halfway down, must hold the shadow colour, that is, the border was
		// printed.
		assertEquals(page.shadowColor.getRGB(), image.getRGB(0, page.getHeight() / 2));
		frame.dispose();
	}

	@Test
	public void sessionWindowReportsMissingIcaHandler() throws Exception
	{
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		Hashtable settings = new Hashtable();
		// The session is given an open loopback socket and asked for ICA, which must end in an
		// error dialog.
		settings.put("EMU", "ICA");
		settings.put("CONNECTION", socket);
		Thread start = new Thread(() -> new EmulatorFrame(settings, true, null));
		start.start();
		ErrorDialog error = Gui.waitFor(ErrorDialog.class);
		assertTrue(error.messages[1].contains("ICA"));
		assertTrue(error.getOwner() instanceof EmulatorFrame);
		Gui.press(error, "End");
		start.join(10000);
		// Ending the dialog closes the socket and removes the session window.
		assertTrue(socket.isClosed());
		assertFalse(Gui.showing(EmulatorFrame.class));
		listener.close();
	}
}
