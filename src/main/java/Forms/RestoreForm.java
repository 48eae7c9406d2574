/*
 * The constructor lists the backup folder of the chosen type, newest first, in a table whose first
 * column is a tick box. Restore gathers the ticked paths and starts a worker: the Notes type
 * imports each DXL file itself, while the other two hand the list to a Synchronizer that reports
 * back through the IMainFormListener callbacks. The callbacks arrive off the Swing thread and
 * reach the widgets only through invokeLater, while the volatile fields carry the cancel and error
 * state across threads. Whether Restore is enabled serves as the idle-or-running state, both for
 * editing ticks and for Cancel.
 */
package Forms;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.GeneralUtils;
import Utils.LotusHelper;

import interfaces.IMainFormListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * Lists the backups of one kind that the sync writes before it deletes something, and restores the
 * ticked ones: Notes documents (Backup/Lotus/*.dxl) back into the mail database, Gmail messages
 * (Backup/Google/*.eml) back to the Inbox, contacts (Backup/Contacts/*.xml) back to Google. The
 * backup files stay. Modal; closes when the restore has finished or on Cancel.
 */
public final class RestoreForm extends JDialog implements IMainFormListener {

    /**
     * Picks the backup folder, file extension, title and restore path; Cont is the contacts
     * restore.
     */
    public enum RestoreType {Lotus, Google, Cont}

    static Logger logger = Logger.getLogger("mainlogger");

    private final Settings settings;
    private final RestoreType type;
    private final File[] files;
    /**
     * Column 0 is reported as Boolean, so JTable draws it as a check box.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"", "File", "Date"}, 0) {
        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Ticks can change only while Restore is enabled, so the selection freezes once a run
            // starts.
            return column == 0 && restoreButton.isEnabled();
        }
    };
    private final JButton restoreButton = new JButton("Restore");
    private final JButton cancelButton = new JButton("Cancel");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * These fields are set and read from the worker thread, the Synchronizer callbacks and the
     * Swing thread, hence volatile.
     */
    private volatile Synchronizer synchronizer = null;
    private volatile boolean cancelled = false;
    private volatile String errorMessage = null;
    /**
     * These counters are touched only on the Swing thread: total in onRestore, and done inside
     * countDone's invokeLater.
     */
    private int total = 0;
    private int done = 0;

    public RestoreForm(Settings settings, RestoreType type) {
        this.settings = settings;
        this.type = type;
        setModal(true);
        setIconImages(AppSupport.loadAppIcons());
        setTitle(type == RestoreType.Lotus ? "Restore IBM Notes Emails" : type == RestoreType.Google ? "Restore Google Emails" : "Restore Contacts");

        final String extension = type == RestoreType.Lotus ? ".dxl" : type == RestoreType.Google ? ".eml" : ".xml";
        // The extension is matched case-insensitively; listFiles gives null when the folder is
        // missing or unreadable, which becomes an empty list and the "No backups found." label.
        File[] found = new File(Settings.getBackupDir(type == RestoreType.Lotus ? "Lotus" : type == RestoreType.Google ? "Google" : "Contacts"))
                .listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(extension));
        files = found == null ? new File[0] : found;
        // newest first
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (File f : files) {
            // Rows are added after sorting and the table has no sorter, so row i always stands for
            // files[i].
            model.addRow(new Object[] {Boolean.FALSE, f.getName(), df.format(new Date(f.lastModified()))});
        }

        JTable table = new JTable(model);
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.getColumnModel().getColumn(1).setPreferredWidth(360);
        table.getColumnModel().getColumn(2).setPreferredWidth(120);
        JButton allButton = new JButton("Select All");
        allButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < model.getRowCount(); i++) model.setValueAt(Boolean.TRUE, i, 0);
            }
        });
        restoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onRestore();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        // Closing the window goes through onCancel, so a running restore is cancelled rather than
        // abandoned.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(allButton);
        buttons.add(restoreButton);
        buttons.add(cancelButton);
        JPanel bottom = new JPanel(new BorderLayout(5, 5));
        bottom.add(statusLabel, BorderLayout.NORTH);
        bottom.add(progressBar, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.SOUTH);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JLabel(files.length == 0 ? "No backups found." : "Select the backups to restore:"), BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new java.awt.Dimension(520, 250));
        content.add(scroll, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);
        // The Enter key starts Restore.
        getRootPane().setDefaultButton(restoreButton);
        // sized here, so that the caller's setLocationRelativeTo centres it
        pack();
    }

    private void onRestore() {
        ArrayList<String> selected = new ArrayList<String>();
        for (int i = 0; i < model.getRowCount(); i++) {
            // Only rows whose tick is exactly Boolean.TRUE are taken.
            if (Boolean.TRUE.equals(model.getValueAt(i, 0))) selected.add(files[i].getPath());
        }
        // With nothing ticked, nothing starts and Restore stays enabled.
        if (selected.isEmpty()) {
            statusLabel.setText("Nothing selected.");
            return;
        }
        // Disabling Restore locks the ticks and switches Cancel from closing the form to
        // cancelling the run.
        restoreButton.setEnabled(false);
        total = selected.size();
        statusLabel.setText("Restoring " + total + " item(s)...");
        try {
            restore(selected);
        } catch (Exception ex) {
            // A failure while starting is logged and shown, and Restore is enabled again for
            // another try.
            logger.error(GeneralUtils.getErrorMessage(ex), ex);
            statusLabel.setText(GeneralUtils.getErrorMessage(ex));
            restoreButton.setEnabled(true);
        }
    }

    /**
     * Starts the restore of the given files in a thread of its own; the end of the run comes back
     * through onThreadFinished.
     */
    final Thread restore(final ArrayList<String> selected) throws Exception {
        Thread thread;
        if (type == RestoreType.Lotus) {
            thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        for (String file : selected) {
                            // Cancel is checked between files, so a file already being imported is
                            // finished first.
                            if (cancelled) break;
                            LotusHelper.importDxlFile(file, settings);
                            onAddedToNotes();
                        }
                    } finally {
                        LotusHelper.closeSession(false);
                        onThreadFinished();
                    }
                }
            }, "ASM DXL Restoring");
        } else {
            // Google picks the message restore and Cont the contacts restore.
            synchronizer = new Synchronizer(type == RestoreType.Google ? Synchronizer.SyncType.RestoringToGoogle
                    : Synchronizer.SyncType.ContRestoringToGoogle, Synchronizer.SyncInitiator.ManualRestore);
            synchronizer.addListener(this);
            // The contacts restore reads the list as soon as it starts, so it is set first.
            synchronizer.setFilesToRestore(selected);
            thread = new Thread(synchronizer);
        }
        // The contacts restore reports no progress of its own.
        progressBar.setIndeterminate(type == RestoreType.Cont);
        thread.start();
        return thread;
    }

    private void onCancel() {
        // When idle, already cancelled or showing an error, the modal dialog just hides, which
        // returns control to the code that showed it.
        if (restoreButton.isEnabled() || cancelled) {
            setVisible(false);
            return;
        }
        // A running restore stops first; onThreadFinished then closes the form.
        cancelled = true;
        cancelButton.setEnabled(false);
        statusLabel.setText("Cancelling...");
        // The Notes restore has no Synchronizer and stops through the cancelled flag in its loop.
        if (synchronizer != null) synchronizer.cancel();
    }

    private void countDone() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                done++;
                // Percent of files done, by integer division: 2 of 3 gives 66; a total of 0 shows
                // 0, and min keeps the value at most 100.
                progressBar.setValue(total == 0 ? 0 : Math.min(100, done * 100 / total));
                statusLabel.setText("Restored " + done + " of " + total + ".");
            }
        });
    }

    public void onPercentChanged(final int percent) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The Synchronizer's own percent overwrites the count-based value on the same bar.
                progressBar.setValue(percent);
            }
        });
    }

    public SyncStatus adjustStatus(SyncStatus status) {
        return status;
    }

    public void onSyncFinished(SyncStatus status) {
    }

    public void onThreadFinished() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // An error keeps the form open to show it; Cancel then closes it.
                if (errorMessage == null || cancelled) {
                    setVisible(false);
                } else {
                    // Otherwise the message stays, Cancel becomes Close, and cancelled is set so
                    // that the next Cancel takes onCancel's hiding branch.
                    progressBar.setIndeterminate(false);
                    statusLabel.setText(errorMessage);
                    cancelButton.setText("Close");
                    cancelButton.setEnabled(true);
                    cancelled = true;
                }
            }
        });
    }

    /**
     * Google message adds and updates, contact adds and Notes adds each count one restored item;
     * the other events are ignored.
     */
    public void onAddedToGoogle() {
        countDone();
    }

    public void onUpdatedInGoogle() {
        countDone();
    }

    public void onRemovedFromGoogle() {
    }

    public void onReadFlagUpdatedInNotes() {
    }

    public void onDeletedFromNotes() {
    }

    public void onContactAddedToGoogle() {
        countDone();
    }

    public void onContactUpdatedInGoogle() {
    }

    public void onContactRemovedFromGoogle() {
    }

    public void onAddedToNotes() {
        countDone();
    }

    public void onUpdatedInNotes() {
    }

    public void onRemovedFromNotes() {
    }

    public void onSyncStarted() {
    }

    public void onMessage(String msg) {
        // Any message is kept as the error shown at the end, and a later message replaces an
        // earlier one.
        errorMessage = msg;
    }

    public void onSyncCompleted() {
    }

    public void onWarning(String msg) {
        // Warnings are only logged, never shown.
        logger.warn(msg);
    }
}
