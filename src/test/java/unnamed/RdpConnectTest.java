package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** Connection set-up against xrdp, and the connection error dialog. */
public class RdpConnectTest
{
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Test(timeout = 60000)
	public void xrdpAt40Bit() throws Exception
	{
		connect("low", 1);
	}

	@Test(timeout = 60000)
	public void xrdpAt128Bit() throws Exception
	{
		connect("high", 2);
	}

	void connect(String level, int method) throws Exception
	{
		try (XrdpServer xrdp = new XrdpServer("crypt_level=" + level)) {
			RdpClient.keyLayout = 1031; // what JHLTCrdpds.configure sets for KEYBOARD=german
			// the argument order of JHLTCrdpds: user, domain, password; the frame serves only the error dialog
			assertTrue(RdpClient.connect(null, new ScreenPanel(), 640, 480, new Socket(LOOPBACK, xrdp.port),
					"tester", "dom", "secret", "", "", true, 0, false));
			assertEquals(method, RdpClient.encryptionMethod);
			CipherChannel receive = new CipherChannel(1);
			receive.setKey(CryptoEngine.decryptKey);
			byte[] data = next(receive);
			assertEquals("licence request", 1, data[0]);
			// the renderer answers the licence request; any licensing reply lets xrdp go on
			byte[] reply = new byte[34];
			int ofs = RdpClient.buildConnectRequest(reply.length, reply, 20, true);
			reply[ofs] = (byte) 0xFF; // error alert: STATUS_VALID_CLIENT, ST_NO_TRANSITION, empty blob
			reply[ofs + 1] = 3;
			reply[ofs + 2] = 16;
			reply[ofs + 4] = 7;
			reply[ofs + 8] = 2;
			reply[ofs + 12] = 4;
			RdpClient.bufferedOut.write(reply);
			RdpClient.bufferedOut.flush();
			assertEquals("licence response", (byte) 0xFF, next(receive)[0]);
			data = next(receive);
			assertEquals("Demand Active PDU", 0x11, data[2] & 0xFF);
			// the capability sets follow the source descriptor; the bitmap set (2) holds the desktop size
			for (ofs = 18 + RdpClient.readInt16Le(data[10], data[11]); data[ofs] != 2; )
				ofs += RdpClient.readInt16Le(data[ofs + 2], data[ofs + 3]);
			assertEquals(640, RdpClient.readInt16Le(data[ofs + 12], data[ofs + 13]));
			assertEquals(480, RdpClient.readInt16Le(data[ofs + 14], data[ofs + 15]));
			RdpClient.socket.close();
			xrdp.close();
			String log = xrdp.log();
			assertFalse(log, log.contains("MAC"));
			assertTrue(log, log.contains("keylayout:[0x00000407]"));
			String name = new String(RdpClient.clientHostName, "UTF-16LE").trim();
			assertTrue(log, log.contains("client computer name: " + name.substring(0, Math.min(name.length(), 15))));
			assertTrue(log, log.contains("Client supplied username: tester"));
		}
	}

	/** The next packet's data behind the security header, decrypted and its MAC checked when encrypted. */
	static byte[] next(CipherChannel receive) throws Exception
	{
		byte[] p;
		for (int i = 0; (p = RdpClient.readPacket(RdpClient.bufferedIn)) == null; i++) {
			assertTrue("no packet", i < 100);
			Thread.sleep(100);
		}
		assertEquals("Send Data Indication", 0x68, p[3] & 0xFF);
		int ofs = (p[9] & 0x80) != 0 ? 11 : 10;
		int flags = p[ofs] & 0xFF;
		ofs += 4;
		if ((flags & 8) == 0)
			return Arrays.copyOfRange(p, ofs, p.length);
		byte[] data = Arrays.copyOfRange(p, ofs + 8, p.length);
		receive.process(data, 0, data.length, data, 0);
		byte[] mac = new byte[8];
		CryptoEngine.cryptChunk(data, 0, data.length, mac, 0, false);
		assertArrayEquals("MAC", Arrays.copyOfRange(p, ofs, ofs + 8), mac);
		return data;
	}

	@Test(timeout = 60000)
	public void listenerClosingAtOnce() throws Exception
	{
		refused(null, "118");
	}

