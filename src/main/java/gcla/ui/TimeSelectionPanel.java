/*
 * Two text fields show the start and end of the charts' visible time range as the display time
 * model writes them. Pressing Enter in either parses both and sets the range, and All selects
 * everything. The panel follows whichever range and display time models the context holds: attach
 * moves one shared listener, which redraws the fields on any change. With either model absent, the
 * fields and button are disabled and emptied. parse reads back all three forms the fields may
 * show, chosen by the display units.
 */
package gcla.ui;

import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.TimeRangeSelectionModel;
import gcla.util.Utilities;

import gclog.model.api.TimeRange;
import gclog.model.api.Timestamp;

import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.temporal.ChronoField;

/**
 * Shows the visible time range of the charts in the display time units, and sets it from what is
 * typed in its fields.
 */
public final class TimeSelectionPanel extends JPanel {
    /**
     * Weeks and days are optional, hours and minutes required, seconds may carry a fraction; "1w
     * 2d 03h 04m 05.006s" gives groups 1, 2, 03, 04 and 05.006.
     */
    private static final Pattern AUTO_FORMAT = Pattern.compile("(?:(\\d+)w )?(?:(\\d+)d )?(\\d+)h (\\d+)m (\\d+(?:\\.\\d+)?)s");

    private final JTextField from = new JTextField(16);
    private final JTextField to = new JTextField(16);
    private final JButton all = new JButton("All");
    private final Lookup.Result<TimeRangeSelectionModel.VisibleTimeRangeModel> rangeResult =
            GCLAContext.lookupResult(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
    private final Lookup.Result<DisplayTimeModel> dtmResult = GCLAContext.lookupResult(DisplayTimeModel.class);
    private final ChangeListener modelListener = new ChangeListener() {
        @Override public void stateChanged(ChangeEvent e) {
            showRange();
        }
    };
    private TimeRangeSelectionModel.VisibleTimeRangeModel rangeModel;
    private DisplayTimeModel dtm;

    //--------------------------------------------------------------------------

    public TimeSelectionPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        add(new JLabel("From:"));
        add(from);
        add(new JLabel("To:"));
        add(to);
        add(all);
        ActionListener enter = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                setRange();
            }
        };
        from.addActionListener(enter);
        to.addActionListener(enter);
        all.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // The button is disabled whenever rangeModel is null, so it is set here.
                rangeModel.selectAll();
            }
        });
        // A change in either lookup result re-attaches both models.
        LookupListener contextListener = new LookupListener() {
            @Override public void resultChanged(LookupEvent ev) {
                attach();
            }
        };
        rangeResult.addLookupListener(contextListener);
        dtmResult.addLookupListener(contextListener);
        attach();
    }

    //--------------------------------------------------------------------------

    /**
     * Follows the models of the log in the context.
     */
    private void attach() {
        // rangeModel is non-null only when both models were attached, so dtm is non-null here too.
        if (rangeModel != null) {
            rangeModel.removeChangeListener(modelListener);
            dtm.removeChangeListener(modelListener);
        }
        rangeModel = rangeResult.allInstances().isEmpty() ? null : rangeResult.allInstances().iterator().next();
        dtm = dtmResult.allInstances().isEmpty() ? null : dtmResult.allInstances().iterator().next();
        if (rangeModel == null || dtm == null) {
            // Clearing rangeModel makes it the single flag for being attached, used above and by
            // showRange.
            rangeModel = null;
        } else {
            rangeModel.addChangeListener(modelListener);
            dtm.addChangeListener(modelListener);
        }
        showRange();
    }

    //--------------------------------------------------------------------------

    private void showRange() {
        boolean enabled = rangeModel != null;
        from.setEnabled(enabled);
        to.setEnabled(enabled);
        all.setEnabled(enabled);
        if (enabled) {
            TimeRange range = rangeModel.getSelection();
            from.setText(dtm.convertToString(range.getStart(), DisplayTimeModel.TimeFormat.SIMPLE));
            to.setText(dtm.convertToString(range.getEnd(), DisplayTimeModel.TimeFormat.SIMPLE));
        } else {
            from.setText("");
            to.setText("");
        }
    }

    //--------------------------------------------------------------------------

    /**
     * A range that does not parse, or that ends before it starts, is not taken.
     */
    private void setRange() {
        try {
            Timestamp start = parse(from.getText());
            Timestamp end = parse(to.getText());
            // Strictly before: a range whose ends are equal is refused like a reversed one.
            if (start.compareTo(end) < 0) {
                rangeModel.setSelection(new TimeRange(start, end));
                return;
            }
        } catch (ParseException | DateTimeParseException ex) {
            // shown again below
        }
        // A refused entry beeps and the fields are rewritten from the model, discarding the typed
        // text.
        Toolkit.getDefaultToolkit().beep();
        showRange();
    }

    //--------------------------------------------------------------------------

    /**
     * Reads a time written as the display time model writes it: a number of units, the
     * "1w 2d 03h 04m 05.006s" form, or a date such as "Aug 28 10:00:01.000" in the display zone.
     */
    private Timestamp parse(String text) throws ParseException {
        text = text.trim();
        // A fixed unit means a plain number of that unit; NumberFormat.parse stops at the first
        // character it cannot use, so trailing text is ignored.
        TimeUnit unit = dtm.getUnits().toTimeUnit();
        if (unit != null) {
            return Timestamp.of(Utilities.getNumberFormat().parse(text).doubleValue(), unit);
        }
        if (dtm.getUnits() == DisplayTimeModel.Units.AUTO) {
            Matcher m = AUTO_FORMAT.matcher(text);
            if (!m.matches()) {
                throw new ParseException(text, 0);
            }
            // Worked: 1w 2d 03h is 168 + 48 + 3 = 219 hours, and with 04m 05.006s the time is 219
            // * 3600 + 240 + 5.006 = 788645.006 seconds.
            long hours = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 7 * 24)
                    + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 24) + Long.parseLong(m.group(3));
            return Timestamp.of(TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(Long.parseLong(m.group(4)))
                    + Double.parseDouble(m.group(5)), TimeUnit.SECONDS);
        }
        // The date is written without its year, which is taken from the JVM start.
        long startMs = GCLAContext.lookup(GCLog.class).getAbsoluteStartTimestamp().getInUnits(TimeUnit.MILLISECONDS);
        // Dates are absolute while the returned timestamp counts from the log's start, so its
        // start in milliseconds serves both for the year, taken in the display zone, and for the
        // offset below.
        int year = Instant.ofEpochMilli(startMs).atZone(dtm.getZoneId()).getYear();
        // English month names to read "Aug"; the pattern needs exactly three digits of
        // milliseconds.
        DateTimeFormatter format = new DateTimeFormatterBuilder().appendPattern("MMM dd HH:mm:ss.SSS")
                .parseDefaulting(ChronoField.YEAR, year).toFormatter(Locale.ENGLISH);
        long ms = LocalDateTime.parse(text, format).atZone(dtm.getZoneId()).toInstant().toEpochMilli();
        // Relative to the start: if it was 10:00:00.000 that day, "Aug 28 10:00:01.000" gives 1000
        // ms.
        return Timestamp.of(ms - startMs, TimeUnit.MILLISECONDS);
    }
}
