/*
 * A modal dialog for browsing the application's log files. It lists the files of the Log folder,
 * newest first. Selecting one loads up to about a million characters into a text pane, and a
 * one-second Swing Timer then appends whatever is written to that file afterwards. logPaths runs
 * parallel to the list rows, selectedIndex prevents reloading the shown file, and only one timer
 * runs at a time; it is replaced on every load and stopped when the dialog closes. A context menu
 * on the list copies the folder path, opens the folder, or starts a support email naming the
 * selected file.
 */
package Forms;

import Syncronization.Settings;

import Utils.SyncException;
import Utils.gui.ContextMenu;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

/**
 * Log Viewer class
 */
public final class LogViewer extends JDialog {
    private static Logger logger = Logger.getLogger("mainlogger");
    private JPanel contentPanel;
    private JButton okButton;
    private JTextPane logTextPane;
    private JList logList;
    /**
     * Absolute paths kept in the same order as the list model, so a list index selects its file.
     */
    private ArrayList<String> logPaths;
    /**
     * Index of the log currently shown. It is -1 until the first successful load, and loadLog
     * compares against it to skip reloading the same entry.
     */
    private int selectedIndex;
    /**
     * Set by loadLogFiles; the copy, open-folder and mail actions all read it.
     */
    String logDirectory;
    /**
     * At most one tailing timer exists at a time. loadLog stops the old one before starting a new
     * one, and windowClosed stops the last one.
     */
    private volatile Timer reloadTimer;
    private PopupMenu contextMenu;
    private MenuItem copyPathItem;
    private MenuItem openFolderItem;
    private MenuItem sendItem;

