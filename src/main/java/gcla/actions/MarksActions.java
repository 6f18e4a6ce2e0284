/*
 * Holds the two mark actions, add and delete, and the menu, toolbar button and key bindings that
 * present them. Both actions take their enabled state from the shared selection model and a global
 * switch: add needs a selected element that is not a mark, and delete needs a selected user mark.
 * The toolbar button listens to the selection and swaps itself between the two actions, or shows a
 * disabled default when nothing is selected. Marks live in a model fetched from the context on
 * each use, so both actions stay disabled while no such model is present.
 */
package gcla.actions;

import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.ui.MainFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Marks related actions and user interface
 */
public final class MarksActions
{
    /**
     * Static fields initialize in textual order, so the selection model must come before the
     * toolbar button, whose setup registers a listener on it and runs that listener once.
     */
    private static final GCLAElementSelectionModel selectionModel = GCLAElementSelectionModel.getInstance();
    private static final JButton toolbarPresenter = initToolbarPresenter();
    /**
     * Global switch read by both isEnabled methods and set through enable.
     */
    private static boolean enabled = true;

    private MarksActions()
    {
    }

    private static MarksModel getModel()
    {
        // Looked up on each call rather than cached, so a model installed in the context later is
        // picked up.
        return GCLAContext.lookup(MarksModel.class);
    }

    // These actions cannot be performed until there is a selection in the UI.

    private static final MarkAction CREATE = new MarkAction("Add Mark", KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK), "mark-create")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            MarksModel model = getModel();
            GCLAElement selection = selectionModel.getSelectedElement();
            // A cancelled dialog returns null and an empty entry gives an empty string; in both
            // cases no mark is made.
            String label = JOptionPane.showInputDialog(MainFrame.get(), "Enter Mark Label");
            if (label != null && !label.isEmpty()) {
                // The new mark takes the selected element's timestamp and log line number and the
                // user category, then becomes the selection itself, which switches the toolbar
                // button to delete.
                Mark mark = new Mark(selection.getTimestamp(), selection.getLogLineNumber(), Mark.USER_CATEGORY, label);
                model.addMark(mark);
                selectionModel.setSelectedElement(mark);
            }
        }

        @Override
        public boolean isEnabled()
        {
            if (MarksActions.enabled && getModel() != null) {
                GCLAElement selection = selectionModel.getSelectedElement();
                // A selected mark cannot be marked again, so it disables this action.
                return selection != null && !(selection instanceof Mark);
            }
            return false;

        }
    };

    private static final MarkAction DELETE = new MarkAction("Delete Mark", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "mark-delete")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            MarksModel model = getModel();
            // The cast relies on isEnabled, which allows this action only while a user mark is
            // selected.
            Mark mark = (Mark)selectionModel.getSelectedElement();
            model.removeMark(mark);
            // The removed mark must not stay selected, and clearing the selection also resets the
            // toolbar button to its disabled default.
            selectionModel.clearSelection();
        }

        @Override
        public boolean isEnabled()
        {
            if (MarksActions.enabled && getModel() != null) {
                GCLAElement selectedElement = selectionModel.getSelectedElement();
                if (!(selectedElement instanceof Mark)) {
                    return false;
                }
                Mark mark = (Mark)selectedElement;
                return mark.isUserMark();
            }
            return false;
        }
    };

    /**
     * Creates a new mark close to currently selected element.
     */
    public static void createMarkFromSelection()
    {
        // Goes through the enabled check, so the call does nothing without a model, with the
        // switch off, or without a suitable selection.
        if (CREATE.isEnabled()) {
            CREATE.actionPerformed(null);
        }
    }

    public static JMenu getMenuPresenter()
    {
        JMenu menu = new JMenu("Marks");

        JMenuItem create = new JMenuItem();
        // Text and accelerator are set after the action because the action carries no name or key
        // in its values, and setAction would otherwise leave the item blank.
        create.setAction(CREATE);
        create.setText(CREATE.descr);
        create.setAccelerator(CREATE.keyStroke);
        menu.add(create);

        JMenuItem delete = new JMenuItem();
        delete.setAction(DELETE);
        delete.setText(DELETE.descr);
        delete.setAccelerator(DELETE.keyStroke);
        menu.add(delete);

        return menu;
    }

    public static void enable(boolean _enabled)
    {
        enabled = _enabled;

        // The button's enabled flag is recomputed from its current action, which now sees the new
        // switch value; with no action the button is disabled.
        Action action = toolbarPresenter.getAction();
        toolbarPresenter.setEnabled(action != null && action.isEnabled());
    }

    public static void registerActions(ActionMap actionMap, InputMap inputMap)
    {
        // The action names serve as keys in both maps, linking each key stroke to its action.
        actionMap.put(CREATE.name, CREATE);
        actionMap.put(DELETE.name, DELETE);

        inputMap.put(getKeystroke(CREATE), CREATE.name);
        inputMap.put(getKeystroke(DELETE), DELETE.name);
    }

    private static JButton initToolbarPresenter()
    {
        final JButton button = new JButton();
        final ImageIcon icon = new ImageIcon(MarksActions.class.getResource("/gcla/resources/markline.png"));
        button.setPreferredSize(new Dimension(52, 44));
        button.putClientProperty("autoscale", Boolean.TRUE);

        ChangeListener listener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                GCLAElement selection = selectionModel.getSelectedElement();
                if (selection instanceof Mark) {
                    // A selected mark always offers delete; if it is not a user mark, the action's
                    // own check reports it disabled.
                    setAction(button, DELETE);
                }
                else if (selection != null) {
                    setAction(button, CREATE);
                }
                else {
                    button.setAction(null);
                    button.setIcon(icon);
                    button.setToolTipText("Manage Marklines");
                    button.setEnabled(false);
                }
            }

            private void setAction(JButton button, MarkAction action)
            {
                button.setAction(action);
                button.setIcon(action.icon);

                // The tooltip appends the key, such as Shift+M for add or Delete for delete; an
                // empty modifier text drops the plus sign.
                String m = KeyEvent.getKeyModifiersText(action.keyStroke.getModifiers());
                String ks = (m.isEmpty() ? "" : m + "+") + KeyEvent.getKeyText(action.keyStroke.getKeyCode());
                button.setToolTipText(action.descr + " (" + ks + ')');
            }
        };
        selectionModel.addChangeListener(listener);
        // Run once so the button starts in the state matching the current selection.
        listener.stateChanged(null);

        return button;
    }

    public static AbstractButton getToolbarPresenter()
    {
        return toolbarPresenter;
    }

    /**
     * Throws IllegalArgumentException for any action that is not a MarkAction, since only those
     * carry a key stroke.
     */
    private static KeyStroke getKeystroke(AbstractAction action ) throws IllegalArgumentException
    {
        if (!(action instanceof MarkAction)) {
            throw new IllegalArgumentException();
        }
        return ((MarkAction)action).keyStroke;
    }

    private static abstract class MarkAction extends SelectionAction
    {
        private final KeyStroke keyStroke;
        private final String name;
        private final String descr;
        private final Icon icon;

        public MarkAction(String descr, KeyStroke keyStroke, String name)
        {
            // The name and the icon are kept in the fields, not in the action's values.
            super(null, null);
            this.name = name;
            this.keyStroke = keyStroke;
            this.descr = descr;
            // The icon file is named after the action name, so mark-create loads mark-create.png
            // from the resources folder.
            this.icon = new ImageIcon(MarksActions.class.getResource("/gcla/resources/" + name + ".png"));
        }
    }
}
