package Forms;

import java.awt.Window;

/**
 * The child-window hand-over shared by the main form, the wizard and the settings dialog's helpers
 * (through Forms.dialogs.BaseWindow).
 */
public final class Dialogs {

	private Dialogs() {
	}

	/**
	 * A window that keeps track of the one window opened over it; null forgets it.
	 */
	public interface DialogOwner {
		void setChildWindow(Window childWindow);
	}
}
