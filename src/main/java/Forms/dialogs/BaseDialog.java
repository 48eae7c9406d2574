package Forms.dialogs;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Common base of the main form and the settings dialog.
 */
public abstract class BaseDialog extends JDialog {
    /**
     * Set by the main form once the start has finished.
     */
    protected boolean formReady;

    protected BaseDialog(Window owner, String title) {
        super(owner, title);
    }
}
