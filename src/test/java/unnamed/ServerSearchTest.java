package unnamed;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.Window;
import java.awt.event.TextEvent;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import balancer.LoadBalancer;

/**
 * Finding servers (LIST, BROADCAST, "Search servers", SSL port), started the way
 * SessionLauncher.connect starts it after the licence check, against load-balancer stand-ins on
 * loopback addresses and listeners that answer the X.224 probe.
 */
public class ServerSearchTest
{
	/**
	 * Mode codes as these tests pass them to ServerListProber and ConnectionTask. RDP has the same
	 * value as SHOW, but it goes in the protocol argument, not the mode argument.
	 */
	static final int BEST = 0, FIRST = 1, SHOW = 2, RECONNECT = 3, RDP = 2;
	/**
	 * Written back to each connection that first sends 11 bytes; its length matches the 11 bytes
	 * that listener() reads.
	 */
	static final byte[] connectionConfirm = {3, 0, 0, 11, 6, (byte) 0xd0, 0, 0, 0x12, 0x34, 0};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copy-on-write, because accept threads add sockets to this list while stop() may be iterating
	 * over it; a plain list could throw ConcurrentModificationException here.
	 */
	public CopyOnWriteArrayList<Closeable> open = new CopyOnWriteArrayList<Closeable>();
	/**
	 * Shared with the prober or task, which writes the chosen server's IPADDRESS and IPPORT back
	 * into it, as the first test asserts.
	 */
	public Hashtable settings = new Hashtable();
	public Frame frame = new Frame();
	public URL codeBase;

	@BeforeClass
	public static void broadcastHere()
	{
		System.setProperty("broadcast.address", "127.255.255.255");
	}

	@Before
	public void codeBase() throws IOException
	{
		// The temporary folder acts as the code base; listFile() writes servers.lst into this same
		// folder.
		codeBase = tmp.getRoot().toURI().toURL();
	}

	@After
	public void stop() throws IOException
	{
		for (Closeable c : open)
			c.close();
		// a waiting window is left: after a failed connect its lock is held by the error dialog's caller
		for (Window w : Window.getWindows())
			if (!(w instanceof WaitingFrame))
				w.dispose();
	}

