/*
 * Turns the given folder names into check boxes kept in boxes, which the OK handler later walks to
 * rebuild the selection. Cancel and the window close only dispose the dialog, so settings change
 * only through OK.
 */
package Forms.dialogs;

import Syncronization.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The IBM Notes folders to sync, one check box each, ticked from settings.syncFolders. OK writes
 * the ticked folders back to settings.syncFolders, which the settings dialog stores on its own OK.
 * Modal, as it opens from the modal settings dialog.
 */
public class FolderSelectionDialog extends JDialog {

	private ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();

	public FolderSelectionDialog(ArrayList<String> notesFolders, final Settings settings) {
		// A null JDialog owner makes Swing use its hidden shared owner frame, and the modal flag
		// still blocks input to other windows until this dialog closes.
		super((JDialog) null, "Select Folders", true);
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		list.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		for (String folder : notesFolders) {
			// A null syncFolders leaves every box unticked instead of failing.
			JCheckBox box = new JCheckBox(folder, settings.syncFolders != null && settings.syncFolders.contains(folder));
			boxes.add(box);
			list.add(box);
		}

		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ArrayList<String> selected = new ArrayList<String>();
				for (JCheckBox box : boxes) {
					if (box.isSelected()) {
						selected.add(box.getText());
					}
				}
				// The list is replaced, not merged: stored names that are not among notesFolders
				// are dropped, the order follows notesFolders, and with nothing ticked the result
				// is an empty list rather than null.
				settings.syncFolders = selected;
				dispose();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		getRootPane().setDefaultButton(okButton);
		getContentPane().add(new JLabel(" Folders to synchronize:"), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
}
