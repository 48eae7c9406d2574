/*
 * Builds a popup for one text component, with Copy and Select All acting on that component.
 */
package Utils.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Copy and Select All menu of a text pane.
 */
public class ContextMenu extends JPopupMenu {

    public ContextMenu(final JTextComponent text) {
        JMenuItem copy = new JMenuItem("Copy");
        // This is evaluated once, at construction, so Copy is enabled only if a selection exists
        // when the menu is built. Build the menu anew for each showing.
        copy.setEnabled(text.getSelectionStart() != text.getSelectionEnd());
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                text.copy();
            }
        });
        add(copy);
        JMenuItem selectAll = new JMenuItem("Select All");
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                text.selectAll();
            }
        });
        add(selectAll);
    }
}
