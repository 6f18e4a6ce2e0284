/*
 * Keeps marks grouped by category, each group a set ordered by log line, plus an index from line
 * number to one mark and a submodel tracking which categories are visible. Each change notifies
 * listeners and schedules a save of the user-category marks to a per-log file one second later; a
 * newer change cancels the pending save, so bursts produce one write. create() reloads that file
 * without triggering a save. Code that only holds a Mark reaches the current model through the
 * static fireModelChange, which looks it up in GCLAContext.
 */
package gcla.marks;

import gcla.api.GCLAConfig;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.support.SimpleGCLAModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MarksModel extends SimpleGCLAModel {

    /**
     * Shared read-only set returned by getMarks for unknown categories, so callers never get null.
     */
    static final SortedSet<Mark> EMPTY = Collections.unmodifiableSortedSet(new TreeSet<Mark>());
    /**
     * Orders by line number only, so within one category two marks on the same line count as equal
     * and the second add is rejected.
     */
    private static final Comparator<Mark> comparator = new ComparatorImpl();

    private final MarksCategoryModel categoriesModel = new MarksCategoryModel();
    private final Map<String, SortedSet<Mark>> marks = new HashMap<>();

    /**
     * Holds one mark per line across all categories; the last one added to its set wins.
     */
    private final HashMap<Integer, Mark> lineToMarkMap = new HashMap<>();

    /**
     * One thread shared by all instances, so saves run one after another.
     */
    private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    private final File savedUserMarksFile;
    /**
     * Pending save, replaced on every change so only the latest one runs.
     */
    private ScheduledFuture task;

    private MarksModel(final File savedUserMarksFile) {
        this.savedUserMarksFile = savedUserMarksFile;
    }

    /**
     * The file name is the log's UID inside a "marks" config subdirectory. Unparsable lines are
     * logged and skipped, and a read failure is logged; the model is returned in either case.
     * addMarkSilently is used so loading neither notifies listeners nor rewrites the file.
     */
    public static MarksModel create(final GCLog gcLog) {
        final File configDir = new File(GCLAConfig.getConfigDir(), "marks");
        if (!configDir.exists())
            configDir.mkdirs();
        final File savedUserMarksFile = new File(configDir, gcLog.getLogUID());
        final MarksModel model = new MarksModel(savedUserMarksFile);
        if (savedUserMarksFile.canRead()) {
            try (final BufferedReader br = Files.newBufferedReader(savedUserMarksFile.toPath(), Charset.defaultCharset());) {
                String line;
                while ((line = br.readLine()) != null) {
                    try {
                        model.addMarkSilently(Mark.fromExternalString(line));
                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(MarksModel.class.getName()).log(Level.WARNING, ex.getMessage());
                    }
                }
            } catch (final IOException ex) {
                Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return model;
    }

    /**
     * Locks on the class, not on the model instance.
     */
    static synchronized void fireModelChange() {
        final MarksModel model = GCLAContext.lookup(MarksModel.class);
        if (model != null)//just a precaution
            model.fireModelChangeImpl();
    }

    /**
     * Returns a read-only view over the live internal set, not a copy.
     */
    public synchronized SortedSet<Mark> getMarks(final String category) {
        final SortedSet<Mark> res = marks.get(category);
        return res == null ? EMPTY : Collections.unmodifiableSortedSet(res);
    }

    public synchronized void addMark(final Mark mark) {
        addMarkSilently(mark);
        fireModelChangeImpl();
    }

    public synchronized void removeMark(final Mark mark) {
        final String category = mark.getCategory();
        final SortedSet<Mark> list = marks.get(category);

        // Removal matches by line number within the mark's category, because the sets use the line
        // comparator.
        if (list != null && list.remove(mark)) {
            // Another category's mark on the same line takes the entry over.
            if (lineToMarkMap.remove(mark.getLogLineNumber(), mark)) {
                for (final SortedSet<Mark> other : marks.values())
                    if (other.contains(mark))
                        lineToMarkMap.put(mark.getLogLineNumber(), other.tailSet(mark).first());
            }
            // An emptied category is dropped from both the map and the category model, so it
            // disappears from getAllCategories.
            if (list.isEmpty()) {
                marks.remove(category);
                categoriesModel.removeCategory(category);
            }
            fireModelChangeImpl();
        }
    }

    /**
     * Converts and adds every item, then notifies and schedules a save once for the whole batch.
     */
    public <T> void addAll(final Iterable<T> data, final Converter<T> converter) {
        for (final T d : data)
            addMarkSilently(converter.convert(d));
        fireModelChangeImpl();
    }

    private synchronized void addMarkSilently(final Mark mark) {
        final String category = mark.getCategory();
        SortedSet<Mark> list = marks.get(category);
        if (list == null) {
            list = new TreeSet<>(comparator);
            marks.put(category, list);
            categoriesModel.addCategory(category);
        }
        // The index is updated only when the set accepts the mark, so a duplicate line in the same
        // category changes nothing.
        if (list.add(mark))
            lineToMarkMap.put(mark.getLogLineNumber(), mark);
    }

    public synchronized MarksCategoryModel getCategoriesModel() {
        return categoriesModel;
    }

    /**
     * cancel(false) lets a save that has already started finish. For example, three changes 200 ms
     * apart schedule three saves, but only the last one runs, one second after the final change.
     */
    private void fireModelChangeImpl() {
        fireChange();
        if (task != null)
            task.cancel(false);
        task = exec.schedule(new Runnable() {
            @Override
            public void run() {
                final Mark[] userMarks;
                // Copies the marks under the model lock because the save runs on the executor
                // thread.
                synchronized (MarksModel.this) {
                    userMarks = getMarks(Mark.USER_CATEGORY).toArray(new Mark[0]);
                }
                // With no user marks left, the file is deleted so the next create() does not
                // restore stale marks.
                if (userMarks.length > 0) {
                    try (final BufferedWriter bw = Files.newBufferedWriter(savedUserMarksFile.toPath(), Charset.defaultCharset())) {
                        for (final Mark mark : userMarks) {
                            bw.write(mark.toExternalString());
                            bw.newLine();
                        }
                    } catch (final IOException ex) {
                        Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else
                    savedUserMarksFile.delete();
            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Returns null when no mark covers the line.
     */
    public Mark getMarkAtLogLine(final int line) {
        return lineToMarkMap.get(line);
    }

    /**
     * Tracks all categories that currently have marks, plus the visible subset. A new category
     * starts out visible, and removing a category also hides it, so visible always stays a subset
     * of all.
     */
    public final class MarksCategoryModel extends SimpleGCLAModel {

        private final Set<String> visibleCategories = new HashSet<>();
        private final Set<String> allCategories = new HashSet<>();

        private MarksCategoryModel() {
        }

        private synchronized void addCategory(final String category) {
            allCategories.add(category);
            // Notifies only if the category was not already visible.
            if (visibleCategories.add(category))
                fireChange();
        }

        private synchronized void removeCategory(final String category) {
            visibleCategories.remove(category);
            if (allCategories.remove(category))
                fireChange();
        }

        public synchronized boolean isVisible(final String category) {
            return visibleCategories.contains(category);
        }

        public synchronized Set<String> getVisibleCategories() {
            return Collections.<String>unmodifiableSet(visibleCategories);
        }

        public synchronized Set<String> getAllCategories() {
            return Collections.<String>unmodifiableSet(allCategories);
        }

        /**
         * Unknown categories are ignored, which keeps visible a subset of all.
         */
        public synchronized void setVisible(final String category, final boolean visible) {
            if (!allCategories.contains(category))
                return;
            if (visible) {
                if (visibleCategories.add(category))
                    fireChange();
            } else {
                if (visibleCategories.remove(category))
                    fireChange();
            }
        }

        public synchronized void setAllVisible(final boolean visible) {
            if (visible) {
                // The sizes are compared before the add. Because visible is a subset of all,
                // unequal sizes mean some category was hidden and a notification is due.
                final boolean notify = visibleCategories.size() != allCategories.size();
                if (visibleCategories.addAll(allCategories) && notify)
                    fireChange();
            } else {
                final boolean notify = !visibleCategories.isEmpty();
                visibleCategories.clear();
                if (notify)
                    fireChange();
            }
        }
    }

    public interface Converter<T> {

        public Mark convert(T input);
    }

    private static class ComparatorImpl implements Comparator<Mark>, Serializable {

        @Override
        public int compare(final Mark o1, final Mark o2) {
            return o1.getLogLineNumber() - o2.getLogLineNumber();
        }
    }
}
