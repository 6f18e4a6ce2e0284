/*
 * Finds plugin jars, gives each its own class loader, initializes its plugin and serves all that
 * start without error through one combined NetBeans Lookup, which getLookup builds on first call
 * and keeps in a static field. Jars from the config folder's plugins directory and from plugins
 * entries packed in the application's own jar are first collected into one map keyed by file name.
 * initPluginsLookup then loads them.
 */
package gcla.plugin.api;

import gcla.api.GCLAConfig;
import gcla.plugin.spi.GCLAPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public final class Plugins {
    private static final String PLUGIN_SERVICE_NAME = "META-INF/services/gcla.plugin.spi.GCLAPlugin";

    //--------------------------------------------------------------------------

    private static Lookup lookup = null;

    //--------------------------------------------------------------------------

    private Plugins() {}

    //--------------------------------------------------------------------------

    public static synchronized Lookup getLookup() {
        if (lookup == null) {
            Map<String, File> plugins = new HashMap<>();
            // The user folder is scanned first and findPluginsInJar skips names already present,
            // so a same-named jar in the config folder is used instead of the bundled one.
            findPluginsInUserDir(plugins);
            findPluginsInJar(plugins);
            // HashMap values come in no set order, so plugin order inside the ProxyLookup does not
            // follow discovery order.
            List<Lookup> lookups = initPluginsLookup(plugins.values());
            lookup = new ProxyLookup(lookups.toArray(new Lookup[0]));
        }
        return lookup;
    }

    //--------------------------------------------------------------------------

    private static List<Lookup> initPluginsLookup(Collection<File> plugins) {
        // A jar's Lookup is added only after a GCLAPlugin was found in it and initialize returned;
        // any other outcome skips the jar and moves on to the next.
        List<Lookup> lookups = new ArrayList<>();
        for (File jar : plugins) {
            try (JarFile jf = new JarFile(jar)) {
                JarEntry je = jf.getJarEntry(PLUGIN_SERVICE_NAME);
                if (je == null) {
                    continue;
                }
                // The NetBeans service lookup logs on this logger. Its level and filter are saved
                // so the finally block can restore them after this jar, and INFO lets records of
                // that level and above reach the filter.
                Logger logger = Logger.getLogger("org.openide.util.lookup.MetaInfServicesLookup");
                Filter loggerFilter = logger.getFilter();
                Level loggerLevel = logger.getLevel();
                logger.setLevel(Level.INFO);
                // Report plugins built for a newer Java as a short warning instead of the raw error
                logger.setFilter(new Filter() {
                    @Override public boolean isLoggable(LogRecord record) {
                        Throwable thrown = record.getThrown();
                        if (thrown != null) {
                            Throwable cause = thrown.getCause();
                            if ( cause != null && cause.getClass() == UnsupportedClassVersionError.class ) {
                                String version = cause.getMessage().substring( cause.getMessage().indexOf("version") );
                                // Doubled quotes are MessageFormat's escape for a literal quote,
                                // so the jar name, minus .jar, appears quoted; returning false
                                // then drops the original record.
                                Logger.getLogger( Plugins.class.getName() ).log(Level.WARNING, "Failed to load plugin ''{0}''. Please re-run with java that supports class files {1}", new Object[]{jar.getName().replace(".jar", ""), version});                                
                                return false;
                            }
                        } 
                        return true;
                    }
                });
                Lookup pl = Lookups.metaInfServices( getClassLoaderForExtraModule(jar) );
                try {
                    GCLAPlugin plugin = pl.lookup(GCLAPlugin.class);
                    if (plugin == null) {
                        continue;
                    }
                    plugin.initialize();
                } catch ( IllegalStateException th ) {
                    Logger.getLogger( Plugins.class.getName() ).log(Level.WARNING, th.getMessage() );                    
                    continue;
                } finally {
                    // Runs on every way out of the try, each continue included, so one jar's
                    // logger settings never carry over to the next.
                    logger.setLevel(loggerLevel);
                    logger.setFilter(loggerFilter);
                }
                lookups.add(pl);
            } catch (IOException | SecurityException ex) {
                Logger.getLogger(Plugins.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return lookups;
    }

    //--------------------------------------------------------------------------

    private static void findPluginsInJar(Map<String, File> plugins) {
        try {
            ProtectionDomain pd = Plugins.class.getProtectionDomain();
            // The code source URL is percent-encoded UTF-8 (a space appears as %20), so it is
            // decoded as a URI, where a '+' stays a '+'.
            File f = new File(pd.getCodeSource().getLocation().toURI());
            if (!f.isFile()) {
                return;
            }
            try (JarFile jf = new JarFile(f)) {
                Path tmpDir = null;
                Enumeration<JarEntry> je = jf.entries();
                while (je.hasMoreElements()) {
                    JarEntry e = je.nextElement();
                    String name = e.getName();
                    if (name.startsWith("plugins") && name.endsWith(".jar")) {
                        if (tmpDir == null) {
                            // Created only at the first match. deleteOnExit runs in reverse order
                            // of registration, so the jars registered later in extractTo go first
                            // and the folder is empty by the time its turn comes.
                            tmpDir = Files.createTempDirectory("gcla");
                            tmpDir.toFile().deleteOnExit();
                        }
                        // Keeps the part after the last slash, so plugins/x/b.jar gives b.jar; a
                        // name without a slash gives index -1 + 1 = 0 and stays whole.
                        String pluginName = name.substring( name.lastIndexOf('/')+1 );
                        if ( !plugins.containsKey(pluginName) ) {
                            File file = extractTo(tmpDir, pluginName, jf, e);
                            plugins.put(pluginName, file);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(Plugins.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    //--------------------------------------------------------------------------

    private static File extractTo( Path tmpDir, String pluginName, JarFile jf, JarEntry e ) throws IOException {
        // Copies in chunks of up to 8096 bytes, writing only the count each read returned; an
        // existing file of that name is overwritten.
        byte[] tmpBuffer = new byte[8096];
        File file = new File(tmpDir.toFile(), pluginName );
        try (OutputStream os = new FileOutputStream(file)) {
            try (InputStream is = jf.getInputStream(e)) {
                int b = 0;
                while ((b = is.read(tmpBuffer)) != -1) {
                    os.write(tmpBuffer, 0, b);
                }
            }
        }
        file.deleteOnExit();
        return file;
    }

    //--------------------------------------------------------------------------

    private static void findPluginsInUserDir(Map<String, File> plugins) {
        File pluginsDir = new File(GCLAConfig.getConfigDir(), "plugins");
        if ( pluginsDir.exists() ) {
            // listFiles is only a way to visit the names: the filter puts each jar into the map
            // and returns false, so the array it builds is empty and ignored.
            pluginsDir.listFiles(new FilenameFilter() {
                @Override public boolean accept(File dir, String name) {
                    if ( name.endsWith(".jar") ) {
                        plugins.put(name, new File(dir, name));
                    }
                    return false;
                }
            });
        }
    }
    
    //--------------------------------------------------------------------------

    private static ClassLoader getClassLoaderForExtraModule(File jar) throws IOException  {
        List<URL> urls = new ArrayList<>();
        try ( JarFile jf = new JarFile(jar) ) {
            urls.add(jar.toURI().toURL());
            Manifest mf = jf.getManifest();
            if (mf != null) {
                // Manifest attribute names match regardless of case, so this finds Class-Path.
                // Entries are split on whitespace and resolved as file paths against the jar's
                // folder: lib/a.jar next to /p/x.jar becomes /p/lib/a.jar, added after the jar
                // itself.
                String cp = mf.getMainAttributes().getValue("class-path"); // NOI18N
                if (cp != null) {
                    for (String cpe : cp.split("\\s+")) { // NOI18N
                        File lib = new File(jar.getParentFile(), cpe);
                        urls.add(lib.toURI().toURL());
                    }
                }
            }
        }
        // With the system class loader as parent, the usual parent-first rule loads classes found
        // there before searching these URLs.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader() );
    }    
}
