/*
 * Keeps one shared, insertion-ordered set of favourite graph ids, guarded by the instance monitor,
 * and tells listeners when an add or remove really changes it. The set is saved as comma-separated
 * hex text and rebuilt from that text, and any entry that fails to parse is dropped.
 */
package gcla.model;

import gcla.model.support.GCLAPersistentModel;
import gcla.model.support.SimpleGCLAModel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the graphs the user marked as favorites.
 */
public final class FavoriteGraphsModel extends SimpleGCLAModel implements GCLAPersistentModel {

    private static final FavoriteGraphsModel model = new FavoriteGraphsModel();

    /**
     * Insertion order is kept, so the saved text lists the ids in the order they were marked.
     */
    private final Set<Integer> ids = new LinkedHashSet<>();

    private FavoriteGraphsModel() {
    }

    public static FavoriteGraphsModel getModel() {
        return model;
    }

    public void add(int graphId) {
        boolean added;
        synchronized (this) {
            added = ids.add(graphId);
        }
        // Listeners run only on a real change and outside the lock, so adding an id that is
        // already there stays silent.
        if (added)
            fireChange();
    }

    public void remove(int graphId) {
        boolean removed;
        synchronized (this) {
            removed = ids.remove(graphId);
        }
        if (removed)
            fireChange();
    }

    public synchronized boolean contains(int graphId) {
        return ids.contains(graphId);
    }

    @Override
    public String getPersistentID() {
        return "FavoriteGraphs";
    }

    /**
     * The ids in hex, separated by commas, e.g. "1f3a,-2b".
     */
    @Override
    public synchronized String toExternalString() {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids)
            sb.append(sb.length() == 0 ? "" : ",").append(Integer.toHexString(id));
        return sb.toString();
    }

    @Override
    public synchronized void initFromExternalString(String value) {
        ids.clear();
        if (value != null) {
            for (String id : value.split(",")) {
                try {
                    // Hex is read as unsigned to match toHexString, so -43 is written as ffffffd5
                    // and read back as -43.
                    ids.add(Integer.parseUnsignedInt(id.trim(), 16));
                } catch (NumberFormatException ex) {
                    // a damaged entry is dropped
                }
            }
        }
    }
}
