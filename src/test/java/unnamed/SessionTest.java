package unnamed;

import static org.junit.Assert.*;

import hob.hltc.JHLTCrdpds;
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Whole sessions in the session window against xrdp (crypt_level high), started as the launcher
 * does after the licence check: the open socket under CONNECTION, then the EmulatorFrame.
 * xrdp draws its login dialog (350x350, centred) with its default colours, through an 8-bit
 * palette (rgb 3-3-2); glyph index orders are not drawn by the client, so fields show their caret.
 */
public class SessionTest
{
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final int BACKGROUND = 0x0092AA, DIALOG = 0xDBDBFF, TITLE = 0x0000FF, FIELD = 0xFFFFFF, CARET = 0;
	static XrdpServer xrdp;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startXrdp() throws Exception
	{
		xrdp = new XrdpServer("crypt_level=high");
		RdpClient.infoEncrypted = 0; // one session per JVM: a logon with credentials before (RdpConnectTest) leaves auto-logon on
	}

	@AfterClass
	public static void stopXrdp() throws Exception
	{
		xrdp.close();
	}

	/**
	 * The login screen at the size asked for, typing and a click into its fields, then the
	 * same key typed with KEYBOARD=german and french; each session ends through the window's close box.
	 */
	@Test(timeout = 120000)
	public void loginScreenSizeKeyboardAndMouse() throws Exception
	{
		EmulatorFrame frame = open(xrdp, "KEYBOARD=US", "WIDTH=1022", "HEIGHT=1500", "WORKINGDIR=/srv/work");
		assertTrue(xrdp.log().contains("Client supplied directory: /srv/work"));
		// WIDTH goes up to a multiple of 4, a HEIGHT out of 200..1200 becomes 600
		assertEquals(1024, frame.handler.getWidth()); // the size xrdp's Demand Active gives back
		assertEquals(600, frame.handler.getHeight());
		assertEquals(new Dimension(1024, 600), frame.panel.getPreferredSize());
		Insets ins = frame.getInsets();
		assertEquals(new Dimension(1024 + ins.left + ins.right + 4, 600 + ins.top + ins.bottom + 4), frame.getSize());
		int x = (1024 - 350) / 2, y = (600 - 350) / 2;
		int[][] points = {{5, 5, BACKGROUND}, {1018, 594, BACKGROUND}, {x + 300, y + 8, TITLE},
				{x + 20, y + 250, DIALOG}, {x + 250, y + 186, FIELD}, {x + 250, y + 212, FIELD}, {x + 114, y + 186, CARET}};
		Robot robot = new Robot();
		Point at = frame.panel.getLocationOnScreen();
		for (int[] p : points) {
			assertEquals(p[2], rgb(frame, p[0], p[1]));
			assertEquals("on screen", p[2], robot.getPixelColor(at.x + p[0], at.y + p[1]).getRGB() & 0xFFFFFF);
		}

		int[] user = field(frame, 0), password = field(frame, 1);
		type(frame, "zzzz");
		int[] typed = waitForChange(frame, 0, user);
		assertArrayEquals(password, field(frame, 1));
		click(frame, x + 250, y + 212);
		waitForChange(frame, 1, password);
		assertEquals(FIELD, rgb(frame, x + 114, y + 186)); // the caret has left the user name field
		int before = xrdp.log().length();
		close(frame, "OK");
		assertTrue(frame.closed);
		Gui.waitUntil(() -> log(xrdp).substring(before).contains("Received disconnection request"), 10000);

		// the z key sits elsewhere on German and French keyboards ("yyyy" draws other pixels)
		typeZ("german", 0x407, typed);
		typeZ("french", 0x40C, typed);
	}

	void typeZ(String layout, int id, int[] expected) throws Exception
	{
		EmulatorFrame frame = open(xrdp, "KEYBOARD=" + layout);
		assertEquals("hob.hltc.JHLTCkey" + layout, frame.panel.getKeyListeners()[0].getClass().getName());
		assertTrue(xrdp.log().contains(String.format("keylayout:[0x%08X]", id)));
		type(frame, "zzzz");
		Gui.waitUntil(() -> Arrays.equals(expected, field(frame, 0)), 10000);
		close(frame, "OK");
	}

