/*
 * Keeps one shared list of recently opened file names, at most ten, guarded by the instance
 * monitor. The list is saved and read as newline-separated text.
 */
package gcla.model;

import gcla.model.support.GCLAPersistentModel;
import gcla.model.support.SimpleGCLAModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The files opened last, the most recent first.
 */
public final class RecentOpenFilesModel extends SimpleGCLAModel implements GCLAPersistentModel {

    private static final int MAX_FILES = 10;
    private static final RecentOpenFilesModel model = new RecentOpenFilesModel();

    private final List<String> files = new ArrayList<>();

    private RecentOpenFilesModel() {
    }

    public static RecentOpenFilesModel getModel() {
        return model;
    }

    public synchronized List<String> getFiles() {
        // The copy is taken under the lock, so callers can iterate over it while other threads add
        // files.
        return Collections.unmodifiableList(new ArrayList<>(files));
    }

    /**
     * Moves the file to the top of the list; the oldest drops out once there are ten.
     */
    public void addFile(String file) {
        synchronized (this) {
            // Removing first keeps each name only once. Adding a name that sits at index 3 moves
            // it to index 0 and leaves the size the same, while an eleventh new name pushes out
            // the one at index 10.
            files.remove(file);
            files.add(0, file);
            if (files.size() > MAX_FILES)
                files.remove(MAX_FILES);
        }
        fireChange();
    }

    @Override
    public String getPersistentID() {
        return "RecentFiles";
    }

    @Override
    public synchronized String toExternalString() {
        StringBuilder sb = new StringBuilder();
        for (String file : files)
            sb.append(file).append('\n');
        return sb.toString();
    }

    @Override
    public synchronized void initFromExternalString(String value) {
        files.clear();
        // Empty pieces, such as the one an empty value gives, are skipped, and the loaded list is
        // not cut to ten.
        if (value != null)
            for (String file : value.split("\n"))
                if (!file.isEmpty())
                    files.add(file);
    }
}
