/*
 * Extends the AWT key listener with one call that applies keyboard layout and modifier options to
 * a display handler.
 */
package unnamed;

import java.awt.event.KeyListener;

public interface KeyCommandListener extends KeyListener
{

	public void handleKeyCommand(boolean shiftLayout, boolean stickyModifiers, boolean extendedMapping, DisplayHandler target);
}
