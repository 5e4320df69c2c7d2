package unnamed;

import java.awt.event.KeyListener;

public interface KeyCommandListener extends KeyListener
{

	public void handleKeyCommand(boolean lCommand, boolean isAltDown, boolean isCtrlDown, DisplayHandler vncThread);
}
