/*
 * Builds plugin jars that hold only META-INF/services entries naming test classes, and puts them
 * in the plugins folder of the config directory. The first test checks that TestPlugin is
 * initialized and found in the context lookup, and that TestGraphs adds exactly one graph to the
 * PlotDataProvider. The second test builds an application jar that holds the Plugins classes and a
 * nested plugin jar, in a directory whose name has a plus. It then loads Plugins from that jar
 * through its own class loader and checks that the nested plugin is found.
 */
package gcla.plugin.api;

import gcla.api.GCLAConfig;
import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.GCLogTest;
import gcla.model.api.PlotDataProvider;
import gcla.plugin.spi.GCLAPlugin;

import gclog.model.record.GCRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.util.Lookup;

import static org.junit.Assert.*;

public class PluginsTest {

    /**
     * Installed once for the class and deleted after its tests.
     */
    private static File jar;
    /**
     * Set by TestPlugin.initialize, so the test can see that the plugin was initialized.
     */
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

    /**
     * One extra graph in its own category, plotting the peak field of GCRecord; the test expects
     * it last in the graph list.
     */
    @GraphsDescription(category = "Plugin", position = 99, value = {
        @GraphDescription(title = "Plugin Peak", ylabel = "Megabytes", series = {
            @GraphSeries(label = "Peak", source = GCRecord.class, field = "peak", color = "#000000")})})
    public static class TestGraphs extends GraphsDefinitionProvider {
    }

    /**
     * Writes a plugin jar of service files, given as pairs of service and class names. The classes
     * come from the jar's parent loader, the system loader.
     */
    public static File installPlugin(String jarName, String... services) throws Exception {
        File dir = new File(GCLAConfig.getConfigDir(), "plugins");
        dir.mkdirs();
        File file = new File(dir, jarName);
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(file))) {
            // Arguments come in pairs of service interface name and implementation class name; an
            // odd count makes the last pair throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < services.length; i += 2) {
                // A service file names implementations one per line, the format ServiceLoader
                // reads.
                jos.putNextEntry(new JarEntry("META-INF/services/" + services[i]));
                jos.write((services[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @BeforeClass
    public static void install() throws Exception {
        // Registers TestPlugin as a GCLAPlugin and TestGraphs as a GraphsDefinitionProvider.
        jar = installPlugin("test-plugin.jar", GCLAPlugin.class.getName(), TestPlugin.class.getName(),
                GraphsDefinitionProvider.class.getName(), TestGraphs.class.getName());
    }

    @AfterClass
    public static void removePlugin() {
        jar.delete();
    }

    @Test
    public void pluginIsInitializedAndAddsItsGraphsOnce() throws Exception {
        GCLog gcLog = GCLogTest.loadSample();
        PlotDataProvider provider = new PlotDataProvider(gcLog);

        assertTrue(initialized);
        assertEquals("Test plugin 1.0", GCLAContext.getLookup().lookup(GCLAPlugin.class).getVersion());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < provider.getGraphsCount(); i++) {
            titles.add(provider.getGraphName(i));
        }
        // The plugin's graph comes after all built-in ones.
        assertEquals("Plugin Peak", titles.get(titles.size() - 1));
        // Distribution appears only once, so adding the plugin's provider does not add the
        // built-in graphs a second time.
        assertEquals(1, Collections.frequency(titles, "Distribution"));
        // The 20 built-in graphs of the sample plus the plugin's one.
        assertEquals(21, titles.size());
    }

    @Test
    public void pluginsInsideTheApplicationJarAreFoundInAPathWithAPlus() throws Exception {
        // The bundled plugin names MainFrameTest's Plugin, a class on the class path; the jar is
        // copied into app.jar and then deleted, so it can be found only inside the application
        // jar.
        File bundled = installPlugin("bundled.jar", GCLAPlugin.class.getName(), "gcla.ui.MainFrameTest$Plugin");
        // The directory name holds a plus, which URL decoding can turn into a space; the plugin
        // must still be found from this path.
        File app = new File(Files.createTempDirectory("a+b").toFile(), "app.jar");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(app))) {
            // Copies Plugins.class and its nested classes, such as Plugins$1.class, from the
            // compiled classes directory into app.jar under their package path.
            for (File c : new File(Plugins.class.getResource("Plugins.class").toURI()).getParentFile().listFiles()) {
                if (c.getName().startsWith("Plugins")) {
                    jos.putNextEntry(new JarEntry("gcla/plugin/api/" + c.getName()));
                    jos.write(Files.readAllBytes(c.toPath()));
                }
            }
            // The plugin jar lies in a plugins folder inside the application jar.
            jos.putNextEntry(new JarEntry("plugins/bundled.jar"));
            jos.write(Files.readAllBytes(bundled.toPath()));
        }
        bundled.delete();
        // Plugins and its inner classes come from the jar, everything else from the class path
        ClassLoader loader = new URLClassLoader(new URL[]{app.toURI().toURL()}) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                return c != null ? c : name.startsWith(Plugins.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }
        };
        // getLookup is called reflectively because this Plugins class is a different class from
        // the one the test was compiled against.
        Lookup lookup = (Lookup) loader.loadClass(Plugins.class.getName()).getMethod("getLookup").invoke(null);
        List<String> versions = new ArrayList<>();
        for (GCLAPlugin plugin : lookup.lookupAll(GCLAPlugin.class)) {
            versions.add(plugin.getVersion());
        }
        // The message lists the versions found, for a failing run.
        assertTrue(versions.toString(), versions.contains("UI test plugin 2.0"));
    }
}
