package gcla.actions;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * An action that is enabled while a lookup holds an instance of a type, and works on it.
 */
abstract class LookupAction<T> extends AbstractAction
{
    private final Lookup.Result<T> result;

    LookupAction(String name, Icon icon, Lookup lookup, Class<T> type)
    {
        super(name, icon);
        result = lookup.lookupResult(type);
        result.addLookupListener(new LookupListener()
        {
            @Override
            public void resultChanged(LookupEvent ev)
            {
                setEnabled(!result.allInstances().isEmpty());
            }
        });
        setEnabled(!result.allInstances().isEmpty());
    }

    /**
     * The instance the action works on; call only while the action is enabled.
     */
    protected T getInstance()
    {
        return result.allInstances().iterator().next();
    }
}
