/*
 * Applet entry point: init starts a thread whose run asks SessionLauncher to connect and shows the
 * returned EmulatorFrame, unless stopped is set; readSettings answers setting lookups from applet
 * parameters.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Frame;
import java.util.Hashtable;

/** 
 * This is the main class and is needed to initialize the JHLT application.
 */
public class JHLTCap01 extends Applet implements SettingsSource, Runnable
{
	public EmulatorFrame frame;
	public boolean stopped = false;

	public JHLTCap01()
	{
	}

	@Override
	public void init()
	{
		(new Thread(this)).start();
	}

	public void run()
	{
		new Frame();
		if (!stopped)
		{
			SessionLauncher launcher = new SessionLauncher(this);
			frame = launcher.connect(true, getCodeBase());
			if (frame != null)
			{
				frame.pack();
				frame.show();
			}
		}
	}

	public Hashtable readSettings(String[] settingNames)
	{
		Hashtable settings = new Hashtable();

		for (int n = 0; n < settingNames.length; n++)
		{
			String value = getParameter(settingNames[n]);
			// Names without an applet parameter are skipped, since Hashtable rejects null values,
			// so callers see them as absent keys.
			if (value != null)
				settings.put(settingNames[n], value);
		}
		return settings;
	}
}