	@Test(timeout = 60000)
	public void listenerAnsweringNonRdp() throws Exception
	{
		refused("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n", "114");
	}

	/** A session window on a listener that answers with that text (or nothing) and closes. */
	void refused(String answer, String code) throws Exception
	{
		try (ServerSocket listener = new ServerSocket(0, 1, LOOPBACK)) {
			new Thread(() -> {
				try (Socket s = listener.accept()) {
					if (answer != null) {
						new DataInputStream(s.getInputStream()).readFully(new byte[11]); // X.224 Connection Request
						s.getOutputStream().write(answer.getBytes());
					}
				} catch (Exception e) {
				}
			}).start();
			refused(listener.getLocalPort(), code);
		}
	}

	/** xrdp's MCS Connect Response with one byte changed: a wrong certificate signature, or a malformed reply */
	@Test(timeout = 120000)
	public void xrdpReplyChanged() throws Exception
	{
		try (XrdpServer xrdp = new XrdpServer("crypt_level=high")) {
			refused(relay(xrdp, 99, "RSA1", 40), "131"); // a byte of the signed public key
			refused(relay(xrdp, 99, "RSA1", -4), "131"); // the key's blob type: also signed
			refused(relay(xrdp, 99, "McDn", 0), "130"); // the GCC Conference Create Response
			// the connection closed after the channels are joined: sending the logon info fails
			refused(relay(xrdp, 5, null, 0), "1");
			// other types of server data block (0x0C00, 0x0D01 for the core data): stepped over
			for (int distance = 0; distance < 2; distance++) {
				assertTrue(RdpClient.connect(null, new ScreenPanel(), 640, 480, new Socket(LOOPBACK, relay(xrdp, 99, "\1\f", distance)),
						"tester", "dom", "secret", "", "", true, 0, false));
				RdpClient.socket.close();
			}
		}
	}

	/**
	 * A port that relays to xrdp, with the byte at that distance from the marker (if any) in xrdp's
	 * second packet flipped, and that closes the connection after that many packets from xrdp.
	 */
	static int relay(XrdpServer xrdp, int packets, String marker, int distance) throws Exception
	{
		ServerSocket listener = new ServerSocket(0, 1, LOOPBACK);
		new Thread(() -> {
			try (ServerSocket l = listener; Socket c = l.accept(); Socket s = new Socket(LOOPBACK, xrdp.port)) {
				new Thread(() -> {
					try {
						byte[] b = new byte[4096];
						for (int n; (n = c.getInputStream().read(b)) > 0;)
							s.getOutputStream().write(b, 0, n);
					} catch (Exception e) {
					}
				}).start();
				DataInputStream in = new DataInputStream(s.getInputStream());
				for (int n = 0; n < packets; n++) {
					byte[] p = new byte[4];
					in.readFully(p);
					p = Arrays.copyOf(p, (p[2] & 0xFF) << 8 | p[3] & 0xFF);
					in.readFully(p, 4, p.length - 4);
					if (n == 1 && marker != null)
						p[new String(p, "ISO-8859-1").indexOf(marker) + distance] ^= 1;
					c.getOutputStream().write(p);
				}
			} catch (Exception e) {
			}
		}).start();
		return listener.getLocalPort();
	}

	/** A session window on that port: the error dialog with that code, and End closes the window. */
	void refused(int port, String code) throws Exception
	{
		Hashtable settings = new Hashtable();
		settings.put("CONNECTION", new Socket(LOOPBACK, port));
		EmulatorFrame[] frame = new EmulatorFrame[1];
		Thread session = new Thread(() -> frame[0] = new EmulatorFrame(settings, false, null));
		session.start();
		ErrorDialog dialog = Gui.waitFor(ErrorDialog.class);
		String last = dialog.messages[dialog.messages.length - 1];
		assertTrue(last, last.endsWith("Errorcode " + code + "."));
		for (int i = 0; session.isAlive() && i < 50; i++) { // a press before the modal loop runs is lost
			Gui.press(dialog.endButton);
			session.join(200);
		}
		assertTrue(frame[0].closed);
		assertFalse(frame[0].isDisplayable());
		// connect returned false: JHLTCrdpds did not go on to name the server in the title
		assertEquals(EmulatorFrame.title, frame[0].getTitle());
	}
}
