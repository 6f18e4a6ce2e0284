/*
 * Keeps application settings in a Properties table backed by gcla.properties inside a .gcla2
 * directory under the user's home directory. init prepares that directory, copies an older
 * dot-file from the home directory when no new file exists yet, then restores three persistent
 * models and starts saving them on change. Every write goes through storeProperty, which updates
 * the in-memory table, queues a property-change event on the Swing event thread and schedules a
 * save to disk one second later. Each new write cancels the save still waiting, so a burst of
 * writes ends in one file write. Reads go through loadProperty, which fills the table from the
 * file while the table is empty; both methods are synchronized on the class and share the table
 * and the pending save task.
 */
package gcla.api;

import gcla.model.FavoriteGraphsModel;
import gcla.model.GCLAModel;
import gcla.model.GraphsSelectorModel;
import gcla.model.RecentOpenFilesModel;
import gcla.model.support.GCLAPersistentModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is Option, Config and Configuration provider.
 */
public final class GCLAConfig {
   
    /**
     * Property change flag indicating that draw event phases should be drawed on GC timeline.
     */
    public static final String PROPERTY_DRAW_EVENT_PHASES = "DRAW_EVENT_PHASES";

    /**
     * Property change flag indicating that info messages with item#,value should be included into tooltips for datasets.
     */
    public static final String PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP = "SHOW_ITEM_NUM_IN_TOOLTIP";

    /**
     * Property change flag indicating that GC type info should be included into GC type-specific shape marks on timeline graph.
     */
    public static final String PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES = "USE_GC_TYPE_SPECIFIC_SHAPES";

    /**
     * Property indicating the last directory, chosen in open/save-as file chooser dialog. The value is set externally.
     */
    public static final String PROPERTY_LAST_SELECTED_DIR = "LAST_SELECTED_DIR";
    
    /**
     * Read once when the class is initialized; every path below is resolved against it.
     */
    private static final String userHome = System.getProperty("user.home");
    private static final String configDirName = ".gcla2";
    private static final String configFileName = "gcla.properties";
    /**
     * In-memory copy of all settings, shared by the read path, the write path and the background
     * save task.
     */
    private static final Properties props = new Properties();

    /**
     * A single worker thread, so scheduled saves never run at the same time.
     */
    private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    /**
     * The save most recently scheduled by storeProperty; it is replaced on every change.
     */
    private static ScheduledFuture task;
    /**
     * Listeners are registered per property name; the class object stands in as the event source
     * bean.
     */
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(GCLAConfig.class);
    
    private GCLAConfig() {
    }

    /**
     * Only builds the path; the directory itself is created by init.
     */
    public static File getConfigDir(){
        return new File(userHome, configDirName);
    }

