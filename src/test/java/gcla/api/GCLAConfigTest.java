/*
 * Checks that settings stored in gcla.properties under the config directory reach the
 * recent-files, favorite-graphs and graph-selector models through GCLAConfig.init. It also checks
 * that changes made in those models are written back to that file. Saving happens in the
 * background, so savedConfig polls the file for a key's value; other test classes reuse it for the
 * same purpose.
 */
package gcla.api;

import gcla.model.FavoriteGraphsModel;
import gcla.model.GraphsSelectorModel;
import gcla.model.RecentOpenFilesModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class GCLAConfigTest {

    /**
     * The saved settings, once the key has the value: they are saved in the background.
     */
    public static Properties savedConfig(String key, String value) throws Exception {
        Properties props = new Properties();
        // Polls up to 50 times at 100 ms, about five seconds, reloading the file until the key
        // holds the value; a missing file makes FileInputStream throw FileNotFoundException.
        for (int i = 0; i < 50 && !value.equals(props.getProperty(key)); i++) {
            Thread.sleep(100);
            try (FileInputStream fis = new FileInputStream(new File(GCLAConfig.getConfigDir(), "gcla.properties"))) {
                props.load(fis);
            }
        }
        assertEquals(value, props.getProperty(key));
        return props;
    }

    @Test
    public void persistentModelsAreLoadedAndSaved() throws Exception {
        File file = new File(GCLAConfig.getConfigDir(), "gcla.properties");
        file.getParentFile().mkdirs();
        Properties stored = new Properties();
        stored.setProperty("RecentFiles", "/logs/a.log\n/logs/b.log\n");
        // Favorite graph IDs are stored as comma-separated hex ints: 1f is 31 and ffffffd6 is -42
        // in two's complement, as the assertion below expects.
        stored.setProperty("FavoriteGraphs", "1f,ffffffd6");
        stored.setProperty("GraphsSelector", "favorites");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            stored.store(fos, null);
        }

        GCLAConfig.init();
        assertEquals(Arrays.asList("/logs/a.log", "/logs/b.log"), RecentOpenFilesModel.getModel().getFiles());
        assertTrue(FavoriteGraphsModel.getModel().contains(0x1f) && FavoriteGraphsModel.getModel().contains(-42));
        assertTrue(GraphsSelectorModel.getModel().isFavoritesOnly() && GraphsSelectorModel.favoriteGraphs.isSelected());

        // Adding a file that is already listed moves it to the front instead of adding it twice,
        // giving b then a.
        RecentOpenFilesModel.getModel().addFile("/logs/b.log");
        GraphsSelectorModel.allGraphs.doClick();
        // The test waits for the selector change, made after the recent-files change, and then
        // expects the recent files in the same saved file.
        Properties saved = savedConfig("GraphsSelector", "all");
        assertEquals("/logs/b.log\n/logs/a.log\n", saved.getProperty("RecentFiles"));
        file.delete();
    }
}
