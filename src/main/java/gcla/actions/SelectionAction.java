package gcla.actions;

import gcla.model.GCLAElementSelectionModel;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An action whose enabled state follows the element selection.
 */
abstract class SelectionAction extends AbstractAction
{
    SelectionAction(String name, Icon icon)
    {
        super(name, icon);
        // Disabled as with no selection, so that the first selection fires the change. Each
        // selection change re-evaluates the overridden isEnabled and pushes the result through
        // setEnabled. That fires the property change that bound buttons and menu items listen to.
        setEnabled(false);
        GCLAElementSelectionModel.getInstance().addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                setEnabled(isEnabled());
            }
        });
    }
}
