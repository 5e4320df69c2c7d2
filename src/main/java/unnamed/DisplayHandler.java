/*
 * Declares what a remote display session offers: a byte framebuffer with an indexed colour model
 * and its size, setup from a settings table, disconnect, and forwarding of cursor moves, mouse
 * buttons and key scan codes.
 */
package unnamed;

import java.awt.image.IndexColorModel;
import java.net.URL;
import java.util.Hashtable;

public interface DisplayHandler
{
	public byte[] getFramebuffer();
	public IndexColorModel getColorModel();
	public int getWidth();
	public int getHeight();
	public void setPanel(ScreenPanel p);
	public void setSession(EmulatorFrame f);
	public boolean configure(Hashtable settings);
	public boolean disconnect();
	public void moveCursor(int x, int y);
	public void mouseButton(int x, int y, int button, boolean released);
	/**
	 * Takes a raw scan code and whether the key was released, matching the press and release
	 * pairing of mouseButton.
	 */
	public void setKeyMapping(int scanCode, boolean released);
	public void setCodeBase(boolean remote, URL codeBase);
}
