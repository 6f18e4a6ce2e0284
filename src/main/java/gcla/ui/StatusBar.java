/*
 * Shows a one-line description of the selected element in a label, rewritten whenever the
 * selection or the display time model changes. One change listener serves both sources and always
 * reads the current selection afresh. A lookup listener moves that listener from the previous
 * display time model to whichever one the context now holds. The constructor runs it once so the
 * model already present is followed from the start.
 */
package gcla.ui;

import gcla.marks.Mark;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.util.jfreechart.JFreeChartRecordElement;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Describes the selected element at the bottom of the window.
 */
public final class StatusBar extends JPanel {
    /**
     * A single space, also what describe returns for no selection, keeps the label one text line
     * tall when nothing is described.
     */
    private final JLabel label = new JLabel(" ");
    private final Lookup.Result<DisplayTimeModel> dtmResult = GCLAContext.lookupResult(DisplayTimeModel.class);
    private final ChangeListener listener = new ChangeListener() {
        @Override public void stateChanged(ChangeEvent e) {
            label.setText(describe(GCLAElementSelectionModel.getInstance().getSelectedElement()));
        }
    };
    private DisplayTimeModel dtm;

    //--------------------------------------------------------------------------

    public StatusBar() {
        super(new BorderLayout());
        label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        add(label, BorderLayout.CENTER);
        GCLAElementSelectionModel.getInstance().addChangeListener(listener);
        // The text follows the time units and zone of the log in the context too.
        LookupListener contextListener = new LookupListener() {
            @Override public void resultChanged(LookupEvent ev) {
                if (dtm != null) {
                    dtm.removeChangeListener(listener);
                }
                // Takes the first model in the result; an empty result leaves dtm null, so the
                // status bar then hears only the selection model.
                dtm = dtmResult.allInstances().isEmpty() ? null : dtmResult.allInstances().iterator().next();
                if (dtm != null) {
                    dtm.addChangeListener(listener);
                }
            }
        };
        dtmResult.addLookupListener(contextListener);
        // Attaches to the model already in the context; the event argument is not read.
        contextListener.resultChanged(null);
    }

    //--------------------------------------------------------------------------

    /**
     * E.g. "New GC Peak: [2020-08-28T10:00:01-07:00[...]; 1,024.000 MB] (line 12)".
     */
    private String describe(GCLAElement element) {
        if (element == null) {
            return " ";
        }
        String text;
        // Chart records describe themselves; any other element is shown by its timestamp, prefixed
        // with the label for marks, and every description ends with the log line.
        if (element instanceof JFreeChartRecordElement) {
            text = ((JFreeChartRecordElement) element).getAsText();
        } else {
            text = dtm.convertToString(element.getTimestamp(), DisplayTimeModel.TimeFormat.SIMPLE);
            if (element instanceof Mark) {
                text = "Mark '" + ((Mark) element).getLabel() + "' at " + text;
            }
        }
        return text + " (line " + element.getLogLineNumber() + ")";
    }
}
