package unnamed;

import static org.junit.Assert.*;

import hob.hltc.JHLTCrdpds;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

/** A session window on xrdp: the renderer takes the server's login screen and keeps running. */
public class XrdpSessionTest
{
	@Test(timeout = 60000)
	public void loginScreenIsDrawn() throws Exception
	{
		try (XrdpServer xrdp = new XrdpServer("crypt_level=high")) {
			Hashtable settings = new Hashtable();
			settings.put("CONNECTION", new Socket(InetAddress.getLoopbackAddress(), xrdp.port));
			settings.put("WIDTH", "640");
			settings.put("HEIGHT", "480");
			settings.put("WORKINGDIR", "/srv/work");
			EmulatorFrame frame = new EmulatorFrame(settings, false, null);
			try {
				BitmapOrderRenderer renderer = ((JHLTCrdpds) frame.handler).rdpThread;
				// the login window: many rectangles and lines of text
				Gui.waitUntil(() -> colours(BitmapOrderRenderer.screenBuffer) > 20, 30000);
				Thread.sleep(1000);
				assertFalse("error dialog", Gui.showing(ErrorDialog.class));
				assertTrue(renderer.isAlive());
				assertTrue(xrdp.log(), xrdp.log().contains("Client supplied directory: /srv/work"));
			} finally {
				frame.shutdown();
			}
		}
	}

	static int colours(byte[] framebuffer)
	{
		Set<Byte> seen = new HashSet<Byte>();
		if (framebuffer != null)
			for (byte b : framebuffer)
				seen.add(b);
		return seen.size();
	}
}