	/** A server that answers the X.224 connection request; returns its port. */
	public int listener(String address) throws IOException
	{
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(address));
		open.add(server);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.add(s);
					// Connections opened by load() send nothing. Without this timeout, readFully
					// would block the accept loop on them forever. After 500 ms it throws, the
					// loop moves on, and the socket stays open so it still counts as load.
					s.setSoTimeout(500);
					try {
						new DataInputStream(s.getInputStream()).readFully(new byte[11]);
						s.getOutputStream().write(connectionConfirm);
					} catch (IOException e) {
						// not a probe
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		// Daemon thread, so it never keeps the JVM alive; the loop ends when stop() closes the
		// server and accept() throws.
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public LoadBalancer balancer(String... args) throws IOException
	{
		// Each argument is a key=value setting such as address=, rdp=, ica= or session=; the close
		// is registered as a Closeable through a method reference.
		LoadBalancer balancer = new LoadBalancer(args);
		open.add(balancer::close);
		return balancer;
	}

	/** Open connections to a port: the stand-in reports them as its load. */
	public void load(String address, int port, int connections) throws IOException
	{
		for (int i = 0; i < connections; i++)
			open.add(new Socket(address, port));
	}

	public void listFile(String... servers) throws IOException
	{
		// Writes a binary file, not text: a header string, the count, then each "host | port"
		// entry, all in DataOutputStream's UTF format.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(tmp.getRoot(), "servers.lst")));
		out.writeUTF("[SERVERS]");
		out.writeInt(servers.length);
		for (String server : servers)
			out.writeUTF(server);
		out.close();
		// The setting holds only the file name; the file itself sits in codeBase, which every
		// search call is given.
		settings.put("LISTFILE", "servers.lst");
	}

	/** SessionLauncher.connect for LIST (list) or BROADCAST = BEST, FIRST or RECONNECT. */
	public Socket waiting(boolean list, int mode, SocketConnector connector)
	{
		// The prober or task reports its result to this frame, and waitForSocket blocks until a
		// socket arrives, or returns null when none is found.
		WaitingFrame waitingFrame = new WaitingFrame(settings, connector);
		if (list)
			new ServerListProber(RDP, settings, waitingFrame, mode, codeBase, frame);
		else
			new ConnectionTask(RDP, settings, waitingFrame, mode, frame);
		Socket socket = waitingFrame.waitForSocket();
		// Disposed here rather than in stop(), because stop() deliberately leaves WaitingFrame
		// windows alone.
		waitingFrame.dispose();
		if (socket != null)
			open.add(socket);
		return socket;
	}

	public Socket waiting(boolean list, int mode)
	{
		return waiting(list, mode, new SocketConnector(frame, true, true, codeBase));
	}

	/** What a list search in that mode reports: host, port and protocol. */
	public String found(int mode) throws Exception
	{
		// The lambda stands in for the result receiver and completes with the first report only;
		// later reports leave the future unchanged.
		CompletableFuture<String> found = new CompletableFuture<String>();
		new ServerListProber(RDP, settings, (host, port, protocol, weight, ratio) -> found.complete(host + " " + port + " " + protocol),
				mode, codeBase, frame);
		return found.get(20, TimeUnit.SECONDS);
	}

	public String[] rows(StartupSettingsFrame startupFrame, int count) throws InterruptedException
	{
		// Rows are filled in asynchronously as replies arrive, so this polls for up to 10 seconds
		// until at least count rows exist.
		Gui.waitUntil(() -> startupFrame.serverList.getItemCount() >= count, 10000);
		return startupFrame.serverList.getItems();
	}

	/** Picks the server's row as a user does, checks the fields it fills, then presses Connect. */
	public Socket pickAndConnect(StartupSettingsFrame startupFrame, String host, int port) throws Exception
	{
		List list = startupFrame.serverList;
		int row = 0;
		// Rows read "host | port | …". If no row matches, getItem runs past the end and throws,
		// which fails the test.
		while (!list.getItem(row).startsWith(host + " | " + port + " | "))
			row++;
		list.select(row);
		// select() only moves the highlight; Gui.select delivers the selection event a real click
		// would. invokeAndWait then drains the event queue so the fields are filled before they
		// are checked.
		Gui.select(list, row);
		EventQueue.invokeAndWait(() -> {});
		assertEquals(host, startupFrame.ipField.getText());
		assertEquals("" + port, startupFrame.portField.getText());
		Gui.press(startupFrame.connectButton);
		Socket socket = startupFrame.waitForSocket();
		open.add(socket);
		return socket;
	}

	@Test(timeout = 30000)
	public void listBestTakesLowerLoadReconnectTakesUsersSession() throws Exception
	{
		int a = listener("127.0.0.2"), b = listener("127.0.0.3");
		balancer("address=127.0.0.2", "rdp=" + a, "session=alice");
		balancer("address=127.0.0.3", "rdp=" + b);
		load("127.0.0.2", a, 2);
		listFile("127.0.0.2 | 3389", "127.0.0.3 | 3389");
		settings.put("USERID", "alice");

		Socket socket = waiting(true, BEST);
		assertEquals("127.0.0.3", socket.getInetAddress().getHostAddress());
		assertEquals(b, socket.getPort());
		assertEquals("127.0.0.3", settings.get("IPADDRESS"));
		assertEquals("" + b, settings.get("IPPORT"));

		socket = waiting(true, RECONNECT);
		assertEquals("127.0.0.2", socket.getInetAddress().getHostAddress());
		assertEquals(a, socket.getPort());
	}

	@Test(timeout = 30000)
	public void reconnectPassesOverSessionWithoutRdpPortAndBothNameTheProtocol() throws Exception
	{
		int b = listener("127.0.0.3");
		balancer("address=127.0.0.2", "ica=1494", "session=alice");
		balancer("address=127.0.0.3", "rdp=" + b);
		listFile("127.0.0.2 | 3389", "127.0.0.3 | 3389");
		settings.put("USERID", "alice");
		String server = InetAddress.getByName("127.0.0.3").getHostName() + " " + b + " RDP";
		assertEquals(server, found(RECONNECT));
		assertEquals(server, found(BEST));
	}

	@Test(timeout = 30000)
	public void listFirstSkipsDeadServerAndReportsNoneFound() throws Exception
	{
		// Binding and then closing a socket gives a port that nothing listens on, which makes a
		// dead entry in the list.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.4"));
		closed.close();
		String dead = "127.0.0.4 | " + closed.getLocalPort();
		listFile(dead, "127.0.0.2 | " + listener("127.0.0.2"), "127.0.0.3 | " + listener("127.0.0.3"));
		Socket socket = waiting(true, FIRST);
		assertEquals("127.0.0.2", socket.getInetAddress().getHostAddress());

		listFile(dead);
		assertNull(waiting(true, FIRST));
	}

	@Test(timeout = 30000)
	public void missingOrMalformedListFileIsReportedAndNoneFound() throws Exception
	{
		// Output is captured so the test can count the three "Unable to read server list" reports:
		// missing file, malformed file and SHOW. Counting three occurrences gives four parts after
		// the split.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			settings.put("LISTFILE", "missing.lst");
			assertNull(waiting(true, FIRST));
			// Plain text lacks the header and count that listFile writes, so the file cannot be
			// read.
			Files.write(new File(tmp.getRoot(), "text.lst").toPath(), "127.0.0.2 | 3389\n".getBytes());
			settings.put("LISTFILE", "text.lst");
			assertNull(waiting(true, BEST));
			// SHOW lists no row for none found
			StartupSettingsFrame startupFrame = new StartupSettingsFrame(settings, new SocketConnector(frame, true, true, codeBase));
			new ServerListProber(RDP, settings, startupFrame, SHOW, codeBase, frame);
			Gui.waitUntil(() -> out.toString().split("Unable to read server list").length == 4, 10000);
			// Gives a late row time to appear before the assertion that none did.
			Thread.sleep(300);
			assertEquals(0, startupFrame.serverList.getItemCount());
		} finally {
			System.setOut(console);
		}
	}

