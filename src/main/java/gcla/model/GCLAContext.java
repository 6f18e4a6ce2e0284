package gcla.model;

import gcla.marks.MarksModel;
import gcla.plugin.api.Plugins;
import gcla.ui.MainFrame;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The application's global lookup: the open log with its models, the registered services and
 * the plugins. Results taken from it fire when another log is opened.
 */
public final class GCLAContext {

    private static final ContextLookup lookup = new ContextLookup();

    static {
        lookup.set(Lookup.getDefault(), Plugins.getLookup());
    }

    private GCLAContext() {
    }

    /**
     * Replaces the open log. The context holds the given lookup, which must hold the GCLog, with
     * the log's MarksModel and, for the user interface, its VisibleTimeRangeModel and the main
     * window's lookup, which holds what the window shows. The selection is cleared and the
     * previous log is destroyed.
     *
     * @param logLookup the GCLog and its DisplayTimeModel
     * @param ui whether the context serves the user interface
     */
    public static synchronized void init(Lookup logLookup, boolean ui) {
        GCLog old = lookup(GCLog.class);
        GCLog gcLog = logLookup.lookup(GCLog.class);
        List<Object> models = new ArrayList<>();
        models.add(MarksModel.create(gcLog));
        Lookup window = Lookup.EMPTY;
        if (ui) {
            models.add(new TimeRangeSelectionModel.VisibleTimeRangeModel(gcLog));
            window = MainFrame.get().getLookup();
        }
        GCLAElementSelectionModel.getInstance().clearSelection();
        lookup.set(logLookup, Lookups.fixed(models.toArray()), window, Lookup.getDefault(), Plugins.getLookup());
        if (old != null && old != gcLog)
            old.destroy();
    }

    public static Lookup getLookup() {
        return lookup;
    }

    public static <T> T lookup(Class<T> clazz) {
        return lookup.lookup(clazz);
    }

    public static <T> Lookup.Result<T> lookupResult(Class<T> clazz) {
        return lookup.lookupResult(clazz);
    }

    private static final class ContextLookup extends ProxyLookup {
        private void set(Lookup... lookups) {
            setLookups(lookups);
        }
    }
}
