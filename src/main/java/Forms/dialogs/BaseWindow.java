package Forms.dialogs;

import Forms.Dialogs;

import java.awt.Window;

/**
 * Hands the windows that static dialog helpers open on to the owner shown at the time (the setup
 * wizard while it runs), which then tracks them as its child window.
 */
public final class BaseWindow {

	private static Dialogs.DialogOwner owner = null;

	private BaseWindow() {
	}

	/**
	 * Null when no owner is shown.
	 */
	public static void setOwner(Dialogs.DialogOwner dialogOwner) {
		owner = dialogOwner;
	}

	public static void setChildWindow(Window childWindow) {
		Dialogs.DialogOwner current = owner;
		if (current != null) {
			current.setChildWindow(childWindow);
		}
	}
}