	@Test(timeout = 30000)
	public void listShowListsBothAndPickingFillsAddressAndPort() throws Exception
	{
		int a = listener("127.0.0.2"), b = listener("127.0.0.3");
		balancer("address=127.0.0.2", "rdp=" + a);
		balancer("address=127.0.0.3", "rdp=" + b);
		listFile("127.0.0.2 | 3389", "127.0.0.3 | 3389");
		settings.put("USERID", "alice");

		StartupSettingsFrame startupFrame = new StartupSettingsFrame(settings, new SocketConnector(frame, true, true, codeBase));
		new ServerListProber(RDP, settings, startupFrame, SHOW, codeBase, frame);
		assertEquals(2, rows(startupFrame, 2).length);
		assertEquals(b, pickAndConnect(startupFrame, "127.0.0.3", b).getPort());
		startupFrame.dispose();
	}

	@Test(timeout = 30000)
	public void broadcastBestReconnectAndFirst() throws Exception
	{
		int a = listener("127.0.0.1"), b = listener("127.0.0.1");
		LoadBalancer withSession = balancer("rdp=" + a, "session=alice");
		balancer("rdp=" + b);
		load("127.0.0.1", a, 2);
		settings.put("USERID", "alice");

		assertEquals(b, waiting(false, BEST).getPort());
		assertEquals(a, waiting(false, RECONNECT).getPort());

		// FIRST takes the first reply that has an RDP port: an ICA-only server is passed over
		withSession.close();
		balancer("ica=" + listener("127.0.0.1"));
		assertEquals(b, waiting(false, FIRST).getPort());
	}

