package gcla.actions;

import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.ui.MainFrame;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;


/**
 * Finds text in the lines of the open log, ignoring case, and shows the line found in the log
 * window. Find starts after the selected element's line; Find Next and Find Previous go on from
 * the line found last, wrapping around the log.
 */
public final class SearchTextActions
{
    private static String text;
    private static int lastLine;

    public static final Action FIND = new SearchAction("Find...", KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            String input = (String) JOptionPane.showInputDialog(MainFrame.get(), "Find in the GC log:", "Find",
                    JOptionPane.QUESTION_MESSAGE, null, null, text);
            if (input != null && !input.isEmpty()) {
                text = input;
                GCLAElement selection = GCLAElementSelectionModel.getInstance().getSelectedElement();
                lastLine = selection == null ? 0 : selection.getLogLineNumber();
                find(1);
            }
        }
    };

    public static final Action FIND_NEXT = new FindAgainAction("Find Next", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), 1);

    public static final Action FIND_PREV = new FindAgainAction("Find Previous", KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK), -1);

    private SearchTextActions()
    {
    }

    public static JMenuItem getMenuPresenter(Action action)
    {
        return new JMenuItem(action);
    }

    /**
     * Looks at each line once, from the one after the last found in the direction given.
     */
    private static void find(int direction)
    {
        GCLog gcLog = GCLAContext.lookup(GCLog.class);
        int count = gcLog.getLineCount();
        String lowerCase = text.toLowerCase();
        for (int i = 1; i <= count; i++) {
            int line = Math.floorMod(lastLine - 1 + i * direction, count) + 1;
            if (gcLog.getLine(line).toString().toLowerCase().contains(lowerCase)) {
                lastLine = line;
                ViewGCLogAction.showLog(line, text);
                return;
            }
        }
        JOptionPane.showMessageDialog(MainFrame.get(), "'" + text + "' is not in the GC log", "Find", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Enabled while a log is open.
     */
    private abstract static class SearchAction extends LookupAction<GCLog>
    {
        private SearchAction(String name, KeyStroke keyStroke)
        {
            super(name, null, GCLAContext.getLookup(), GCLog.class);
            putValue(ACCELERATOR_KEY, keyStroke);
        }
    }

    /**
     * Goes on from the line found last in its direction, or asks for the text as Find does when
     * nothing was searched yet.
     */
    private static final class FindAgainAction extends SearchAction
    {
        private final int direction;

        private FindAgainAction(String name, KeyStroke keyStroke, int direction)
        {
            super(name, keyStroke);
            this.direction = direction;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (text == null) {
                FIND.actionPerformed(e);
            } else {
                find(direction);
            }
        }
    }
}
