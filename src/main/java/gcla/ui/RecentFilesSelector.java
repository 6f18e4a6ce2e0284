/*
 * Keeps the Recent Files submenu in step with RecentOpenFilesModel. update runs at construction
 * and on each model change; it replaces all items with one per stored path, in the model's order,
 * and disables the menu when the list is empty.
 */
package gcla.ui;

import gcla.actions.OpenFile;
import gcla.model.RecentOpenFilesModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * File menu entry listing the recently opened files; choosing one opens it.
 */
public final class RecentFilesSelector extends JMenu {

    //--------------------------------------------------------------------------

    public RecentFilesSelector() {
        super("Recent Files");
        RecentOpenFilesModel.getModel().addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                update();
            }
        });
        update();
    }

    //--------------------------------------------------------------------------

    private void update() {
        // Removes the previous items first, so paths are not listed twice.
        removeAll();
        for (final String file : RecentOpenFilesModel.getModel().getFiles()) {
            JMenuItem item = new JMenuItem(file);
            item.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    // The stored path becomes a file URI for the OpenFile action; whether the file
                    // still exists is not checked here.
                    OpenFile.getAction(new File(file).toURI()).performAction();
                }
            });
            add(item);
        }
        // An empty list leaves an empty menu, which is disabled.
        setEnabled(getItemCount() > 0);
    }
}