    /**
     * Constructor
     *
     * @param mainSettings Settings
     */
    public LogViewer(Settings mainSettings) {
        // Must run first, because it creates every component and field that the following lines
        // use.
        $$$setupUI$$$();
        setContentPane(contentPanel);
        setModal(true);
        getRootPane().setDefaultButton(okButton);
        setIconImages(AppSupport.loadAppIcons());
        setTitle("Nimbus.Post Log Viewer");

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        // default close processor
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Closing the window goes through onOK, whose dispose fires the windowClosed listener
        // registered further down.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onOK();
            }
        });

        // call onOK() on ESCAPE
        contentPanel.registerKeyboardAction(new ActionListener() {
                                            public void actionPerformed(ActionEvent e) {
                                                onOK();
                                            }
                                        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );

        // Registered before loadLogFiles runs, so the preselection of row 0 already loads through
        // here. With selectedIndex at -1, loadLog(0, false) loads the file, and the later
        // loadLog(0, true) in loadLogFiles returns early.
        this.logList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                try {
                    // load once the selection has settled
                    if (!e.getValueIsAdjusting()) {
                        loadLog(logList.getSelectedIndex(), false);
                    }
                } catch (IOException ex) {
                    logger.error(Utils.GeneralUtils.getErrorMessage(ex), ex);
                    JOptionPane.showMessageDialog(null, "Error: "+Utils.GeneralUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // A failure while listing the folder is reported, and the dialog still opens with whatever
        // was loaded up to that point.
        try {
            loadLogFiles();
        } catch(Exception e) {
            logger.error(Utils.GeneralUtils.getErrorMessage(e), e);
            JOptionPane.showMessageDialog(this, "Error: " + Utils.GeneralUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // Gives the anonymous listeners below a named reference to the dialog.
        final LogViewer self = this;
        copyPathItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copies the folder path, not the path of the selected file.
                StringSelection stringSelection = new StringSelection(self.logDirectory);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
            }
        });
        openFolderItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().open(new File(self.logDirectory));
                } catch (Throwable t) {
                    logger.error(Utils.GeneralUtils.getErrorMessage(t), t);
                }
            }
        });
        sendItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The list shows bare file names, so the body joins this name onto
                    // logDirectory to name the full path.
                    String filePath = (String) self.logList.getSelectedValue();

                    StringBuilder environmentStringBuilder = new StringBuilder();
                    environmentStringBuilder.append("\nSystem Environment:");

                    final Properties properties = System.getProperties();

                    // Only these system properties are added, each on its own tab-indented "key:
                    // value" line.
                    for (final String key : new String[] {"java.runtime.version", "os.arch", "os.name", "os.version", "sun.arch.data.model", "java.library.path", "java.class.path"})
                        environmentStringBuilder.append("\n\t").append(key).append(": ").append(properties.getProperty(key));

                    final String environmentString = environmentStringBuilder.toString();

                    // Subject and body are URL-encoded so that spaces and line breaks survive
                    // inside the mailto URI. The log is not attached; the body only asks the user
                    // to attach the named file.
                    URI uri = new java.net.URI(
                            "mailto:support@nimbuspost.example"
                                    + "?subject=" + Utils.GeneralUtils.urlEncode("Nimbus.Post log.")
                                    + "&body=" + Utils.GeneralUtils.urlEncode("Please attach the following file here: \n"
                                    + Utils.GeneralUtils.joinPath(self.logDirectory, filePath) + "\n\n\n"
                                    + environmentString)
                    );
                    
                    // Hands the message to the desktop's default mail client. A platform without
                    // mail support throws, and the catch below reports it.
                    Desktop.getDesktop().mail(uri);
                } catch (Exception e2) {
                    logger.warn("Error: " + Utils.GeneralUtils.getErrorMessage(e2));
                    JOptionPane.showMessageDialog(self, Utils.GeneralUtils.getErrorMessage(e2), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        contextMenu.add(copyPathItem);
        contextMenu.add(openFolderItem);
        contextMenu.add(sendItem);
        logList.addMouseListener(new PopupListener());
        // An AWT PopupMenu has to be added to a component before it can be shown on it.
        logList.add(contextMenu);

        logTextPane.addMouseListener(new java.awt.event.MouseAdapter() {
            // The popup trigger comes with the press on some systems (X11, macOS), the release on others.
            @Override
            public void mousePressed(MouseEvent e) {
                mouseReleased(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // bring up context menu
                if (e.isPopupTrigger()) {
                    // A fresh menu is built for every trigger over the text pane.
                    ContextMenu contextMenu =
                            new ContextMenu(logTextPane);
                    contextMenu.show(logTextPane, e.getX(), e.getY());
                }
            }
        });

        // Runs after dispose, so the tailer stops instead of reading the file for a closed dialog.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (reloadTimer != null) {
                    reloadTimer.stop();
                    reloadTimer  = null;
                }
            }
        });
    }

    /**
     * A snapshot of one file taken when the folder is listed. The sort uses the modification time
     * as it was at that moment.
     */
    final class LogFile {
        String fileName;
        String filePath;
        long lastModified;

        public LogFile(File inputFile) {
            this.fileName = inputFile.getName();
            this.filePath = inputFile.getAbsolutePath();
            this.lastModified = inputFile.lastModified();
        }
    }

    private void loadLogFiles() throws SyncException, IOException {
        DefaultListModel model = new DefaultListModel();

        // The folder path is formed by plain string concatenation onto the data directory.
        this.logDirectory = Settings.getDataDir() + "Log";
        File f = new File(this.logDirectory);
        File[] matchingFiles = f.listFiles();

        ArrayList<LogFile> logFiles = new ArrayList<LogFile>();

        // Files are added in reverse listing order. Arrays.sort on objects is stable, so files
        // with equal timestamps keep this reversed order.
        for(int i = matchingFiles.length-1; i >= 0; i--) {
            logFiles.add(new LogFile(matchingFiles[i]));
        }
        LogFile[] sortedFiles = logFiles.toArray(new LogFile[logFiles.size()]);

        // newest first
        Arrays.sort(sortedFiles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                LogFile file1 = (LogFile) o1;
                LogFile file2 = (LogFile) o2;
                // Sorts in descending order: modification times 5, 9 and 7 come out as 9, 7, 5, so
                // row 0 is the most recently written log.
                if (file1.lastModified < file2.lastModified) {
                    return 1;
                } else if (file1.lastModified > file2.lastModified) {
                    return -1;
                }
                return 0;
            }
        });

        // The model and logPaths are filled in the same loop, which keeps their indices aligned.
        for (LogFile logFile : sortedFiles) {
            model.addElement(logFile.fileName);
            this.logPaths.add(logFile.filePath);
        }

        this.logList.setModel(model);

        // preselect first element and load
        if (this.logPaths.size() > 0) {
            // Setting the selection fires the list listener, which performs the actual first load.
            this.logList.setSelectedIndex(0);
            this.loadLog(0, true);
        }
    }


    final class PopupListener extends MouseAdapter {

        /**
         * Captures the enclosing dialog so the handler can reach its menu and list.
         */
        private LogViewer self = LogViewer.this;

        @Override
        public void mousePressed(MouseEvent e) {
            mouseReleased(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The popup is shown at the click position relative to the list.
            if (e.isPopupTrigger()) {
                self.contextMenu.show(self.logList, e.getX(), e.getY());
            }
        }
    }

    /**
     * Timer action that appends the bytes newly written to one file into the text pane. The only
     * state it keeps is the file length seen at the previous tick.
     */
    final class LogTailer implements ActionListener {
        private String filePath;
        /**
         * The length when tailing starts, so text loadLog already displayed is not appended twice,
         * while growth of an empty file is.
         */
        private long lastLength = 0;
        private  LogViewer self;

        public LogTailer(String filePath) {
            this.self = LogViewer.this;
            this.filePath = filePath;
            this.lastLength = new File(filePath).length();
        }

        /**
         * Appends whatever was written to the file since the previous tick.
         */
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            long currentLength = 0;
            try {
                File logFile = new File(this.filePath);

                currentLength = logFile.length();

                // Only growth is read. If the file shrank or is unchanged, nothing is appended,
                // and lastLength moves to the current length, so later growth is read from the new
                // end.
                if (lastLength < currentLength) {
                    FileInputStream fis = new FileInputStream(logFile);
                    try {
                        // With lastLength 1200 and currentLength 1500, this makes a 300-byte
                        // buffer that is filled from byte offset 1200 onward.
                        byte[] buffer = new byte[(int) (currentLength - lastLength)];
                        fis.skip(lastLength);
                        int read = 0;
                        if ((read = fis.read(buffer, 0, buffer.length)) > 0) {
                            // The whole buffer is decoded as UTF-8 and appended at the end of the
                            // document. The Swing Timer calls this on the event dispatch thread,
                            // the same thread the pane is used on.
                            String str = new String(buffer, Charset.forName("UTF-8"));
                            StyledDocument doc = self.logTextPane.getStyledDocument();
                            doc.insertString(doc.getLength(), str, null);
                        }
                    } finally {
                        fis.close();
                    }
                }

            } catch (Exception e) {
                logger.warn("Can't read log file: " + Utils.GeneralUtils.getErrorMessage(e));
            }
            // Runs even when reading failed, so the failed range is not retried on the next tick.
            lastLength = currentLength;
        }
    }

    private void loadLog(int index, boolean markEnd) throws IOException {
        // Reselecting the shown entry does nothing. Because selectedIndex starts at -1, the first
        // load of row 0 still goes ahead.
        if (index == this.selectedIndex) {
            return;
        }

        String filePath = "";
        int inserted = 0;
        BufferedReader br = null;

        try {
            // the newest log keeps the caret at the end
            if (index <= 0) {
                markEnd = true;
            }

            // The old tailer is stopped before the pane is cleared, so it cannot append text from
            // the previous file onto the new one.
            if (this.reloadTimer != null) {
                this.reloadTimer.stop();
                this.reloadTimer = null;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            this.logTextPane.setText("");
            // The pane stays read-only from here on, even though it is created editable.
            this.logTextPane.setEditable(false);

            // An index outside logPaths throws here. filePath then stays empty, and the finally
            // block starts no tailer.
            filePath = this.logPaths.get(index);

            StyledDocument doc = this.logTextPane.getStyledDocument();
            br = new BufferedReader(new FileReader(filePath));
            String line;
            StringBuilder sb = new StringBuilder();
            // readLine drops line terminators, so "\r\n" and "\n" both end up as a single "\n".
            while((line = br.readLine()) != null) {
                // keep the line breaks
                sb.append(line).append("\n");

                // inserted counts only characters already flushed, so the cap triggers on the
                // first line read after the flushed total passes 1,000,000. With flushes of just
                // over 50,000 characters, that is after about 20 flushes, so slightly more than a
                // million characters are shown.
                if (inserted > 1000000) {
                    sb.append("\n").append("--- THIS VIEWER CAN DISPLAY 1 MB ONLY ---").append("\n");
                    // might be a rather large log, abort loading it
                    break;
                }

                // every read up to 50k flush to UI
                if (sb.length() > 50000) {
                    // If the first chunk is 50,040 characters, it goes in at offset 0 and the next
                    // chunk at offset 50,040. At each flush, inserted equals the document length.
                    doc.insertString(inserted, sb.toString(), null);
                    inserted += sb.length();
                    sb = new StringBuilder();
                }
            }

            br.close();

            // flush remaining
            doc.insertString(inserted, sb.toString(), null);

            // Older logs open at the top. For the newest log, the caret stays where the inserts
            // left it.
            if(!markEnd) {
                this.logTextPane.setCaretPosition(0);
            }

            // Set only after a complete load, so after an error, selecting the same row again
            // tries again.
            this.selectedIndex = index;
        } catch (BadLocationException e) {
            logger.error(Utils.GeneralUtils.getErrorMessage(e) + ". Inserted: " + inserted, e);
            JOptionPane.showMessageDialog(this, "Error: " + Utils.GeneralUtils.getErrorMessage(e) + ". Inserted: " + inserted, "Error", JOptionPane.ERROR_MESSAGE);
        } catch(OutOfMemoryError e) {
            logger.error(Utils.GeneralUtils.getErrorMessage(e) + ". Inserted: " + inserted, e);
            JOptionPane.showMessageDialog(this, "Error: " + Utils.GeneralUtils.getErrorMessage(e) + ". Inserted: " + inserted, "Error", JOptionPane.ERROR_MESSAGE);
            // clean as cannot process
            this.logTextPane.setText("");
            this.logTextPane.repaint();
        } finally {
            // The reader is also closed when reading or inserting failed.
            if (br != null) {
                // Closing a BufferedReader that is already closed has no effect, so this is
                // harmless after the close in the normal path.
                br.close();
            }
            // fire up tailer
            setCursor(Cursor.getDefaultCursor());
            // The tailer starts whenever a path was looked up, even if reading it failed, and
            // checks the file every 1000 ms.
            if (filePath != null && filePath.length() > 0) {
                this.reloadTimer = new Timer(1000, new LogTailer(filePath));
                this.reloadTimer.start();
            }
        }
    }

    private void onOK() {
        // Only disposes the dialog. The timer is stopped by the windowClosed listener.
        dispose();
    }

    /**
     * Builds the dialog's components and initialises the fields.
     */
    private void $$$setupUI$$$() {
        // The content panel has two rows: row 0 holds a split pane with the file list on the left
        // and the text pane on the right, and row 1 holds a button bar in which a spacer sits
        // before the OK button.
        contentPanel = new JPanel();
        contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        contentPanel.setPreferredSize(new Dimension(700, 600));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(panel1, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        okButton = new JButton();
        okButton.setText("OK");
        panel2.add(okButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(panel3, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        final JSplitPane splitPane1 = new JSplitPane();
        panel3.add(splitPane1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, new Dimension(200, 200), null));
        final JScrollPane scrollPane1 = new JScrollPane();
        scrollPane1.setMinimumSize(new Dimension(150, 22));
        splitPane1.setLeftComponent(scrollPane1);
        logList = new JList();
        logList.setMinimumSize(new Dimension(150, 0));
        // A fixed cell width, not a fixed preferred size, so the list's height follows its rows and
        // the scroll pane scrolls them.
        logList.setFixedCellWidth(150);
        logList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane1.setViewportView(logList);
        final JScrollPane scrollPane2 = new JScrollPane();
        splitPane1.setRightComponent(scrollPane2);
        logTextPane = new JTextPane();
        // Created editable, but every loadLog call makes it read-only.
        logTextPane.setEditable(true);
        logTextPane.setMinimumSize(new Dimension(500, 25));
        logTextPane.setRequestFocusEnabled(true);
        logTextPane.setEnabled(true);
        logTextPane.setVerifyInputWhenFocusTarget(false);
        logTextPane.putClientProperty("charset", "");
        scrollPane2.setViewportView(logTextPane);
        // Fields are created here rather than at their declarations, so they exist before the
        // constructor's calls that follow setup.
        logPaths = new ArrayList<String>();
        // -1 means nothing is shown yet, so the first loadLog for row 0 is not skipped.
        selectedIndex = -1;
        reloadTimer = null;
        // The menu and its items are only created here. The constructor wires their actions and
        // adds the items to the menu.
        contextMenu = new PopupMenu("Context Menu");
        copyPathItem = new MenuItem("Copy Log Path");
        openFolderItem = new MenuItem("Open Log Folder");
        sendItem = new MenuItem("Send Selected File to Support");
    }
}