    public static void init() {
        File configDir = new File(userHome, configDirName);
        // Created here so that later saves, which open the file directly, have a directory to
        // write into.
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        File oldConfig = new File(userHome, "." + configFileName);
        File newConfig = new File(configDir, configFileName);
        // The old file is copied only when the new one is absent, so once the new file exists it
        // always wins. A failed copy is logged and startup continues, leaving the settings empty.
        if (!newConfig.exists() && oldConfig.exists()) {
            try {
                Files.copy(oldConfig.toPath(), newConfig.toPath());
            } catch (IOException ex) {
                Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Whenever a persistent model fires a change, its whole external string is stored under
        // its persistent ID. Sources that are not GCLAPersistentModel are ignored, and anything
        // thrown while storing is discarded, so it never reaches the code that fired the event.
        ChangeListener modelsListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    Object source = e.getSource();
                    if (source instanceof GCLAPersistentModel) {
                        GCLAPersistentModel model = (GCLAPersistentModel) source;
                        storeProperty(model.getPersistentID(), model.toExternalString());
                    }
                } catch (Throwable ex) {
                }
            }
        };
        // Each model is restored before the listener is attached, so events raised while restoring
        // do not write the value straight back.
        init(RecentOpenFilesModel.getModel(), modelsListener);
        init(FavoriteGraphsModel.getModel(), modelsListener);
        init(GraphsSelectorModel.getModel(), modelsListener);
    }

    /**
     * loadProperty returns null for a key that was never stored, and that null is passed to the
     * model unchanged. Only GCLAModel instances get the listener; other models are restored but
     * never saved by it.
     */
    private static void init(GCLAPersistentModel model, ChangeListener listener) {
        model.initFromExternalString(loadProperty(model.getPersistentID()));
        if (model instanceof GCLAModel) {
            ((GCLAModel)model).addChangeListener(listener);
        }
    }
    
    /**
     * dflt must be non-null when a value is stored, because its declaring class picks the enum
     * type. A stored name that is not a constant of that enum makes valueOf throw, and dflt is
     * returned instead.
     */
    public static <T extends Enum<T>> T loadEnum(String prop, T dflt) {
        String v = loadProperty(prop);
        if (v != null) {
            try {
                return Enum.valueOf(dflt.getDeclaringClass(), v);
            } catch (Exception ex) {
            }
        }
        return dflt;
    }

    public static <T extends Enum<T>> void storeEnum(String prop, T val) {
        // Stored by constant name, which loadEnum reads back; a null val throws here.
        storeProperty(prop, val.name());
    }

    public static boolean isActive(String propertyName) {
        // Only the exact string "1" counts as on, so a missing key, "0" or any other text reads as
        // off.
        return "1".equals(loadProperty(propertyName));
    }

    public static void setActive(String propertyName, boolean active) {
        storeProperty(propertyName, active ? "1" : "0");
    }

    public static String getProperty(String propertyName) {
        return loadProperty(propertyName);
    }

    public static void setProperty(String propertyName, String propertyValue) {
        // A null value removes the key instead of storing it.
        storeProperty(propertyName, propertyValue);
    }
    
    public static String getLastSelectedDir() {
        return loadProperty(PROPERTY_LAST_SELECTED_DIR);
    }

    public static void setLastSelectedDir(String dir) {
        storeProperty(PROPERTY_LAST_SELECTED_DIR, dir);
    }

    /**
     * A null newValue removes the key. Removing a key that is absent, or storing the value already
     * present, returns early with no event and no save. For example, calling setActive(name, true)
     * twice stores "1" the first time, and the second call sees old value "1" and stops.
     */
    private static synchronized void storeProperty(final String pname, final String newValue) {
        final Object oldValue;
        if (newValue == null) {
            oldValue = props.remove(pname);
            if (oldValue == null) {
                return;
            }
        } else {
            oldValue = props.setProperty(pname, newValue);
            if (newValue.equals(oldValue)) {
                return;
            }
        }
        
        // The event is fired later on the Swing event thread, so listeners run there and after
        // this method has released the class lock.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                pcs.firePropertyChange(pname, oldValue, newValue);
            }
        });

        if (task != null) {
            // cancel(false) drops a save that has not started yet and lets one already running
            // finish.
            task.cancel(false);
        }

        // The whole table is written, with the directory name as the header comment, one second
        // after the last change.
        task = exec.schedule(new Runnable() {

            @Override
            public void run() {
                File configDir = new File(userHome, configDirName);
                try (FileOutputStream fos = new FileOutputStream(new File(configDir, configFileName))) {
                    props.store(fos, configDirName);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * The file is read only while the table is empty. A missing file is ignored silently, so every
     * read re-tries the file until some value has been loaded or stored.
     */
    private static synchronized String loadProperty(String pname) {
        if (props.isEmpty()) {
            File configDir = new File(userHome, configDirName);
            try (FileInputStream fis = new FileInputStream(new File(configDir, configFileName))) {
                props.load(fis);
            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
                Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return props.getProperty(pname);
    }
    
    /**
     * Unlike the private init helper, the model is restored only when a stored value exists. After
     * that, every change of the named component property saves the model's full external string.
     */
    public static void bind(JComponent comp, String property, final GCLAPersistentModel model) {
        String prop = loadProperty(model.getPersistentID());
        if (prop != null) {
            model.initFromExternalString(prop);
        }
        comp.addPropertyChangeListener(property, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                storeProperty(model.getPersistentID(), model.toExternalString());
            }
        });
    }

    public static void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        // Events for these listeners come from storeProperty and are always delivered on the Swing
        // event thread.
        pcs.addPropertyChangeListener(property, listener);
    }
    
    public static void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(property, listener);
    }
}
