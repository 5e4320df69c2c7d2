/*
 * Starts a terminal session: checks the release file, merges settings with an optional key=value
 * config file, then tries to get a connected socket by the route the settings choose and opens an
 * EmulatorFrame on it. connect runs the route choice in a loop in which LIST takes precedence over
 * BROADCAST and BROADCAST over AUTOCON. Each of these keys is removed once used, so the next pass
 * falls through to the next route, ending with the interactive startup dialog. A hidden Frame made
 * in the constructor is the parent of every dialog.
 */
package unnamed;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

public class SessionLauncher {


	/**
	 * These are the known setting names. connect reads some by position (7 AUTOCON, 12 EMU, 13
	 * BROADCAST, 14 LIST, 18 SSL), so reordering the array changes which setting each of those
	 * reads.
	 */
	public String[] configKeys = {"IPADDRESS","IPPORT","USERID","PASSWORD",
						   "WIDTH","HEIGHT","COLORS","AUTOCON","DOMAIN",
						   "WORKINGDIR","ALTSHELL","PRTFILE","EMU","BROADCAST","LIST",
						   "LISTFILE","CONFIG","KEYBOARD","SSL", "TRACELEVEL", "DOTRACE"};

	public SettingsSource settings;

	/**
	 * connect sets this from the release file's minor version.
	 */
	public boolean tryOut = true;
	public File configFile;

	/**
	 * The frame is packed but never shown; it serves as the parent window for the error and info
	 * dialogs.
	 */
	public Frame frame;

	public SessionLauncher(SettingsSource settings)
	{
		this.settings = settings;

		frame = new Frame();
		frame.pack();
	}

	/**
	 * Frees the hidden frame's native resources when the launcher is collected.
	 */
	public void finalize() {
		frame.dispose();
	}

	/**
	 * Returns the new session window, or null when the release file fails its checks, a setting is
	 * invalid, a connection fails or the user gives up.
	 */
	public EmulatorFrame connect(boolean remote, URL url)
	{
		Socket socket;
		int startModule = -1;
		WaitingFrame waitingFrame;
		StartupSettingsFrame startupFrame;
		ConnectionTask connectionTask;
		boolean show;

		String ipAddress;
		String portValue;
		String connectValue;
		String listValue;
		String broadcastValue;
		String emuValue;

		// A URL needs forward slashes, while a local path uses the platform separator.
		if (remote) {
			configFile = new File("lib/jwtrel.dat");
		} else {
			configFile = new File("lib" + File.separator + "jwtrel.dat");
		}

		LicenseFile licenseFile;
		licenseFile = new LicenseFile();

		if (!licenseFile.load(configFile, remote, url)) {
			ErrorDialog.showError(frame,DialogText.installationDamaged,0,false);
			return(null);
		}
		// Any major version other than 0x11, like a file that fails to load, stops the launch with
		// the damaged-installation dialog.
		if (licenseFile.getMajorVersion() != 0x11) {
			ErrorDialog.showError(frame,DialogText.installationDamaged,0,false);
			return(null);
		}
		// Minor version 0 marks a try-out installation, which is announced before going on.
		if (licenseFile.getMinorVersion() == 0) {
			tryOut = true;
			InfoDialog.showInfo(frame);
		} else {
			tryOut = false;
		}

		String configPath;
		Hashtable configTable;
		BufferedReader configStream = null;

		// Values from the settings source go in first, and readConfig only adds keys still
		// missing, so these values win over the config file.
		configTable = settings.readSettings( configKeys );

		configPath = (String) configTable.get( "CONFIG" );

		// With no CONFIG setting, jwt.cfg is tried; the value NO, in any case, skips the config
		// file.
		if ( configPath == null ) configPath = "jwt.cfg";

		if ( !configPath.equalsIgnoreCase("NO") )
		{
	  	try
	  	{
	  		 if (!remote) {
	  	     	configStream = new BufferedReader(new InputStreamReader(new FileInputStream(configPath)));
	  		 } else {
	  		 	URL configURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile() + configPath);
	  		 	configStream = new BufferedReader(new InputStreamReader(configURL.openStream()));
	  		 }
	  	}
	  	catch (FileNotFoundException e) {
	  	  // A missing or unreadable config file is only reported on the console; the launch
	  	  // carries on with the settings already read.
	  	  System.out.println("No config file");
	  	} catch  (Exception e) {
	  	  System.out.println("Unable to read configuration file: "+e);
	    }

		  if ( configStream != null )
		  {
		    readConfig( configStream, configTable );
		    try
		    {
		      configStream.close();
		    } catch  (Exception e) {
		      System.out.println("Unable to close configuration file: "+e);
		    }
		  }
		}


