package Forms.dialogs;

import Syncronization.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name of a new Gmail folder and the folder it goes under: the top level or one of
 * the stored folders ("name|path" entries of Settings.getImapFolders). Modal; confirmed tells
 * whether OK was pressed.
 */
public class CreateFolderDialog extends JDialog {

	public boolean confirmed = false;
	private JTextField nameField = new JTextField(20);
	private JComboBox parentCombo = new JComboBox();
	private String[] parentPaths;
	private String separator;

	public CreateFolderDialog(Window owner, Settings settings, String separator) {
		super(owner, "Create folder", ModalityType.APPLICATION_MODAL);
		this.separator = separator;
		String[] folders = settings.getImapFolders();
		parentPaths = new String[folders.length + 1];
		parentPaths[0] = "";
		parentCombo.addItem("(top level)");
		for (int i = 0; i < folders.length; i++) {
			int split = folders[i].indexOf("|");
			parentCombo.addItem(folders[i].substring(0, split));
			parentPaths[i + 1] = folders[i].substring(split + 1);
		}

		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.add(new JLabel("Folder name:"));
		fields.add(nameField);
		fields.add(new JLabel("Parent folder:"));
		fields.add(parentCombo);
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		getRootPane().setDefaultButton(okButton);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// sized here, so that the caller's setLocationRelativeTo centres it
		pack();
	}

	/**
	 * The name is one level: the parent is chosen in the list, so the folder separator is refused.
	 */
	private void onOK() {
		String name = getFolderName();
		if (name.length() <= 0 || name.contains(separator)) {
			JOptionPane.showMessageDialog(this, "Enter a folder name without \"" + separator + "\".", "Warning",
					JOptionPane.WARNING_MESSAGE, null);
			nameField.requestFocus();
			return;
		}
		confirmed = true;
		dispose();
	}

	public String getFolderName() {
		return nameField.getText().trim();
	}

	/**
	 * The full path of the chosen parent; "" for the top level.
	 */
	public String getParentFolder() {
		return parentPaths[parentCombo.getSelectedIndex()];
	}
}
