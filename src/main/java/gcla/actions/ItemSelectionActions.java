package gcla.actions;

import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.spi.SelectionController;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Moves the selection to the previous or the next item, as the selected element's controller
 * knows them: the neighbouring point of a chart series, mark of a category or row of a table.
 */
public final class ItemSelectionActions
{
    private static final GCLAElementSelectionModel selectionModel = GCLAElementSelectionModel.getInstance();

    public static final Action PREVIOUS = new MoveAction("Previous", KeyEvent.VK_LEFT, "previous", false);
    public static final Action NEXT = new MoveAction("Next", KeyEvent.VK_RIGHT, "next", true);

    private ItemSelectionActions()
    {
    }

    /**
     * A toolbar button for the action, showing its icon without its name. The other toolbar
     * actions use it too.
     */
    public static JButton getToolbarPresenter(Action action)
    {
        JButton button = new JButton(action);
        button.setHideActionText(true);
        button.putClientProperty("autoscale", Boolean.TRUE);
        return button;
    }

    /**
     * Binds each action to its key stroke under its name.
     */
    public static void registerActions(ActionMap actionMap, InputMap inputMap)
    {
        for (Action action : new Action[]{PREVIOUS, NEXT}) {
            actionMap.put(action.getValue(Action.NAME), action);
            inputMap.put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action.getValue(Action.NAME));
        }
    }

    private static final class MoveAction extends SelectionAction
    {
        private final boolean forward;

        private MoveAction(String name, int key, String icon, boolean forward)
        {
            super(name, new ImageIcon(ItemSelectionActions.class.getResource("/gcla/resources/" + icon + ".png")));
            this.forward = forward;
            // Alt: the split panes, the tree and the table take the plain arrow keys.
            KeyStroke keyStroke = KeyStroke.getKeyStroke(key, InputEvent.ALT_DOWN_MASK);
            putValue(ACCELERATOR_KEY, keyStroke);
            putValue(SHORT_DESCRIPTION, name + " Item (Alt+" + KeyEvent.getKeyText(key) + ")");
        }

        private GCLAElement getTarget()
        {
            GCLAElement selection = selectionModel.getSelectedElement();
            SelectionController controller = selection == null ? null : selection.getLookup().lookup(SelectionController.class);
            if (controller == null) {
                return null;
            }
            return forward ? controller.getNext(selection) : controller.getPrevious(selection);
        }

        @Override
        public boolean isEnabled()
        {
            return getTarget() != null;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            GCLAElement target = getTarget();
            if (target != null) {
                selectionModel.setSelectedElement(target);
            }
        }
    }
}
