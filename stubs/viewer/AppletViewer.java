/*
 * Stand-in for the browser's applet viewer, which JDK 17 no longer has. It is not part of the
 * client: it gives the applet unnamed.JHLTCap01 its parameters and code base, shows it in a
 * window, calls init() and start(), and ends the program when that window is closed.
 *
 * Usage: java viewer.AppletViewer CODEBASE-DIRECTORY [NAME=VALUE ...]
 */
package viewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

public class AppletViewer implements AppletStub
{
	public URL codeBase;
	public Hashtable parameters = new Hashtable();

	public AppletViewer(String[] args) throws Exception
	{
		codeBase = new File(args[0]).getAbsoluteFile().toURI().toURL();
		for (int i = 1; i < args.length; i++) {
			int pos = args[i].indexOf('=');
			parameters.put(args[i].substring(0, pos).toUpperCase(), args[i].substring(pos + 1));
		}
	}

	public static void main(String[] args) throws Exception
	{
		Applet applet = new unnamed.JHLTCap01();
		applet.setStub(new AppletViewer(args));
		Frame window = new Frame("Applet Viewer: unnamed.JHLTCap01");
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				System.exit(0);
			}
		});
		window.add(applet);
		window.setSize(300, 100);
		window.setVisible(true);
		applet.init();
		applet.start();
	}

	public String getParameter(String name)
	{
		return (String) parameters.get(name.toUpperCase());
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	public URL getDocumentBase()
	{
		return codeBase;
	}

	public boolean isActive()
	{
		return true;
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
