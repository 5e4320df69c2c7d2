/*
 * Runs one remote desktop session for a screen panel and frame. configure reads connection options
 * from a Hashtable, sizes the window, connects through RdpClient on a socket passed in the table
 * and starts a BitmapOrderRenderer thread for the session. setSession must be called first, since
 * configure uses the frame at once, and configure connects only when setPanel has also run. Mouse
 * and key input is queued on the renderer under its lock and sent once ten entries wait; the
 * screen getters read the renderer's static buffer, size and color model.
 */
package hob.hltc;

import java.awt.Insets;
import java.awt.image.IndexColorModel;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

import unnamed.BitmapOrderRenderer;
import unnamed.CryptoEngine;
import unnamed.DisplayHandler;
import unnamed.EmulatorFrame;
import unnamed.RdpClient;
import unnamed.ScreenPanel;

public class JHLTCrdpds implements DisplayHandler {
public boolean appletMode;
public Socket socket;
public String statusSuffix = " - please wait while connecting";
public ScreenPanel panel;
public URL codeBase;
public EmulatorFrame frame;

/**
 * Static, so it is shared by every instance; configure only sets it to false.
 */
public static boolean connecting;
public boolean connected = false;

/**
 * Kept only after readParameters succeeds.
 */
public Hashtable params;

public String serverAddress;
public int port = 3389;
public String userId = "";
public String password = "";
public String domain = "";
public String altShell = "";
public String workDir = "";

public int traceLevel = 0;
public boolean doTrace = false;

/**
 * Parameter keys by index, filled by the constructor and looked up in configure and
 * readParameters.
 */
public String[] paramNames = new String[17];

public int width = 800;
public int height = 600;
public int colorDepth = 256;

public BitmapOrderRenderer rdpThread;
/**
 * Set in configure when user id, password and domain are all non-empty.
 */
public boolean hasCredentials = false;

/**
 * Last position passed to moveCursor, after clamping.
 */
public int cursorX, cursorY;

public JHLTCrdpds() {
  paramNames[0] = "IPADDRESS";
  paramNames[1] = "IPPORT";
  paramNames[2] = "USERID";
  paramNames[3] = "PASSWORD";
  paramNames[4] = "WIDTH";
  paramNames[5] = "HEIGHT";
  paramNames[6] = "COLORS";

  paramNames[7] = "AUTOCON";
  paramNames[8] = "DOMAIN";
  paramNames[9] = "TRACELEVEL";
  paramNames[10] = "DOTRACE";
  paramNames[11] = "ALTSHELL";
  paramNames[12] = "WORKINGDIR";

  paramNames[13] = "LOADBALANCE";
  paramNames[14] = "BROADCAST";
  paramNames[15] = "KEYBOARD";
  paramNames[16] = "SSL";

}

   public void setCodeBase(boolean appletMode, URL codeBase) {
     this.appletMode = appletMode;
     this.codeBase = codeBase;

   }

   /**
    * Also hands this handler to the panel through setEmulator.
    */
   public void setPanel(ScreenPanel panel) {
     this.panel = panel;
     this.panel.setEmulator(this);

   }

   public void setSession(EmulatorFrame frame) {
     this.frame = frame;
   }

