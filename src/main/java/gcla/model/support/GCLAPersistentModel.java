package gcla.model.support;

/**
 * A model whose state is kept in the configuration file under its persistent id.
 */
public interface GCLAPersistentModel {

    public String getPersistentID();

    public String toExternalString();

    /**
     * @param value the stored state, or null when nothing is stored
     */
    public void initFromExternalString(String value);
}