	/**
	 * Each layout's key listener, joined to a display handler as EmulatorFrame joins them (no session):
	 * keys past its tables (Windows, AltGr, the euro sign), a character with no key, and accented
	 * letters typed with a dead key leave no key down once the key is up again.
	 */
	@Test(timeout = 30000)
	public void keyStrokesLeaveNoKeyDown() throws Exception
	{
		int[][] strokes = {{KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED}, {KeyEvent.VK_ALT_GRAPH, KeyEvent.CHAR_UNDEFINED},
				{KeyEvent.VK_E, '\u20AC'}, {KeyEvent.VK_INVERTED_EXCLAMATION_MARK, '\u00A1'},
				{KeyEvent.VK_A, '\u00E1'}, {KeyEvent.VK_A, '\u00E2'}, {KeyEvent.VK_I, '\u00EC'}, {KeyEvent.VK_E, '\u00EB'}};
		for (String layout : new String[] {"us", "german", "french"}) {
			Set<Integer> down = new HashSet<Integer>();
			KeyCommandListener keys = (KeyCommandListener) Class.forName("hob.hltc.JHLTCkey" + layout).newInstance();
			keys.handleKeyCommand(false, false, false, new JHLTCrdpds() {
				public void setKeyMapping(int key, boolean up)
				{
					if (up)
						down.remove(key);
					else
						down.add(key);
				}
			});
			Canvas panel = new Canvas();
			for (int[] s : strokes) {
				keys.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, s[0], (char) s[1]));
				keys.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, s[0], (char) s[1]));
				assertEquals(layout + " " + KeyEvent.getKeyText(s[0]) + " " + (char) s[1], Collections.emptySet(), down);
			}
		}
	}

	/** Cancel in the DisconnectDialog keeps the session; xrdp going away closes the window. */
	@Test(timeout = 120000)
	public void cancelKeepsSessionServerDisconnectEndsIt() throws Exception
	{
		try (XrdpServer own = new XrdpServer("crypt_level=high")) {
			EmulatorFrame frame = open(own, "KEYBOARD=US");
			close(frame, "Cancel");
			assertTrue(frame.isShowing());
			int[] empty = field(frame, 0);
			type(frame, "z");
			waitForChange(frame, 0, empty);
			own.close();
			Gui.waitUntil(() -> !frame.isDisplayable(), 20000);
			assertTrue(frame.closed);
		}
	}

	/** A session that fails to connect, "Connect Again" on a fresh socket; with DOTRACE and TRACELEVEL. */
	@Test(timeout = 120000)
	public void connectAgainWithTrace() throws Exception
	{
		String home = System.getProperty("user.home");
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ServerSocket dead = new ServerSocket(0, 1, LOOPBACK)) {
			new Thread(() -> {
				try {
					dead.accept().close();
				} catch (IOException e) {
				}
			}).start();
			Hashtable settings = settings(xrdp, "KEYBOARD=US", "DOTRACE=YES", "TRACELEVEL=5");
			Socket first = new Socket(LOOPBACK, dead.getLocalPort());
			settings.put("CONNECTION", first);
			System.setProperty("user.home", tmp.getRoot().getPath());
			System.setOut(new PrintStream(out, true));
			List<Window> before = Arrays.asList(Window.getWindows());
			byte[] old = BitmapOrderRenderer.screenBuffer;
			EmulatorFrame frame = start(settings);
			ErrorDialog error = Gui.waitFor(ErrorDialog.class, before);
			assertSame(frame, error.getOwner());
			Gui.press(error.connectButton);
			waitForLogin(frame, old);
			assertNotSame(first, settings.get("CONNECTION"));
			close(frame, "OK");
		} finally {
			System.setOut(console);
			System.setProperty("user.home", home);
			RdpClient.traceEnabled = false;
		}
		assertTrue(new File(tmp.getRoot(), "jwt.log").length() > 1000); // the hex trace
		String text = out.toString();
		assertTrue(text, text.contains("tracelevel is 5") && text.contains("DemandActivePDU") && text.contains("UpdatePalette"));
	}

	static Hashtable settings(XrdpServer server, String... pairs)
	{
		Hashtable settings = new Hashtable();
		settings.put("IPADDRESS", LOOPBACK.getHostAddress());
		settings.put("IPPORT", Integer.toString(server.port));
		for (String pair : pairs)
			settings.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return settings;
	}

	/** The session window as SessionLauncher and JHLTCap01 make it. */
	static EmulatorFrame start(Hashtable settings) throws Exception
	{
		List<Window> before = Arrays.asList(Window.getWindows());
		new Thread(() -> new EmulatorFrame(settings, true, null)).start();
		return Gui.waitFor(EmulatorFrame.class, before);
	}

	static EmulatorFrame open(XrdpServer server, String... pairs) throws Exception
	{
		Hashtable settings = settings(server, pairs);
		settings.put("CONNECTION", new Socket(LOOPBACK, server.port));
		byte[] old = BitmapOrderRenderer.screenBuffer;
		EmulatorFrame frame = start(settings);
		waitForLogin(frame, old);
		return frame;
	}

	/** Until xrdp's login dialog stands in a new framebuffer, with the caret in the user name field. */
	static void waitForLogin(EmulatorFrame frame, byte[] old) throws InterruptedException
	{
		Gui.waitUntil(() -> {
			if (frame.handler == null || frame.handler.getFramebuffer() == old || frame.handler.getFramebuffer() == null
					|| frame.handler.getColorModel() == null)
				return false;
			int x = (frame.handler.getWidth() - 350) / 2, y = (frame.handler.getHeight() - 350) / 2;
			return rgb(frame, 5, 5) == BACKGROUND && rgb(frame, x + 250, y + 186) == FIELD && rgb(frame, x + 114, y + 186) == CARET;
		}, 30000);
		Thread.sleep(1000);
	}

	static int rgb(EmulatorFrame frame, int x, int y)
	{
		byte[] data = frame.handler.getFramebuffer();
		return frame.handler.getColorModel().getRGB(data[y * frame.handler.getWidth() + x] & 0xFF) & 0xFFFFFF;
	}

	/** The inside of the user name (0) or password (1) field, as RGB. */
	static int[] field(EmulatorFrame frame, int which)
	{
		int x = (frame.handler.getWidth() - 350) / 2 + 112, y = (frame.handler.getHeight() - 350) / 2 + 178 + 26 * which;
		int[] pixels = new int[206 * 17];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = rgb(frame, x + i % 206, y + i / 206);
		return pixels;
	}

	/** The field once it has changed and stayed so for a while. */
	static int[] waitForChange(EmulatorFrame frame, int which, int[] before) throws InterruptedException
	{
		Gui.waitUntil(() -> !Arrays.equals(before, field(frame, which)), 10000);
		int[] now;
		do {
			now = field(frame, which);
			Thread.sleep(700);
		} while (!Arrays.equals(now, field(frame, which)));
		return now;
	}

	static void dispatch(Component target, AWTEvent event) throws Exception
	{
		EventQueue.invokeAndWait(() -> target.dispatchEvent(event));
	}

	/** Key strokes as AWT delivers them to the focused panel. */
	static void type(EmulatorFrame frame, String text) throws Exception
	{
		for (char c : text.toCharArray()) {
			int code = KeyEvent.getExtendedKeyCodeForChar(c);
			long when = System.currentTimeMillis();
			dispatch(frame.panel, new KeyEvent(frame.panel, KeyEvent.KEY_PRESSED, when, 0, code, c));
			dispatch(frame.panel, new KeyEvent(frame.panel, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
			dispatch(frame.panel, new KeyEvent(frame.panel, KeyEvent.KEY_RELEASED, when, 0, code, c));
		}
	}

	static void click(EmulatorFrame frame, int x, int y) throws Exception
	{
		long when = System.currentTimeMillis();
		dispatch(frame.panel, new MouseEvent(frame.panel, MouseEvent.MOUSE_MOVED, when, 0, x, y, 0, false, MouseEvent.NOBUTTON));
		dispatch(frame.panel, new MouseEvent(frame.panel, MouseEvent.MOUSE_PRESSED, when, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		dispatch(frame.panel, new MouseEvent(frame.panel, MouseEvent.MOUSE_RELEASED, when, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** The window's close box, then that button in the DisconnectDialog. */
	static void close(EmulatorFrame frame, String button) throws Exception
	{
		List<Window> before = Arrays.asList(Window.getWindows());
		EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		DisconnectDialog dialog = Gui.waitFor(DisconnectDialog.class, before);
		Gui.press(dialog, button);
		Gui.waitUntil(() -> !dialog.isShowing(), 10000);
		if (button.equals("OK"))
			Gui.waitUntil(() -> !frame.isDisplayable(), 10000);
	}

	static String log(XrdpServer server)
	{
		try {
			return server.log();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
