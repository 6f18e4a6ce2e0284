package gcla.ui;

/**
 * User object of a selection tree leaf: a name to show and the object it stands for.
 */
public final class Node {
    private final String displayName;
    private final Object object;

    //--------------------------------------------------------------------------

    public Node(String displayName, Object object) {
        this.displayName = displayName;
        this.object = object;
    }

    //--------------------------------------------------------------------------

    public String getDisplayName() {
        return displayName;
    }

    //--------------------------------------------------------------------------

    public Object getObject() {
        return object;
    }

    //--------------------------------------------------------------------------

    /**
     * The tree shows the display name.
     */
    @Override public String toString() {
        return displayName;
    }
}
