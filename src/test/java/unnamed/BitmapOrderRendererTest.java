/*
 * Drives the renderer thread with whole server packets, concatenated into one in-memory input
 * stream, and captures everything the client writes into a byte array. All of this runs inside a
 * real session window whose display handler does not connect. start sets the static stream, user,
 * channel and key state on RdpClient that the renderer reads; run, or take and stop, then lets the
 * thread consume the input and end. Packets are built with the little-endian builder B, and sent()
 * parses the captured output back into decrypted share control PDUs. Tests compare the shared
 * framebuffer, colour model and painted panel with pixels worked out by hand.
 */
package unnamed;

import static org.junit.Assert.*;

import hob.hltc.JHLTCrdpds;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The renderer fed whole packets on its input stream, as the server sends them after connect,
 * in a session window whose display handler (EMU=TEST) does not connect.
 */
public class BitmapOrderRendererTest
{
	/**
	 * Screen size given to the window and to the demand active's bitmap capability; framebuffer
	 * pixel (x, y) sits at index y * W + x.
	 */
	static final int W = 64, H = 48;

	EmulatorFrame frame;
	JHLTCrdpds rdp;
	BitmapOrderRenderer renderer;
	ByteArrayOutputStream sent;
	/**
	 * Keyed like RdpClient.encryptor; sent() runs the captured packets through it in sending
	 * order, so it turns them back into plaintext.
	 */
	CipherChannel twin;

