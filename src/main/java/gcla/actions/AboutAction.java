/*
 * Shows the About dialog from one shared action. It builds a text of a fixed build line followed
 * by one version line per plugin found in the context lookup, then passes it with the logo icon
 * and an online help link to a message helper. A plugin whose version call throws is logged as a
 * warning and skipped, so one failing plugin does not stop the dialog.
 */
package gcla.actions;

import gcla.model.GCLAContext;
import gcla.plugin.spi.GCLAPlugin;
import gcla.util.Utilities;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public final class AboutAction extends AbstractAction
{
    private static final AboutAction INSTANCE = new AboutAction();

    private final static String onlineHelpURL = "https://docs.vendor.example/zing/UsingZing_GCLogAnalyser_Overview.htm";

    private final static String openOnlineHelp = "Open Online Help";

    private AboutAction()
    {
        super("About");
    }

    public static JComponent getMenuPresenter()
    {
        // Each call makes a new menu item, but every item shares the one action instance.
        return new JMenuItem(INSTANCE);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ImageIcon icon = new ImageIcon(getClass().getResource("/gcla/resources/azlogo.48x48.png"));
        StringBuilder sb = new StringBuilder("GCLogAnalyzer2 development version from 08/28/20 (zvm-dev-3228)");
        for (GCLAPlugin plugin : GCLAContext.getLookup().lookupAll(GCLAPlugin.class)) {
            try {
                String version = plugin.getVersion();
                sb.append('\n').append(version);
            } catch (Exception ex) {
                Logger.getLogger(AboutAction.class.getName()).warning(ex.getMessage());
            }
        }
        Utilities.showMessageWithURL("About", sb.toString(),
                openOnlineHelp, onlineHelpURL, JOptionPane.OK_OPTION, icon);
    }

}
