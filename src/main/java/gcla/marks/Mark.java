/*
 * Mark is a categorized pointer to one GC log record: it holds the record's timestamp and line
 * number, a fixed category and a changeable label. Marks round-trip through a colon-separated text
 * form that MarksModel writes to and reads from disk. Each mark also supplies the HTML shown in
 * the info panel.
 */
package gcla.marks;

import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.spi.InfoPanelContentProvider;

import gclog.model.api.Timestamp;

import java.util.concurrent.TimeUnit;

/**
 * The mark represents a particular line (record) in the GC log, which has been marked in some way (categorized).
 *
 */
public final class Mark extends GCLAElement {
    
    /**
     * Category that MarksModel persists to disk; marks in other categories are only kept in
     * memory.
     */
    public static final String USER_CATEGORY = "user";

    private final String category;
    private String label;

    public Mark(final Timestamp ts, final int line_no, final String category, final String label) {
        super(ts, line_no);
        this.category = category;
        this.label = label;

        // Every mark gets its own info-panel provider instance, so the panel text reflects this
        // mark's current label.
        ic.add(MarksSelectionController.getInstance());
        ic.add(new InfoPanelContentProviderImpl());
    }

    public String getLabel() {
        return label;
    }

    public String getCategory() {
        return category;
    }

    /**
     * A null label is rejected even when it would equal nothing stored. An equal label is a no-op
     * with no notification. Otherwise the change goes through the static
     * MarksModel.fireModelChange, which also schedules a save of user marks.
     */
    public void setLabel(final String label, final boolean notifyListeners) {
        if (label == null)
            throw new NullPointerException();
        if (!label.equals(this.label)) {
            this.label = label;
            if (notifyListeners)
                MarksModel.fireModelChange();
        }
    }

    public boolean isSelected() {
        return this.equals(GCLAElementSelectionModel.getInstance().getSelectedElement());
    }

    public boolean isUserMark() {
        return Mark.USER_CATEGORY.equals(category);
    }

    /**
     * Produces "millis:line:category:label", for example "1500:42:user:GC spike".
     */
    String toExternalString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getTimestamp().getInUnits(TimeUnit.MILLISECONDS)).append(':');
        sb.append(getLogLineNumber()).append(':');
        sb.append(category).append(':');
        sb.append(label);
        return sb.toString();
    }

    static Mark fromExternalString(final String str) throws IllegalArgumentException {
        // The limit of 4 keeps any colons in the label, so "1500:42:user:a:b" parses to label
        // "a:b". Colons are tolerated only in the label.
        final String[] parts = str.split(":", 4);
        if (parts.length != 4)
            throw new IllegalArgumentException("Cannot Parse Mark '" + str + "'");
        try {
            final Timestamp ts = Timestamp.of(Long.parseLong(parts[0]), TimeUnit.MILLISECONDS);
            final int lineNumber = Integer.parseInt(parts[1]);
            final String category = parts[2];
            final String label = parts[3];
            return new Mark(ts, lineNumber, category, label);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Cannot Parse Mark '" + str + "' - " + ex.getMessage());
        }
    }

    private class InfoPanelContentProviderImpl implements InfoPanelContentProvider {

        @Override
        public InfoPanelContentProvider.InfoPanelContent getInfoPanelContent() {
            return new InfoPanelContentProvider.InfoPanelContent() {
                @Override
                public String getAsHtml() {
                    // User marks show the bold label above the log line in gray; other categories
                    // show only the log line.
                    if (isUserMark())
                        return "<b>Mark: " + label + "</b><br><font color='gray'>" + getRecordLogLine() + "</font>";
                    else
                        return getRecordLogLine();
                }

                @Override
                public String getTooltipAtChar(final String plain, final int idx) {
                    return null;
                }
            };
        }

    }
}