	  int emulatorType;
	  emuValue = (String) configTable.get(configKeys[12]);
	  // EMU=ICA selects type 1, and any other value or no value selects type 2; the type picks the
	  // default port below and is passed to the probing tasks.
	  if ((emuValue != null) && emuValue.equalsIgnoreCase("ICA"))
	  {
	    emulatorType = 1;
	  }
	  else
	  {
	    emulatorType = 2;
	  }	  
	  
	  // One connector serves every route, so all attempts share its remote and URL settings.
	  SocketConnector socketConnector = new SocketConnector(frame, remote, true, url);
	  // Repeats until a socket is obtained or a branch breaks out. For example, with LIST=FIRST
	  // and no server answering, waitForSocket returns null; because LIST is already removed, the
	  // next pass tries BROADCAST, then AUTOCON, then the startup dialog.
	  do
	  {
	  	socket= null;

	    listValue = (String) configTable.get(configKeys[14]);

	    if (listValue != null)
	    {
	      // Removing the key before trying makes this route run at most once.
	      configTable.remove(configKeys[14]);

	      int mode;
	      // BEST, FIRST, SHOW and RECONNECT map to modes 0 to 3; only SHOW uses the startup
	      // dialog, while the others wait in a waiting frame.
	      if (listValue.equalsIgnoreCase("BEST"))
	      {
	        mode = 0;
	        show = true;
	      }
	      else if (listValue.equalsIgnoreCase("FIRST"))
	      {
	        mode = 1;
	        show = true;
	      }
	      else if (listValue.equalsIgnoreCase("SHOW"))
	      {
	        mode = 2;
	        show = false;
	      }
	      else if (listValue.equalsIgnoreCase("RECONNECT"))
	      {
	        mode = 3;
	        show = true;
	      }
	      else
	      {
	        // An unknown value leaves socket null, so breaking out makes connect return null.
	        ErrorDialog.showError(frame,DialogText.syntaxErrors,0,false);
	        break;
	      }

	      if (show)
	      {
	        waitingFrame = new WaitingFrame(configTable,socketConnector);
	      	new ServerListProber(emulatorType, configTable,waitingFrame,mode, url, frame);
	        socket = waitingFrame.waitForSocket();
	        waitingFrame.dispose();

	      }
	      else
	      {
	        startupFrame = new StartupSettingsFrame(configTable,socketConnector);
	        new ServerListProber(emulatorType, configTable,startupFrame,mode, url, frame);
	        socket = startupFrame.waitForSocket();
	        startupFrame.dispose();
	        // A null socket here ends the loop, so no further route is tried.
	        if (socket == null )
	        {
	          break;
	        }
	      }

	    }
	    else
	    {
	      broadcastValue = (String) configTable.get(configKeys[13]);
	      if (broadcastValue != null)
	      {
	        configTable.remove(configKeys[13]);

	        int mode;
	        if (broadcastValue.equalsIgnoreCase("BEST"))
	        {
	          mode = 0;
	          show = true;
	        }
	        else if (broadcastValue.equalsIgnoreCase("FIRST"))
	        {
	          mode = 1;
	          show = true;
	        }
	        else if (broadcastValue.equalsIgnoreCase("SHOW"))
	        {
	          mode = 2;
	          show = false;
	        }
	        else if (broadcastValue.equalsIgnoreCase("RECONNECT"))
	        {
	          mode = 3;
	          show = true;
	        }
	        else
	        {
	          ErrorDialog.showError(frame,DialogText.syntaxErrors,0,false);
	          break;
	        }

	        if (show)
	        {
	          waitingFrame = new WaitingFrame(configTable,socketConnector);
	          // Broadcast discovery uses ConnectionTask where the LIST route uses
	          // ServerListProber; both feed the frame that waitForSocket blocks on.
	          new ConnectionTask(emulatorType, configTable,waitingFrame,mode, frame);
	          socket = waitingFrame.waitForSocket();
	          waitingFrame.dispose();
	        }
	        else
	        {
	          startupFrame = new StartupSettingsFrame(configTable,socketConnector);
	          connectionTask = new ConnectionTask(emulatorType, configTable,startupFrame,mode, frame);
	          socket = startupFrame.waitForSocket();
	          // The discovery task is stopped once the dialog returns, so it does not keep running
	          // after a socket is chosen or the dialog is closed.
	          connectionTask.stop();
	          startupFrame.dispose();
	          if (socket == null )
	          {
	            break;
	          }
	        }

	      }
	      else
	      {

	        connectValue = (String) configTable.get(configKeys[7]);
	        // AUTOCON=YES connects straight to IPADDRESS; without an address the socket stays null
	        // and the loop goes on to the startup dialog.
	        if (connectValue != null && connectValue.equalsIgnoreCase("YES"))
	        {
	          configTable.remove(configKeys[7]);	          
	          int mode = 1;

	          
	          
				  ipAddress = (String) configTable.get(configKeys[0]);
					if(ipAddress != null) {
					  portValue = (String) configTable.get(configKeys[1]);
					  int port = -1;

					  if (portValue != null)
					  {
					    try
					    {
					      // A non-numeric port is ignored, leaving -1 so the default applies: 1494
					      // for ICA, 3389 otherwise.
					      port = Integer.parseInt(portValue);
					    } catch (Exception e) {}
					  }
					  
				      if (port == -1) {
				      	if ( emulatorType == 1 ) port = 1494;
				      	else                     port = 3389;
				      }
				      
				    try
				    {	
				    	String sslMode = (String) configTable.get(configKeys[18]);
				    	boolean isSSL = false;
				    	// SSL is used only when the SSL setting is YES, in any case.
				    	if (sslMode != null && sslMode.equalsIgnoreCase("YES"))   		isSSL = true;
				          
				    	socket = socketConnector.connect( isSSL, ipAddress, port );
				    	
				    } catch (Exception e)
				    {
				    	System.out.println("Unable to connect to "+ipAddress+" port: "+port+" Reason: "+e.getMessage());
					    // The failure reason goes into the shared message array before the dialog
					    // shows it, and a failed automatic connect ends the launch instead of
					    // falling back to the dialog.
					    DialogText.unableToConnectMessages[2]=e.getMessage();
					    ErrorDialog.showError(frame,DialogText.unableToConnectMessages,0,false);
					    break;
				    }
					}

				} else {
	          // The startup dialog is the last route, and the loop ends after it whether or not a
	          // socket came back.
	          startupFrame = new StartupSettingsFrame(configTable,socketConnector);
	          socket = startupFrame.waitForSocket();
	          startupFrame.dispose();
	          break;
	        }
	      }
	    }
	  }
	  while (socket == null );

