/*
 * Tests SocketConnector with SSL on against stunnel through TlsTunnel. One tunnel sits in front of
 * a local echo server for the whole class, and another sits in front of xrdp for a single test.
 * Each test builds a code base folder holding some mix of the certificate database, its password
 * file and the configuration. It then connects on a background thread and answers the password or
 * error dialogs that appear. The test checks either that a connected socket comes back, or which
 * message set the ErrorDialog showed and what the failure was.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 9, started behind the licence check where the launcher (AUTOCON) and the settings dialog call
 * SocketConnector with SSL=YES: stunnel in front of a plain echo listener, and in front of xrdp.
 */
public class SslConnectTest
{
	/**
	 * A class rule, so the tunnel's folder and databases last across all tests; each code base is
	 * a new folder inside it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerSocket echo;
	static TlsTunnel tunnel;
	static Frame frame = new Frame();

	@BeforeClass
	public static void startTunnel() throws Exception
	{
		echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			try {
				while (true) {
					Socket s = echo.accept();
					new Thread(() -> {
						try {
							byte[] b = new byte[256];
							// Echoes each read back until the client closes, then closes its side.
							for (int n; (n = s.getInputStream().read(b)) > 0;)
								s.getOutputStream().write(b, 0, n);
							s.close();
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		});
		server.setDaemon(true);
		server.start();
		tunnel = new TlsTunnel(tmp.getRoot(), echo.getLocalPort());
		// Makes a second database, other.cdb, in the tunnel's folder.
		// serverCertificateNotInDatabase copies it to show a database that does not hold the
		// tunnel's certificate.
		TlsTunnel.certificate(tunnel.dir, "other");
	}

	@AfterClass
	public static void stopTunnel() throws Exception
	{
		tunnel.stop();
		echo.close();
	}

	@After
	public void closeDialogs()
	{
		// A failed or cancelled connect can leave a password or error dialog behind; this removes
		// it before the next test.
		for (Window w : Window.getWindows())
			if (w instanceof Dialog)
				w.dispose();
	}

	/** A code base holding the given database as hclient.cdb (null: none), hclient.pwd (null: none), hclient.cfg. */
	static URL codeBase(String cdb, String pwd, boolean cfg) throws Exception
	{
		// A fresh folder per call, so a file left by one test can never count as present in
		// another.
		File dir = tmp.newFolder();
		if (cdb != null)
			Files.copy(new File(tunnel.dir, cdb).toPath(), new File(dir, "hclient.cdb").toPath());
		if (pwd != null)
			Files.write(new File(dir, "hclient.pwd").toPath(), pwd.getBytes());
		if (cfg)
			Files.write(new File(dir, "hclient.cfg").toPath(), "PROTOCOL=TLSv1.2\n".getBytes());
		return dir.toURI().toURL();
	}

