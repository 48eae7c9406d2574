/*
 * Keeps the message and link target from the constructor. prepare then builds the HTML view, whose
 * clicked link calls openUrl, and the OK button. Callers must call prepare before showing the
 * dialog, since the constructor adds no content. A browser that fails to start falls back to an
 * information box with the address.
 */
package Forms.dialogs;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

/**
 * A modal message in HTML whose link opens url in the browser. Without a message it shows the help
 * for the OAuth settings (the "?" button of the settings dialog).
 */
public class LinkMessageDialog extends JDialog {

	private static Logger logger = Logger.getLogger("mainlogger");

	private static final String OAUTH_HELP_URL = "https://console.cloud.google.com/apis/credentials";
	private static final String OAUTH_HELP = "With \"Use default\" ticked, AweSync.Mail signs in to Google with its own OAuth client.<br>"
			+ "To sign in with a client of your own, create an OAuth client ID of the type \"Desktop app\" at<br>"
			+ "<a href=\"" + OAUTH_HELP_URL + "\">" + OAUTH_HELP_URL + "</a>,<br>"
			+ "then untick \"Use default\" and enter its Client ID and Client secret.";

	private String html;
	private String url;

	public LinkMessageDialog(Window owner, String html, String url) {
		super(owner, "AweSync.Mail", ModalityType.APPLICATION_MODAL);
		// html and url fall back separately, so a custom message passed with a null url still
		// links to the OAuth help address.
		this.html = html != null ? html : OAUTH_HELP;
		this.url = url != null ? url : OAUTH_HELP_URL;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Builds the content; called once before the dialog is shown.
	 */
	public void prepare() {
		JEditorPane text = new JEditorPane("text/html", "<html><body style=\"font-family: sans-serif\">"
				+ html.replace("\n", "<br>") + "</body></html>");
		text.setEditable(false);
		// No editing and the panel background make the pane read like a label rather than a text
		// field.
		text.setBackground(UIManager.getColor("Panel.background"));
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		text.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only ACTIVATED, a click, opens the browser; the ENTERED and EXITED hover events
				// are ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					openUrl();
				}
			}
		});
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		getRootPane().setDefaultButton(okButton);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * When no browser can be started, the address is shown for the user to open by hand.
	 */
	private void openUrl() {
		try {
			// URI syntax errors and an unsupported Desktop also land in the catch below, since it
			// takes any Exception.
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			logger.warn("Can't open " + url + ": " + e.getMessage());
			JOptionPane.showMessageDialog(this, "Please open " + url + " in your browser.", "AweSync.Mail",
					JOptionPane.INFORMATION_MESSAGE, null);
		}
	}
}