	  if (socket == null )
	  {
	    return null;
	  }
	  else
	  {
		  // The socket travels to EmulatorFrame inside the settings table under CONNECTION.
		  configTable.put("CONNECTION", socket);
	    return new EmulatorFrame(configTable,remote, url);
	  }
	}

  /**
   * Reads key=value lines, one per line, into configTable under the matching name from configKeys.
   * For example, "width = 800" is stored as WIDTH mapped to 800.
   */
  public void readConfig(BufferedReader configStream, Hashtable configTable){
    String line, key, value;
    int pos, keyIndex;
    int lineCount = 0;

    try
    {
      while ( (line=configStream.readLine()) != null )
      {
        lineCount++;

        line = line.trim();
        pos = line.indexOf('=');

        // Rejects lines with no '=', with '=' first (an empty key) or with '=' last (an empty
        // value); blank lines also land here and are only logged.
        if ( pos < 1 || pos+1 == line.length() )
        {
          System.out.println("Error in line "+lineCount+" of config file: <<"+line+">>.");
          continue;
        }

        key = line.substring(0, pos).trim();
        // Upper-casing makes keys case-insensitive, since configKeys are all upper case.
        key = key.toUpperCase();
        value = line.substring(pos+1).trim();

        for (keyIndex = 0; keyIndex < configKeys.length; keyIndex++)
        {
          if ( configKeys[keyIndex].equals(key) ) break;
        }

        if ( keyIndex == configKeys.length )
        {
          System.out.println("Unknown parameter in line "+lineCount+" of config file: "+key+" = "+value );
          continue;
        }

        // An existing value is kept, so settings from the source and the first occurrence of a
        // repeated key win.
        if ( configTable.get( configKeys[keyIndex] ) == null )
          configTable.put( configKeys[keyIndex], value );
      }
    }
    catch (IOException e)
    {
      // A read error ends parsing, and values stored before it stay in the table.
      System.out.println("Error reading from config file: "+e+"\nLine number: "+lineCount);
    }

  }

}
