/*
 * Paints the display handler's 8-bit framebuffer through its IndexColorModel and forwards mouse
 * presses, releases and moves to the handler. The BufferedImage wraps the framebuffer array
 * through DataBufferByte without copying it, so pixels the handler writes show up on the next
 * repaint. The image is rebuilt only when the array or the colour model object changes, or after
 * updateFromEmulator.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;

/**
 * Shows the display handler's framebuffer (8-bit palette indices) and forwards the mouse to it.
 */
public class ScreenPanel extends Canvas implements MouseListener, MouseMotionListener
{
	public DisplayHandler emulator;
	public BufferedImage image;
	public byte[] imageData;
	public IndexColorModel imageColors;

	public ScreenPanel()
	{
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void setEmulator(DisplayHandler emulator)
	{
		this.emulator = emulator;
	}

	// a new palette: the image is made again with the new colour model
	public void updateFromEmulator()
	{
		image = null;
		repaint();
	}

	public void paint(Graphics g)
	{
		byte[] data = emulator == null ? null : emulator.getFramebuffer();
		IndexColorModel colors = emulator == null ? null : emulator.getColorModel();
		if (data == null || colors == null) {
			// Until a handler with a framebuffer and a palette is set, the panel is only filled
			// with its background colour.
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		// The arrays and colour model are compared by reference, so new contents in the same array
		// do not cause a rebuild.
		if (image == null || data != imageData || colors != imageColors) {
			int width = emulator.getWidth();
			// Scanline stride width and pixel stride 1 place pixel (x, y) at data[y * width + x].
			// With width 640, pixel (10, 2) is byte 1290.
			image = new BufferedImage(colors, Raster.createInterleavedRaster(new DataBufferByte(data, data.length),
					width, emulator.getHeight(), width, 1, new int[] {0}, null), false, null);
			imageData = data;
			imageColors = colors;
		}
		g.drawImage(image, 0, 0, null);
	}

	// button 1 = left, 2 = right, 3 = middle
	public int button(MouseEvent evt)
	{
		// The AWT right button (BUTTON3) maps to 2, the middle button to 3, and every other value,
		// including NOBUTTON, to 1.
		if (evt.getButton() == MouseEvent.BUTTON3)
			return 2;
		if (evt.getButton() == MouseEvent.BUTTON2)
			return 3;
		return 1;
	}

	public void mousePressed(MouseEvent evt)
	{
		// A click gives the panel keyboard focus, so key events reach the key listener.
		requestFocus();
		if (emulator != null)
			emulator.mouseButton(evt.getX(), evt.getY(), button(evt), false);
	}

	public void mouseReleased(MouseEvent evt)
	{
		if (emulator != null)
			emulator.mouseButton(evt.getX(), evt.getY(), button(evt), true);
	}

	public void mouseMoved(MouseEvent evt)
	{
		if (emulator != null)
			emulator.moveCursor(evt.getX(), evt.getY());
	}

	public void mouseDragged(MouseEvent evt)
	{
		// A drag is sent as a plain move, because the held button was already reported by
		// mousePressed.
		mouseMoved(evt);
	}

	public void mouseClicked(MouseEvent evt)
	{
	}

	public void mouseEntered(MouseEvent evt)
	{
	}

	public void mouseExited(MouseEvent evt)
	{
	}
}