	/** SSL=YES with IPADDRESS and IPPORT pointing at the tunnel, as the launcher connects. */
	static FutureTask<Socket> connect(URL codeBase)
	{
		SocketConnector connector = new SocketConnector(frame, true, true, codeBase);
		// connect blocks on modal dialogs that the test thread has to press, so it runs on a
		// daemon thread behind a FutureTask.
		FutureTask<Socket> task = new FutureTask<>(() -> connector.connect(true, "127.0.0.1", tunnel.port));
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	static void end(ErrorDialog dialog) throws InterruptedException
	{
		Gui.press(dialog.endButton);
		Gui.waitUntil(() -> !dialog.isShowing(), 5000);
	}

	/** The connect shows the given error dialog and, after End, fails; returns its reason. */
	static Throwable refused(URL codeBase, String[] messages) throws Exception
	{
		FutureTask<Socket> socket = connect(codeBase);
		ErrorDialog dialog = Gui.waitFor(ErrorDialog.class);
		end(dialog);
		// Compared by identity: the dialog must show exactly the DialogText message array the test
		// names.
		assertSame(messages, dialog.messages);
		try {
			socket.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			return e.getCause();
		}
		// Reached only when get returned a socket, that is, when the connect succeeded although it
		// should have failed.
		throw new AssertionError("connected");
	}

	/** SSL=YES with AUTOCON-style settings: a session through stunnel to xrdp shows its login screen. */
	@Test(timeout = 120000)
	public void sessionThroughTunnel() throws Exception
	{
		try (XrdpServer xrdp = new XrdpServer("crypt_level=high")) {
			TlsTunnel rdp = new TlsTunnel(tmp.newFolder(), xrdp.port);
			try {
				// The database path goes through the xrdp tunnel's folder name, so the copy takes
				// that tunnel's server.cdb and not the echo tunnel's.
				URL codeBase = codeBase(rdp.dir.getName() + "/server.cdb", TlsTunnel.PASSWORD, true);
				Hashtable settings = SessionTest.settings(xrdp, "SSL=YES", "IPPORT=" + rdp.port, "KEYBOARD=US");
				// The TLS socket is opened first and handed over under CONNECTION, as the launcher
				// does before the session window starts.
				settings.put("CONNECTION", new SocketConnector(frame, true, true, codeBase).connect(true, "127.0.0.1", rdp.port));
				RdpClient.infoEncrypted = 0; // no auto-logon left from an earlier session in this JVM
				byte[] old = BitmapOrderRenderer.screenBuffer;
				EmulatorFrame session = SessionTest.start(settings);
				SessionTest.waitForLogin(session, old);
				session.shutdown();
			} finally {
				rdp.stop();
			}
		}
	}

	@Test
	public void passwordDialogKeepsAskingUntilGiven() throws Exception
	{
		FutureTask<Socket> socket = connect(codeBase("server.cdb", null, true));
		PasswordDialog dialog = Gui.waitFor(PasswordDialog.class);
		// OK with the field still empty gives the password error. After End, the password dialog
		// is still showing, and the real password then completes the connect.
		Gui.press(dialog.okButton);
		ErrorDialog error = Gui.waitFor(ErrorDialog.class);
		end(error);
		assertSame(DialogText.passwordMessages, error.messages);
		assertTrue(dialog.isShowing());
		dialog.passwordField.setText(TlsTunnel.PASSWORD);
		Gui.press(dialog.okButton);
		assertTrue(socket.get(20, TimeUnit.SECONDS).isConnected());
		socket.get().close();
	}

	@Test
	public void passwordDialogCancel() throws Exception
	{
		FutureTask<Socket> socket = connect(codeBase("server.cdb", null, true));
		Gui.press(Gui.waitFor(PasswordDialog.class).cancelButton);
		try {
			socket.get(10, TimeUnit.SECONDS);
			fail("connected");
		} catch (ExecutionException e) {
			// Cancel makes the connect fail with this message, not return null.
			assertEquals("Connect canceled by user", e.getCause().getMessage());
		}
	}

	@Test
	public void wrongPassword() throws Exception
	{
		refused(codeBase("server.cdb", "not-it", true), DialogText.sslModuleMessages);
	}

	@Test
	public void missingDatabase() throws Exception
	{
		refused(codeBase(null, TlsTunnel.PASSWORD, true), DialogText.sslCertMessages);
		// no code base either (nor a database in the working directory)
		refused(null, DialogText.sslCertMessages);
	}

	@Test
	public void missingConfiguration() throws Exception
	{
		refused(codeBase("server.cdb", TlsTunnel.PASSWORD, false), DialogText.sslConfigMessages);
	}

	@Test
	public void serverCertificateNotInDatabase() throws Exception
	{
		Throwable e = refused(codeBase("other.cdb", TlsTunnel.PASSWORD, true), DialogText.unableToConnectMessages);
		// The cause arrives wrapped in an InvocationTargetException; the handshake failure is its
		// target.
		assertTrue(((InvocationTargetException) e).getTargetException() instanceof SSLHandshakeException);
	}
}