   /**
    * Returns true only when the session is up and its thread has started. Any existing session is
    * disconnected first. Returns false when frame or panel is missing, when no CONNECTION socket
    * is given, or when RdpClient.connect fails.
    */
   public boolean configure(Hashtable params) {
     this.frame.setTitle(this.frame.getTitle() + this.statusSuffix);
     // Only german, us and french, in any case, change RdpClient.keyLayout; other values leave it
     // as it was.
     String layout = (String)params.get(this.paramNames[15]);
     if (layout != null && !layout.equals("")) {
       if (layout.equalsIgnoreCase("german"))
         RdpClient.keyLayout = 1031;
       if (layout.equalsIgnoreCase("us"))
         RdpClient.keyLayout = 1033;
       if (layout.equalsIgnoreCase("french"))
         RdpClient.keyLayout = 1036;
     }
     String tmp;
   // A missing trace level gives 0, and a value that is not a number gives 1.
   if((tmp = (String)params.get(this.paramNames[9])) != null) {
     try {
       this.traceLevel = Integer.parseInt(tmp);
     }
     catch (NumberFormatException e) {
       this.traceLevel = 1;
     }
   } else
     this.traceLevel = 0;
   // DOTRACE changes doTrace only for YES or NO in any case; other values keep the previous
   // setting.
   if((tmp = (String)params.get(this.paramNames[10])) != null && tmp.equalsIgnoreCase("NO"))
     this.doTrace = false;
   if (tmp != null && tmp.equalsIgnoreCase("YES"))
     this.doTrace = true;

   this.frame.repaint();
   JHLTCrdpds.connecting = false;

   if (this.traceLevel > 1) {
       System.out.println("Connect requested, tracelevel = " + this.traceLevel);
   }

   if (this.connected) {
           this.disconnect();
   }
     this.connected = false;

   if (this.frame != null && this.panel != null) {
     // readParameters fails only without a CONNECTION socket, and then nothing more happens here.
     if (this.readParameters(params)) {
       this.params = params;

       try {
           this.panel.update(this.panel.getGraphics());
           this.frame.update(this.frame.getGraphics());
       } catch (Exception e) {
           System.out.println(e + "appeared while repainting");
       }

       if (this.frame == null)
           System.out.println("frame is null");

       if ( !(this.userId.equals("") || this.password.equals("") || this.domain.equals("")) )
        this.hasCredentials = true;
         // check validity
         if (this.width < 300 || this.width > 1600)
           this.width = 800;
         // Height outside 200 to 1200 falls back to 600, as width outside 300 to 1600 falls back
         // to 800.
         if (this.height < 200 || this.height > 1200)
           this.height = 600;
         // Width is rounded up to a multiple of four, e.g. 1022 becomes (1025 / 4) * 4 = 1024;
         // 1600 is already a multiple, so the result stays in range.
         if (this.width % 4 > 0)
           this.width = ((this.width + 3) / 4) * 4;
       // The checked size is written back into the caller's table.
       params.put("WIDTH", Integer.toString(this.width));
       params.put("HEIGHT", Integer.toString(this.height));
       this.frame.resizeScreen(this.width, this.height);
         // The window gets the screen size plus the frame insets and 4 more pixels each way.
         Insets ins = this.frame.getInsets();
         this.frame.setWindowSize(this.width + ins.left + ins.right + 4,
                       this.height + ins.top + ins.bottom + 4);

         // If the connect fails, connected stays false and no renderer is started.
         if (!RdpClient.connect(this.frame, this.panel, this.width, this.height, this.socket,
                       this.userId, this.domain, this.password, this.altShell, this.workDir,
                       this.hasCredentials, this.traceLevel, this.doTrace))
             return false;
         if (traceLevel > 5) System.out.println("startRdp finished");
         this.connected = true;
     }
   } else if (this.traceLevel > 1) {
     System.out.println("Either Frame or Panel not set: Frame: " + this.frame + " , Panel: " + this.panel);
   }
   if (!this.connected)   // no connection in the parameters, or no panel
     return false;

   // The title shows the host name of the connected socket.
   this.frame.setTitle(EmulatorFrame.title + " - " +
                       this.socket.getInetAddress().getHostName());

   if (traceLevel > 5) System.out.println("now starting Thread sdh...");
   // start the thread that serves the session
   this.rdpThread = new BitmapOrderRenderer(
             CryptoEngine.decryptKey, this.panel, this.frame, this.traceLevel,
                            RdpClient.traceEnabled,
                            RdpClient.bufferedIn, RdpClient.bufferedOut,
                            false);

   // The renderer is built from static state that RdpClient.connect set up, so it comes after a
   // successful connect.
   rdpThread.start();
     return this.connected;
   }

   /**
    * Returns true in every case; when connected it sends a goodbye, stops the renderer through its
    * running flag and RdpClient.disconnect, and drops the reference so the input methods send
    * nothing.
    */
   public boolean disconnect() {
     if (!this.connected)
       return true;
     if (this.traceLevel > 1)
       System.out.println("Disconnect");
     if (this.rdpThread != null) {
         this.rdpThread.sendGoodbye ();
       this.rdpThread.running = false;
         RdpClient.disconnect (this.rdpThread);
       this.rdpThread = null;
       }
     return true;
   }

