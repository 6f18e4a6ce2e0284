package gcla.graphs;

/**
 * The category of a group of graphs, as its {@link GraphsDescription} names it.
 */
public final class GraphCategory {

    private final String name;
    private final int position;

    public GraphCategory(GraphsDescription description) {
        this.name = description.category();
        this.position = description.position();
    }

    /**
     * The category path, parts separated by '/'.
     */
    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }
}