	@Test(timeout = 30000)
	public void broadcastShowListsBothAndConnectsToPick() throws Exception
	{
		int a = listener("127.0.0.1"), b = listener("127.0.0.1");
		balancer("rdp=" + a);
		balancer("rdp=" + b);
		settings.put("USERID", "alice");
		// Rows show the looked-up host name, so the match in pickAndConnect must use that name
		// too.
		String host = InetAddress.getByName("127.0.0.1").getHostName();

		StartupSettingsFrame startupFrame = new StartupSettingsFrame(settings, new SocketConnector(frame, true, true, codeBase));
		ConnectionTask connectionTask = new ConnectionTask(RDP, settings, startupFrame, SHOW, frame);
		assertEquals(2, rows(startupFrame, 2).length);
		assertEquals(a, pickAndConnect(startupFrame, host, a).getPort());
		// Stops the broadcast task, which SHOW otherwise leaves running after the pick.
		connectionTask.stop();
		startupFrame.dispose();
	}

	@Test(timeout = 30000)
	public void searchServersAsksForUserAndMarksSessions() throws Exception
	{
		int a = listener("127.0.0.1"), b = listener("127.0.0.1");
		balancer("rdp=" + a, "session=alice");
		balancer("rdp=" + b);
		// One extra connection on b. Rows mark a with "disc." for alice's session and show each
		// server's load.
		load("127.0.0.1", b, 1);
		String host = InetAddress.getByName("127.0.0.1").getHostName();

		StartupSettingsFrame startupFrame = new StartupSettingsFrame(settings, new SocketConnector(frame, true, true, codeBase));
		Gui.press(startupFrame.searchButton);
		LoginDialog login = Gui.waitFor(LoginDialog.class);
		login.userField.setText("alice");
		// The dispatched text event is what enables OK, as the next assertion checks.
		login.userField.dispatchEvent(new TextEvent(login.userField, TextEvent.TEXT_VALUE_CHANGED));
		assertTrue(login.okButton.isEnabled());
		Gui.press(login.okButton);

		assertEquals(new HashSet<String>(Arrays.asList(host + " | " + a + " | Load: 0.0%  | disc.",
				host + " | " + b + " | Load: 0.01% ")), new HashSet<String>(Arrays.asList(rows(startupFrame, 2))));
		assertEquals("alice", startupFrame.useridField.getText());
		assertEquals(a, pickAndConnect(startupFrame, host, a).getPort());
	}

	@Test(timeout = 30000)
	public void cancelledLoginEndsTheWaitWithNoneFound() throws Exception
	{
		// No USERID is set, so RECONNECT asks for a user. waiting() blocks, so it runs on its own
		// thread while this thread presses Cancel.
		FutureTask<Socket> waiting = new FutureTask<Socket>(() -> waiting(false, RECONNECT));
		new Thread(waiting).start();
		Gui.press(Gui.waitFor(LoginDialog.class).cancelButton);
		assertNull(waiting.get(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 30000)
	public void sslTakesTheReplysSslPort() throws Exception
	{
		int plain = listener("127.0.0.1"), ssl = listener("127.0.0.1");
		balancer("rdp=" + plain, "rdpssl=" + ssl);
		settings.put("SSL", "YES");
		String[] asked = new String[1];
		// Records the SSL flag and port it was asked for, then connects in plain mode, because the
		// listener on the rdpssl port speaks no TLS.
		SocketConnector connector = new SocketConnector(frame, true, true, codeBase) {
			public Socket connect(boolean sslEnabled, String serverName, int serverPort) throws Exception
			{
				asked[0] = sslEnabled + " " + serverPort;
				return super.connect(false, serverName, serverPort);
			}
		};
		assertEquals(ssl, waiting(false, FIRST, connector).getPort());
		assertEquals("true " + ssl, asked[0]);
		assertEquals("" + ssl, settings.get("IPPORT"));
	}
}