   /**
    * Ignored until a renderer runs. Negative coordinates are clamped to 0, then the move is
    * queued.
    */
   public void moveCursor(int x, int y) {
     if (this.rdpThread == null)
       return;                                       //--- MOUSE CLICK/MOVE
     if (x < 0)
       x = 0;
     if (y < 0)
       y = 0;
     synchronized (this.rdpThread) { // the receive thread sends and clears the queue too
     this.rdpThread.cursorX = x;
     this.rdpThread.cursorY = y;
     this.cursorX = x;
     this.cursorY = y;
     this.rdpThread.addMouseMoveEvent(x, y);
     // At ten queued entries the whole batch is sent and the count reset to start a new one.
     if (this.rdpThread.entryCount == 10) {
       this.rdpThread.sendInputEvents(this.rdpThread.inputEvents, this.rdpThread.entryCount);
       this.rdpThread.entryCount = 0;
     }
     }
   }

   /**
    * Only the low seven bits of type are kept and 0 becomes 1, e.g. 128 masks to 0 and is sent as
    * 1. Coordinates are not clamped here.
    */
   public void mouseButton(int x, int y, int type, boolean released) {
     if (this.rdpThread == null)
       return;                                       //--- MOUSE CLICK
     type &= 127;
     if (type == 0)
       type = 1;
     synchronized (this.rdpThread) { // the receive thread sends and clears the queue too
     this.rdpThread.cursorX = x;
     this.rdpThread.cursorY = y;
     this.rdpThread.addMouseButtonEvent(x, y, type, released);
     if (this.rdpThread.entryCount == 10) {
       this.rdpThread.sendInputEvents(this.rdpThread.inputEvents, this.rdpThread.entryCount);
       this.rdpThread.entryCount = 0;
     }
     }
   }

   /**
    * released false queues a key press and true a key release, with the same ten-entry batching as
    * the mouse methods.
    */
   public void setKeyMapping(int key, boolean released) {
     if (this.rdpThread == null)
       return;                                       //--- KEY PRESS/RELEASE
     synchronized (this.rdpThread) { // the receive thread sends and clears the queue too
     this.rdpThread.addKeyEvent(key, released);
     if (this.rdpThread.entryCount == 10) {
       this.rdpThread.sendInputEvents(this.rdpThread.inputEvents, this.rdpThread.entryCount);
       this.rdpThread.entryCount = 0;
     }
     }
   }


   /**
    * Copies each parameter that is present into its field and keeps the earlier value otherwise.
    * Returns false only when no Socket is stored under CONNECTION; range checks are left to
    * configure.
    */
   private boolean readParameters(Hashtable params) {
     String tmp;
   if((this.socket = (Socket)params.get("CONNECTION")) == null)
     return false;

   this.serverAddress = (String)params.get(this.paramNames[0]);

   if((tmp = (String)params.get(this.paramNames[8])) != null)
     this.domain = tmp;

   // A port that is not a number falls back to 3389.
   if((tmp = (String)params.get(this.paramNames[1])) != null) {
     try {
       this.port = Integer.parseInt(tmp);
     }
     catch (NumberFormatException e) {
       this.port = 3389;
     }
   }

   if ((tmp = (String)params.get(this.paramNames[2])) != null) {
     this.userId = tmp;
   }
   if ((tmp = (String)params.get(this.paramNames[3])) != null) {
     this.password = tmp;
   }

   if ((tmp = (String)params.get(this.paramNames[11])) != null) {
     this.altShell = tmp;
   }
   if ((tmp = (String)params.get(this.paramNames[12])) != null) {
     this.workDir = tmp;
   }

   // Sizes that are not numbers take the defaults; configure still clamps parsed ones.
   if((tmp = (String)params.get(this.paramNames[4])) != null) {
     try {
       this.width = Integer.parseInt(tmp);
     }
     catch (NumberFormatException e) {
       this.width = 800;
     }
   }
   if((tmp = (String)params.get(this.paramNames[5])) != null) {
     try {
       this.height = Integer.parseInt(tmp);
     }
     catch (NumberFormatException e) {
       this.height = 600;
     }
   }

       // A missing address is replaced by a fixed placeholder text.
       if (this.serverAddress == null)
       this.serverAddress = "unknown IP";
     return true;
   }

   /**
    * These getters read static renderer fields, so they return whatever the renderer last stored.
    */
   public byte[] getFramebuffer() {
     return BitmapOrderRenderer.screenBuffer;
   }

   public int getHeight() {
     return BitmapOrderRenderer.desktopHeight;
   }

   /**
    * Reports the renderer's stride as the width.
    */
   public int getWidth() {
     return BitmapOrderRenderer.screenStride;
   }

   public IndexColorModel getColorModel() {
     return BitmapOrderRenderer.colorModel;
   }


}
