package gcla.plugin.api;

import gcla.api.GCLAConfig;
import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.api.PlotDataProvider;
import gcla.plugin.spi.GCLAPlugin;
import gcla.util.GCLogFilesSupport;

import gclog.model.record.GCRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PluginsTest {

    private static File jar;
    static boolean initialized;

    public static class TestPlugin implements GCLAPlugin {
        @Override
        public String getVersion() {
            return "Test plugin 1.0";
        }

        @Override
        public void initialize() {
            initialized = true;
        }
    }

    @GraphsDescription(category = "Plugin", position = 99, value = {
        @GraphDescription(title = "Plugin Peak", ylabel = "Megabytes", series = {
            @GraphSeries(label = "Peak", source = GCRecord.class, field = "peak", color = "#000000")})})
    public static class TestGraphs extends GraphsDefinitionProvider {
    }

    /**
     * The jar holds only the service files; its parent, the system loader, has the classes.
     */
    @BeforeClass
    public static void installPlugin() throws Exception {
        File dir = new File(GCLAConfig.getConfigDir(), "plugins");
        dir.mkdirs();
        jar = new File(dir, "test-plugin.jar");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            jos.putNextEntry(new JarEntry("META-INF/services/gcla.plugin.spi.GCLAPlugin"));
            jos.write((TestPlugin.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            jos.putNextEntry(new JarEntry("META-INF/services/gcla.graphs.GraphsDefinitionProvider"));
            jos.write((TestGraphs.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @AfterClass
    public static void removePlugin() {
        jar.delete();
    }

    @Test
    public void pluginIsInitializedAndAddsItsGraphsOnce() throws Exception {
        GCLog gcLog = GCLog.loadFrom(GCLogFilesSupport.findGCLogFiles(Paths.get(getClass().getResource("/gclog/sample.log").toURI())), null);
        PlotDataProvider provider = new PlotDataProvider(gcLog);

        assertTrue(initialized);
        assertEquals("Test plugin 1.0", GCLAContext.getLookup().lookup(GCLAPlugin.class).getVersion());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < provider.getGraphsCount(); i++) {
            titles.add(provider.getGraphName(i));
        }
        assertEquals("Plugin Peak", titles.get(titles.size() - 1));
        assertEquals(1, Collections.frequency(titles, "Distribution"));
        assertEquals(21, titles.size());
    }
}
