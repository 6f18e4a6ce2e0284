package gcla.actions;

import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.ui.MainFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.openide.util.Lookup;

/**
 * Shows the text of the GC log at the selected element's line.
 */
public final class ViewGCLogAction extends SelectionAction
{
    private static final ViewGCLogAction action = new ViewGCLogAction();

    private static LogViewer viewer;

    private ViewGCLogAction()
    {
        super("View GC Log", new ImageIcon(ViewGCLogAction.class.getResource("/gcla/resources/view-log.png")));
        putValue(SHORT_DESCRIPTION, "View the GC Log at the Selected Item (Shift+Enter)");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK));
    }

    public static ViewGCLogAction getAction()
    {
        return action;
    }

    /**
     * @param lookup the main window's lookup
     */
    public static JButton getToolbarPresenter(Lookup lookup)
    {
        return ItemSelectionActions.getToolbarPresenter(action);
    }

    @Override
    public boolean isEnabled()
    {
        return GCLAElementSelectionModel.getInstance().getSelectedElement() != null;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        GCLAElement selection = GCLAElementSelectionModel.getInstance().getSelectedElement();
        if (selection != null) {
            showLog(selection.getLogLineNumber(), null);
        }
    }

    /**
     * Shows the log of the context in the log window, with the line selected and the text, when
     * given, marked in the lines.
     */
    static void showLog(int lineNumber, String text)
    {
        GCLog gcLog = GCLAContext.lookup(GCLog.class);
        if (viewer == null || viewer.gcLog != gcLog) {
            if (viewer != null) {
                viewer.dispose();
            }
            viewer = new LogViewer(gcLog);
        }
        viewer.show(lineNumber, text);
    }

    /**
     * Escapes text for HTML.
     */
    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A window listing the lines of a log. Lines are read from the log as they are shown, so a log
     * of any size opens at once.
     */
    private static final class LogViewer extends JDialog
    {
        private final GCLog gcLog;
        private final JList<String> list;
        private String text;

        private LogViewer(final GCLog gcLog)
        {
            super(MainFrame.get(), "GC Log: " + gcLog.getName());
            this.gcLog = gcLog;
            list = new JList<>(new AbstractListModel<String>()
            {
                @Override
                public int getSize()
                {
                    return gcLog.getLineCount();
                }

                @Override
                public String getElementAt(int index)
                {
                    return gcLog.getLine(index + 1).toString();
                }
            });
            list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, list.getFont().getSize()));
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            int longest = 0;
            for (int i = 1; i <= gcLog.getLineCount(); i++) {
                longest = Math.max(longest, gcLog.getLine(i).length());
            }
            // Fixed cell sizes keep the list from measuring every line.
            list.setFixedCellHeight(list.getFontMetrics(list.getFont()).getHeight());
            list.setFixedCellWidth(list.getFontMetrics(list.getFont()).charWidth('m') * (longest + 12));
            list.setCellRenderer(new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    return super.getListCellRendererComponent(list, format(index + 1, (String) value), index, isSelected, cellHasFocus);
                }
            });
            add(new JScrollPane(list));
            setSize(new Dimension(900, 500));
            setLocationRelativeTo(MainFrame.get());
        }

        /**
         * E.g. "    12: 1.000: [GCD ...]", with the searched text in bold.
         */
        private String format(int lineNumber, String line)
        {
            String number = String.format("%6d: ", lineNumber);
            int idx = text == null ? -1 : line.toLowerCase().indexOf(text.toLowerCase());
            if (idx < 0) {
                return number + line;
            }
            return "<html><pre style='margin:0'>" + number + escape(line.substring(0, idx)) + "<b style='background:#ffe080'>"
                    + escape(line.substring(idx, idx + text.length())) + "</b>" + escape(line.substring(idx + text.length())) + "</pre></html>";
        }

        private void show(int lineNumber, String text)
        {
            this.text = text;
            int index = Math.max(0, Math.min(lineNumber, gcLog.getLineCount()) - 1);
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(index);
            list.repaint();
            setVisible(true);
        }
    }
}