	/** Little-endian packet builder. */
	static class B
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		/**
		 * Only the low byte of each value is written.
		 */
		B b(int... v) { for (int x : v) s.write(x); return this; }
		B w(int... v) { for (int x : v) { s.write(x); s.write(x >> 8); } return this; }
		/**
		 * Low word first, so d(0x103EA) writes EA 03 01 00.
		 */
		B d(int v) { return w(v & 0xFFFF, v >>> 16); }
		B a(byte[] v) { s.write(v, 0, v.length); return this; }
		byte[] get() { return s.toByteArray(); }
	}

	@Before
	public void window()
	{
		Hashtable settings = new Hashtable();
		settings.put("EMU", "TEST");
		frame = new EmulatorFrame(settings, false, null);
		frame.resizeScreen(W, H);
		frame.pack();
		// For EMU=TEST the handler's configure returns true without connecting, so start wires the
		// renderer and streams in by hand.
		rdp = (JHLTCrdpds) frame.handler;
	}

	@After
	public void close()
	{
		frame.dispose();
	}

	/** The state RdpClient.connect leaves, and the renderer made as JHLTCrdpds makes it. */
	void start(byte[]... packets) throws Exception
	{
		B in = new B();
		for (byte[] p : packets)
			in.a(p);
		// All packets share one stream, so the renderer reads them back to back as they would
		// arrive from a socket; everything the client writes lands in sent.
		RdpClient.rawIn = new ByteArrayInputStream(in.get());
		RdpClient.bufferedIn = new BufferedInputStream(RdpClient.rawIn);
		RdpClient.rawOut = sent = new ByteArrayOutputStream();
		RdpClient.bufferedOut = new BufferedOutputStream(sent);
		RdpClient.attachedUserId = 6;
		RdpClient.userChannelId = 1003;
		RdpClient.traceEnabled = false;
		// The encryptor and the twin both take this key, which lets sent() undo the client's
		// encryption.
		System.arraycopy("0123456789abcdef".getBytes(), 0, CryptoEngine.encryptKey.data, 0, 16);
		RdpClient.encryptor = new CipherChannel(2);
		RdpClient.encryptor.setKey(CryptoEngine.encryptKey);
		twin = new CipherChannel(2);
		twin.setKey(CryptoEngine.encryptKey);
		renderer = new BitmapOrderRenderer(CryptoEngine.decryptKey, frame.panel, frame, 0, RdpClient.traceEnabled,
				RdpClient.bufferedIn, RdpClient.bufferedOut, false);
		// With these set, the handler's input calls reach this renderer, as
		// inputEventsGoOutTogether relies on.
		rdp.rdpThread = renderer;
		rdp.connected = true;
	}

	/** Runs the renderer until it has taken in all packets and handled the last. */
	void run() throws Exception
	{
		take();
		stop();
	}

	void take() throws Exception
	{
		renderer.start();
		// Polls every 50 ms and fails after 200 tries, about 10 seconds, until the buffered stream
		// has nothing left to read.
		for (int i = 0; RdpClient.bufferedIn.available() > 0; i++) {
			assertTrue("input not taken", i < 200);
			Thread.sleep(50);
		}
	}

	void stop() throws Exception
	{
		// The thread must notice the cleared flag and end within 10 seconds, or the assert fails.
		renderer.running = false;
		renderer.join(10000);
		assertFalse(renderer.isAlive());
	}

	/** The client's packets: lengths checked, MAC checked, decrypted behind the security header. */
	List<byte[]> sent() throws Exception
	{
		List<byte[]> list = new ArrayList<byte[]>();
		byte[] all = sent.toByteArray();
		for (int p = 0; p < all.length; ) {
			// The TPKT length is big-endian in bytes 2 and 3 and covers the whole packet.
			int len = (all[p + 2] & 0xFF) << 8 | all[p + 3] & 0xFF;
			// Byte 13 is the MCS data length; with its top bit set it takes a second byte, e.g.
			// 0x81 0x05 gives 261 and moves ofs to p + 15.
			int ofs = p + 14, mcs = all[p + 13] & 0xFF;
			if ((mcs & 0x80) != 0)
				mcs = (mcs & 0x7F) << 8 | all[ofs++] & 0xFF;
			assertEquals("MCS length", p + len - ofs, mcs);
			// The security flags must carry 8 (encrypted); the 4 flag bytes are followed by an
			// 8-byte MAC, so the data starts at ofs + 12.
			assertEquals("encrypted", 8, all[ofs] & 8);
			byte[] data = Arrays.copyOfRange(all, ofs + 12, p + len);
			// Decrypts in place; it runs once per packet in sending order to stay in step with the
			// encryptor.
			twin.process(data, 0, data.length, data, 0);
			byte[] mac = new byte[8];
			CryptoEngine.cryptChunk(data, 0, data.length, mac, 0, false);
			assertArrayEquals("MAC", Arrays.copyOfRange(all, ofs + 4, ofs + 12), mac);
			// The first word of the plaintext, the share control total length, must equal the
			// decrypted length.
			assertEquals("share control length", data.length, u16(data, 0));
			list.add(data);
			p += len;
		}
		return list;
	}

	static int u16(byte[] b, int i)
	{
		return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
	}

	/** A Send Data Indication with these PDUs, not encrypted. */
	static byte[] packet(byte[] pdus)
	{
		// n counts the PDUs plus the 4-byte security header; 13 fixed bytes and a 2-byte length
		// precede it, so the TPKT length is n + 15. User id 6 and channel 0x3EB (1003) match what
		// start sets.
		int n = pdus.length + 4;
		return new B().b(3, 0, (n + 15) >> 8, n + 15, 2, 0xF0, 0x80, 0x68, 0, 6, 3, 0xEB, 0x70, 0x80 | n >> 8, n)
				.d(0).a(pdus).get();
	}

	/** A Share Data PDU from the server channel. */
	static byte[] data(int type, byte[] payload)
	{
		// The 18-byte header holds total length, type 0x17, source 1002, share id, pad and stream
		// 1, uncompressed length payload + 4, the type byte, a zero byte and a zero compressed
		// length.
		return new B().w(payload.length + 18, 0x17, 1002).d(0x103EA).b(0, 1).w(payload.length + 4).b(type, 0).w(0)
				.a(payload).get();
	}

	static byte[] demandActive()
	{
		// Six capability sets, each a type followed by its length; every length matches the bytes
		// written, e.g. 14 words make 28 for the bitmap set (2), which gives 8 bits per pixel and
		// W by H.
		byte[] caps = new B()
				.w(1, 24, 1, 3, 0x200, 0, 0, 0, 0, 0, 0, 0)
				.w(2, 28, 8, 1, 1, 1, W, H, 0, 0, 1, 0, 0, 0)
				.w(3, 88).a(new byte[20]).w(1, 20, 0, 1, 0, 0x22).a(new byte[32]).w(0, 0, 0, 0).d(230400).w(0, 0, 0, 0)
				.w(4, 40).a(new byte[24]).w(10, 256, 10, 1024, 10, 4096)
				.w(10, 8, 6, 0)
				.w(8, 8, 1, 20).get();
		// Total length is caps + 26: 6 bytes share control, 4 share id, 2 + 2 lengths, 4 for the
		// descriptor, 2 + 2 count and pad, and 4 trailing zeros. The Confirm Active must echo the
		// share id.
		return packet(new B().w(caps.length + 26, 0x11, 1002).d(0x103EA).w(4, caps.length + 4).b('R', 'D', 'P', 0)
				.w(6, 0).a(caps).d(0).get());
	}

	static byte[] palette()
	{
		// Update type 2 with 256 entries: red i, green 255 - i, blue i * 3 cut to a byte, e.g.
		// entry 100 is (100, 155, 44).
		B p = new B().w(2, 0).d(256);
		for (int i = 0; i < 256; i++)
			p.b(i, 255 - i, i * 3);
		return data(2, p.get());
	}

	/** Bitmap update rectangle: rows bottom-up, compressed with the 8-byte header when packed. */
	static B rect(B u, int x, int y, int w, int h, byte[] rows, int packed)
	{
		// Edges are inclusive, so right is x + w - 1; the stated length adds the 8-byte header
		// when packed, and packed is the uncompressed size written in that header.
		u.w(x, y, x + w - 1, y + h - 1, w, h, 8, packed > 0 ? 1 : 0, rows.length + (packed > 0 ? 8 : 0));
		if (packed > 0)
			u.w(0, rows.length, w, packed);
		return u.a(rows);
	}

	@Test(timeout = 30000)
	public void demandActiveIsAnswered() throws Exception
	{
		start(demandActive());
		take();
		// the packet handled, the stream breaks: nothing is handled again
		Gui.waitUntil(() -> renderer.lastRepaintTime != 0, 10000);
		RdpClient.bufferedIn.close();
		Thread.sleep(300);
		stop();
		List<byte[]> out = sent();
		// One Confirm Active followed by five data PDUs.
		assertEquals(6, out.size());
		byte[] confirm = out.get(0);
		assertEquals("Confirm Active", 0x13, confirm[2]);
		// Share id and originator are echoed from the demand active.
		assertEquals(0x103EA, u16(confirm, 6) | u16(confirm, 8) << 16);
		assertEquals(1002, u16(confirm, 10));
		int descriptor = u16(confirm, 12), combined = u16(confirm, 14);
		assertEquals(confirm.length, 16 + descriptor + combined);
		int ofs = 16 + descriptor, sets = u16(confirm, ofs);
		// Skips the count and pad, then steps through the sets by each set's length word at offset
		// 2.
		for (ofs += 4; sets-- > 0; )
			ofs += u16(confirm, ofs + 2);
		assertEquals("capability sets fill the combined length", confirm.length, ofs);
		// Expected pduType2 bytes at offset 14: synchronize, two controls, input, font list.
		int[] type2 = {0x1F, 0x14, 0x14, 0x1C, 0x27};
		for (int i = 1; i < 6; i++) {
			byte[] d = out.get(i);
			assertEquals(0x17, d[2]);
			assertEquals(type2[i - 1], d[14]);
		}
		assertEquals("Control: cooperate, then request control", 4, out.get(2)[18]);
		assertEquals(1, out.get(3)[18]);
		// The input PDU's event count.
		assertEquals(3, u16(out.get(4), 18));
	}

	@Test(timeout = 30000)
	public void aCacheBitmapOfWrongSizeIsSteppedOver() throws Exception
	{
		// Two secondary orders, each carrying an order length: the bad compressed bitmap for index
		// 2, then an uncompressed 8 by 1 bitmap for cache 0, index 3.
		B o = new B()
				.b(0x03).w(23, 0).b(2, 0, 0, 8, 2, 8).w(21, 2, 0, 13, 8, 15)        // stated size 15, not 16
				.b(0x88, 10, 11, 12, 13, 14, 15, 16, 17, 0xFF, 0x04, 0x64, 55)
				.b(0x03).w(10, 0).b(0, 0, 0, 8, 1, 8).w(8, 3).b(1, 2, 3, 4, 5, 6, 7, 8);
		start(demandActive(), packet(data(2, new B().w(0, 0, 2, 0).a(o.get()).get())));
		renderer.start();
		// The bad size raises an error dialog; pressing its end button lets the thread finish.
		Gui.press(Gui.waitFor(ErrorDialog.class).endButton);
		renderer.join(10000);
		// The following order was still parsed, so the bad one was skipped by its length rather
		// than ending the stream.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, renderer.bitmapCache[0][3]);
	}

	@Test(timeout = 30000)
	public void paletteAndBitmaps() throws Exception
	{
		// Bitmap update (type 1) with two rectangles.
		B u = new B().w(1, 2);
		// Rows go bottom-up: 1..4 land on screen row 6 and 5..8 on row 5.
		rect(u, 10, 5, 4, 2, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0);
		// literal 8, the unknown codes, background run 4 (copies the row above), colour run 4
		rect(u, 20, 10, 8, 2, new B().b(0x88, 10, 11, 12, 13, 14, 15, 16, 17, 0xFB, 0xFC, 0xFF, 0x04, 0x64, 55).get(), 16);
		// one packet: a share data PDU longer than 255 bytes, then another
		start(demandActive(), packet(new B().a(palette()).a(data(2, u.get())).get()));
		run();
		// Colour model entry i is opaque, with the palette's bytes as red, green and blue.
		for (int i = 0; i < 256; i++)
			assertEquals(0xFF000000 | i << 16 | (255 - i) << 8 | i * 3 & 0xFF, BitmapOrderRenderer.colorModel.getRGB(i));
		byte[] fb = BitmapOrderRenderer.screenBuffer;
		assertArrayEquals(new byte[] {5, 6, 7, 8}, Arrays.copyOfRange(fb, 5 * W + 10, 5 * W + 14));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(fb, 6 * W + 10, 6 * W + 14));
		// Decoding starts at the bottom: row 11 gets the literal 10..17, then row 10's background
		// run copies 10..13 from it and the colour run adds four 55s.
		assertArrayEquals(new byte[] {10, 11, 12, 13, 55, 55, 55, 55}, Arrays.copyOfRange(fb, 10 * W + 20, 10 * W + 28));
		assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17}, Arrays.copyOfRange(fb, 11 * W + 20, 11 * W + 28));
		// the session window shows the framebuffer through its display handler
		BufferedImage shown = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		// Painting the panel into an image lets each pixel be compared with the colour model's
		// value for its framebuffer byte.
		frame.panel.paint(shown.getGraphics());
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				assertEquals(x + "," + y, BitmapOrderRenderer.colorModel.getRGB(fb[y * W + x] & 0xFF),
						shown.getRGB(x, y));
	}

	@Test(timeout = 30000)
	public void ordersChangeExactlyTheirPixels() throws Exception
	{
		// e is the expected framebuffer: it starts from the full-screen bitmap, and each order's
		// effect is applied to it below, in order.
		byte[] e = new byte[W * H];
		B screen = new B().w(1, 1);
		byte[] rows = new byte[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				rows[(H - 1 - y) * W + x] = e[y * W + x] = (byte) ((x + W * y) % 251);
		rect(screen, 0, 0, W, H, rows, 0);
		byte[] bmp = new byte[32];
		for (int i = 0; i < 32; i++)
			bmp[i] = (byte) (180 + i);
		byte[] table = new byte[1024];
		// Twenty orders, matching the count in the update header.
		B o = new B()
				.b(0x09, 0, 0x1F).w(2, 2, 5, 4).b(0x55)                             // dest blt, invert
				.b(0x11, 0x03, 10, 1)                                               // again, 10 right, 1 down
				.b(0x09, 1, 0x7F, 0x02).w(20, 2, 6, 5).b(0xF0, 9, 0, 0, 77, 0, 0, 0)  // pat blt, solid
				.b(0x09, 2, 0x7F).w(30, 10, 6, 5).b(0xCC).w(2, 20)                  // screen blt
				.b(0x09, 9, 0x7E, 0x02).w(5, 40, 20, 40).b(1, 2, 3, 13, 200, 0, 0)  // line
				.b(0x09, 10, 0x7F).w(40, 2, 8, 6).b(150, 0, 0)                      // opaque rectangle
				.b(0x05, 0x1F, 0x0F).w(42, 22, 45, 24).w(40, 20, 10, 10).b(160)     // bounded
				.b(0x09, 11, 0x3F).d(0).w(10, 30, 17, 33).b(0)                      // desktop save
				.b(0x09, 10, 0x1F).w(10, 30, 8, 4).b(99)
				.b(0x09, 11, 0x20, 1)                                               // desktop restore
				.b(0x03).w(34, 0).b(0, 0, 0, 8, 4, 8).w(32, 1).a(bmp)               // cache bitmap
				.b(0x09, 13, 0xFF, 0x01, 0, 0).w(50, 30, 8, 4).b(0xCC).w(0, 0, 1)   // mem blt
				.b(0x03).w(23, 0).b(2, 0, 0, 8, 2, 8).w(21, 2, 0, 13, 8, 16)        // compressed cache bitmap
				.b(0x88, 10, 11, 12, 13, 14, 15, 16, 17, 0xFF, 0x04, 0x64, 55)
				.b(0x01, 0x54, 0x01).w(40, 2, 4, 2)                                 // mem blt from x 4
				.b(0x03).w(1020, 0).b(1, 0).w(256).a(table)                         // cache colour table
				.b(0x09, 14, 0xFF, 0x80, 0, 0).w(22, 40, 8, 4).b(0xCC).w(0, 0, 1)   // mem3blt
				.b(0x49, 14, 0x06).w(56, 42)                                        // again, one flag byte
				.b(0x03).w(5, 0).b(3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)        // glyph cache, skipped
				.b(0x09, 27, 0x01, 0x00, 0x20, 7, 3, 1, 2, 3)                       // glyph index, skipped
				.b(0x09, 10, 0x1F).w(56, 10, 4, 4).b(120);
		// as from xrdp: orders before any palette
		start(demandActive(), packet(data(2, screen.get())),
				packet(data(2, new B().w(0, 0, 20, 0).a(o.get()).get())));
		run();
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 5; x++) {
				// Dest blt inverts (2,2) 5 by 4; the delta order moves it to (12,3).
				e[(2 + y) * W + 2 + x] ^= -1;
				e[(3 + y) * W + 12 + x] ^= -1;
			}
		fill(e, 20, 2, 6, 5, 77);
		for (int y = 0; y < 5; y++)
			System.arraycopy(e, (20 + y) * W + 2, e, (10 + y) * W + 30, 6);
		// The line from (5,40) to (20,40) leaves its end point out, so 15 pixels change.
		fill(e, 5, 40, 15, 1, 200);
		// Nothing is set at (10,30), because the desktop restore puts back the pixels saved before
		// the 99 fill.
		fill(e, 40, 2, 8, 6, 150);
		// The 10 by 10 rectangle at (40,20) is clipped to the inclusive bounds (42,22)-(45,24),
		// leaving 4 by 3.
		fill(e, 42, 22, 4, 3, 160);
		for (int y = 0; y < 4; y++) {
			// Cached bitmaps are bottom-up, so screen row y takes bitmap row 3 - y; the mem blt,
			// the mem3blt and its repeat at (56,42) all draw index 1.
			System.arraycopy(bmp, (3 - y) * 8, e, (30 + y) * W + 50, 8);
			System.arraycopy(bmp, (3 - y) * 8, e, (40 + y) * W + 22, 8);
			System.arraycopy(bmp, (3 - y) * 8, e, (42 + y) * W + 56, 8);
		}
		// Mem blt from source x 4 of the 8-wide index 2 bitmap changes four columns at (50,40):
		// its top row gives 55s and the next row 14..17.
		fill(e, 50, 40, 4, 1, 55);
		System.arraycopy(new byte[] {14, 15, 16, 17}, 0, e, 41 * W + 50, 4);
		// This last opaque rectangle, after the skipped glyph orders, shows parsing went on.
		fill(e, 56, 10, 4, 4, 120);
		byte[] fb = Arrays.copyOf(BitmapOrderRenderer.screenBuffer, W * H);
		for (int i = 0; i < e.length; i++)
			assertEquals("pixel " + i % W + "," + i / W, e[i], fb[i]);
	}

	@Test(timeout = 30000)
	public void unsupportedBrushesAreSteppedOver() throws Exception
	{
		// Pat blt with a hatch brush, then a repeat with brush style 5; the opaque rectangle after
		// them shows both were stepped over.
		B o = new B()
				.b(0x09, 1, 0x1F, 0x06).w(2, 30, 4, 4).b(0xF0, 2, 7)               // pat blt, hatch 7
				.b(0x01, 0x00, 0x02, 5)                                             // brush style 5
				.b(0x09, 10, 0x1F).w(56, 10, 4, 4).b(120);
		start(demandActive(), packet(data(2, new B().w(0, 0, 3, 0).a(o.get()).get())));
		run();
		for (int y = 10; y < 14; y++)
			assertArrayEquals(new byte[] {120, 120, 120, 120},
					Arrays.copyOfRange(BitmapOrderRenderer.screenBuffer, y * W + 56, y * W + 60));
	}

	static void fill(byte[] e, int x, int y, int w, int h, int c)
	{
		for (int j = y; j < y + h; j++)
			Arrays.fill(e, j * W + x, j * W + x + w, (byte) c);
	}

	@Test(timeout = 30000)
	public void inputEventsGoOutTogether() throws Exception
	{
		// No server packets, so the renderer only has to send the input queued before it starts.
		start();
		rdp.moveCursor(100, 200);
		rdp.mouseButton(100, 200, 1, false);
		rdp.setKeyMapping(0x1E, true);
		renderer.start();
		for (int i = 0; sent.size() == 0; i++) {
			assertTrue("nothing sent", i < 200);
			Thread.sleep(50);
		}
		stop();
		List<byte[]> out = sent();
		// All three events go out in one packet.
		assertEquals(1, out.size());
		byte[] d = out.get(0);
		assertEquals("Input PDU", 0x1C, d[14]);
		assertEquals(3, u16(d, 18));
		// Per event, message type, flags and two values are read from offset 26 in 12-byte steps;
		// 0x8001 and 4 are the mouse and scancode event types.
		int[] fields = {0x8001, 0x0800, 100, 200, 0x8001, 0x9000, 100, 200, 4, 0xC000, 0x1E, 0};
		for (int i = 0; i < 12; i++)
			assertEquals("event " + i / 4, fields[i], u16(d, 26 + i / 4 * 12 + i % 4 * 2));
	}

	@Test(timeout = 30000)
	public void serverDisconnectClosesTheWindow() throws Exception
	{
		// A 9-byte packet: TPKT, X.224 data, and the MCS disconnect provider ultimatum 0x21 0x80.
		start(new byte[] {3, 0, 0, 9, 2, (byte) 0xF0, (byte) 0x80, 0x21, (byte) 0x80});
		renderer.start();
		renderer.join(10000);
		assertTrue(frame.closed);
		assertFalse(frame.isDisplayable());
		byte[] all = sent.toByteArray();
		// The last 9 bytes the client wrote must be the renderer's goodbye bytes.
		assertArrayEquals("goodbye", renderer.goodbyeBytes, Arrays.copyOfRange(all, all.length - 9, all.length));
	}
}
