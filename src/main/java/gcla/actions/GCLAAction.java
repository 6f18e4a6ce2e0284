/*
 * Base for actions run through performAction, which calls the subclass body and logs any exception
 * it throws as severe instead of passing it on.
 */
package gcla.actions;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GCLAAction
{
    public void performAction()
    {
        try {
            performActionImpl();
        }
        catch (Exception ex) {
            Logger.getLogger(GCLAAction.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    protected abstract void performActionImpl() throws Exception;
}
