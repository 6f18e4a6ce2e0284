package gcla.plugin.spi;

/**
 * A plugin, registered in its jar under META-INF/services/gcla.plugin.spi.GCLAPlugin. The
 * services its jar registers join the application's lookup.
 */
public interface GCLAPlugin {

    /**
     * Text that the About dialog shows for the plugin.
     */
    public String getVersion();

    /**
     * Called once, when the plugin is loaded.
     */
    public void initialize();
}
