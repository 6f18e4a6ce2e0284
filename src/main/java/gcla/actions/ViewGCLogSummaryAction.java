package gcla.actions;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.GCLogSummary;
import gcla.ui.MainFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.openide.util.Lookup;

/**
 * Shows the summary of the open log.
 */
public final class ViewGCLogSummaryAction extends LookupAction<GCLog>
{
    private ViewGCLogSummaryAction()
    {
        super("GC Log Summary", new ImageIcon(ViewGCLogSummaryAction.class.getResource("/gcla/resources/summary.png")),
                GCLAContext.getLookup(), GCLog.class);
        putValue(SHORT_DESCRIPTION, "GC Log Summary");
    }

    /**
     * @param lookup the main window's lookup
     */
    public static JButton getToolbarPresenter(Lookup lookup)
    {
        return ItemSelectionActions.getToolbarPresenter(new ViewGCLogSummaryAction());
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        final StringBuilder sb = new StringBuilder("<html><table>");
        GCLogSummary.process(getInstance(), new GCLogSummary.Callback()
        {
            @Override
            public void add(String attribute, Object value)
            {
                if (value == null) {
                    sb.append("<tr><td colspan='2'><b>").append(ViewGCLogAction.escape(attribute)).append("</b></td></tr>");
                } else {
                    sb.append("<tr><td valign='top'>").append(ViewGCLogAction.escape(attribute)).append("</td><td>").append(ViewGCLogAction.escape(value.toString())).append("</td></tr>");
                }
            }
        }, GCLAContext.lookup(DisplayTimeModel.class));
        sb.append("</table></html>");
        JEditorPane pane = new JEditorPane("text/html", sb.toString());
        pane.setEditable(false);
        pane.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(pane);
        scrollPane.setPreferredSize(new Dimension(700, 450));
        JOptionPane.showMessageDialog(MainFrame.get(), scrollPane, "GC Log Summary", JOptionPane.PLAIN_MESSAGE);
    }
}
