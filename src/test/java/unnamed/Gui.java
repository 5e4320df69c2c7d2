package unnamed;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.ItemSelectable;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: finds windows and presses their buttons the way a user's click reaches them. */
public class Gui
{
	public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** The first showing window of that type (waits up to 20 s). */
	public static <T extends Window> T waitFor(Class<T> type) throws InterruptedException
	{
		T found = waitFor(type, Collections.<Window>emptyList());
		Thread.sleep(300); // a modal dialog starts its event loop after it shows
		return found;
	}

	/** A showing window of that type that is not among those given (waits up to 20 s). */
	public static <T extends Window> T waitFor(Class<T> type, List<Window> before) throws InterruptedException
	{
		Object[] found = new Object[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && !before.contains(w)) {
					found[0] = w;
					return true;
				}
			return false;
		}, 20000);
		return type.cast(found[0]);
	}

	public static boolean showing(Class<? extends Window> type)
	{
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return true;
		return false;
	}

	/** Dispatches the button's action on the event thread, without waiting for it. */
	public static void press(Button button)
	{
		EventQueue.invokeLater(() -> button.dispatchEvent(
				new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
	}

	/** Presses the button with that label in the container. */
	public static void press(Container container, String label)
	{
		press((Button) find(container, label));
	}

	public static Component find(Container container, String label)
	{
		for (Component c : container.getComponents()) {
			if (c instanceof Button && label.equals(((Button) c).getLabel()))
				return c;
			if (c instanceof Container) {
				Component inner = find((Container) c, label);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	/** Sends the item event a user's selection sends. */
	public static void select(Component source, Object item)
	{
		EventQueue.invokeLater(() -> source.dispatchEvent(
				new ItemEvent((ItemSelectable) source, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED)));
	}
}
