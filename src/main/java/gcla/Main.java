/*
 * Program entry point. It fixes the locale and time-zone setup, parses the arguments into the
 * shared static args, and then takes one of two paths. When an HTML or raw-data dump directory is
 * given, it runs headless: it finds the log file or its rotated siblings, parses them, builds the
 * display-time model and plot data, writes the requested exports and exits. Otherwise it builds
 * the Swing UI on the event thread, with a font and HiDPI adjuster installed for every component
 * added later. The parsed arguments are also passed to the new-window action through a one-time
 * accessor.
 */
package gcla;

import gcla.actions.NewWindowAction;
import gcla.actions.OpenFile;
import gcla.api.GCLAConfig;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.api.PlotDataProvider;
import gcla.ui.MainFrame;
import gcla.util.GCLogFilesSupport;
import gcla.util.GCLogFilesSupport.GCLogFile;
import gcla.util.MacOSUtils;
import gcla.util.Utilities;
import gcla.util.jfreechart.JFreeChartSupport;

import gclog.parser.api.ParserException;
import gclog.util.ArgumentException;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.openide.util.lookup.Lookups;
import org.threeten.bp.zone.ZoneRules;
import org.threeten.bp.zone.ZoneRulesProvider;

public final class Main {

    /**
     * Set once in main and then read by the headless path, by parseGCLogFiles and by the UI
     * runnable.
     */
    private static Arguments args;

    /**
     * @param arguments the command line arguments
     */
    public static void main(String[] arguments) {
        // Runs before parsing so that the English locale and the extra zone alias are in place
        // before any argument, help text or log is processed.
        setupEnv();
        args = new Arguments(arguments, "GCLogAnalyzer2.jar", "/gcla/resources/usage.txt");
        try {
            args.parse();
            if (args.help) {
                args.printUsage();
                System.exit(0);
            }
        } catch (ArgumentException ex) {
            // If --help was seen before the error, usage is printed and the exit status is 0; any
            // other argument error logs the message, prints usage and exits with 1.
            if (args.help) {
                args.printUsage();
                System.exit(0);
            } else {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, ex.getMessage());
                System.out.println();
                args.printUsage();
                System.exit(1);
            }
        }
        // Parse, I/O and argument errors only print a message, after which main returns normally.
        try {
            startGCLA();
        } catch (ParserException | IOException | IllegalArgumentException ex) {
            System.out.println("Error: " + ex.getMessage());
        }
    }

    private static void startGCLA() throws IOException, ParserException {
        GCLAConfig.init();
        if (nonUIMode()) {
            // Headless mode lets the image export run without a display.
            System.setProperty("java.awt.headless", "true");

            if (args.fileName == null) {
                throw new IllegalArgumentException("No GC Log specified");
            }

            Path path = Paths.get(args.fileName);
            List<GCLogFile> logFiles = GCLogFilesSupport.findGCLogFiles(path);
            Console console = System.console();

            // Asks only when there is an interactive console and more than one file in the series;
            // otherwise every file found is used.
            if (console != null && logFiles.size() > 1) {
                PrintWriter cw = console.writer();

                cw.println("File " + path.getFileName() + " is one from a series of rotated gc log files for the same VM run.\n");
                cw.print("Do you want to open all " + logFiles.size() + " logs found next to this one? ");
                cw.flush();
                String answer;
                // The answer is case-insensitive. An empty answer or Y keeps all files, N keeps
                // only the named file, and anything else asks again. End of input (null) exits
                // with status 0.
                do {
                    cw.print("[Y/n] ");
                    cw.flush();
                    answer = console.readLine();
                    if (answer == null) {
                        cw.println();
                        System.exit(0);
                    } else {
                        answer = answer.toUpperCase();
                        if (answer.isEmpty() || "Y".equals(answer)) {
                            break;
                        } else {
                            if ("N".equals(answer)) {
                                logFiles = Arrays.asList(GCLogFile.get(path));
                                break;
                            }
                        }
                    }
                } while (true);
            }
            GCLog gcLog = parseGCLogFiles(logFiles);
            // Time units and zone keep the model's defaults unless the matching option was given.
            DisplayTimeModel dtm = new DisplayTimeModel(gcLog);
            if (args.timeUnits != null) {
                dtm.setUnits(args.timeUnits);
            }
            if (args.timeZone != null) {
                dtm.setTZone(args.timeZone);
            }
            // The log and time model are registered in the context before the plot data and
            // exports are produced.
            GCLAContext.init(Lookups.fixed(gcLog, dtm), false);
            PlotDataProvider plotDataProvider = new PlotDataProvider(gcLog);
            if (args.htmlDumpDir != null) {
                HTMLDumper.dump(gcLog, plotDataProvider, args.fileName, args.htmlDumpDir);
                // PNG files go into a png-files subdirectory of the HTML directory, sized from
                // --image-size or the 1024x768 defaults.
                PNGDumper.dump(plotDataProvider, args.htmlDumpDir + File.separator + "png-files", args.width, args.height);
            }
            if (args.dumpRawDataDir != null) {
                // Raw data goes into a graphs subdirectory of the given directory.
                JSONDumper.dump(plotDataProvider, args.dumpRawDataDir + File.separator + "graphs");
            }
            // Exits once the exports finish, so the UI path is never reached in this mode.
            System.exit(0);
        } else {
            startGCLAUI();
        }
    }

    private static GCLog parseGCLogFiles(List<GCLogFile> gcLogFiles)
            throws IOException, ParserException {
        // Prints the name given on the command line, even when several rotated files are parsed.
        System.out.print("Parsing " + args.fileName + " ... ");
        System.out.flush();
        GCLog gcLog = GCLog.loadFrom(gcLogFiles, null);
        System.out.println("done");
        return gcLog;
    }

    private static boolean nonUIMode() {
        return args.htmlDumpDir != null || args.dumpRawDataDir != null;
    }

    private static void startGCLAUI() {

        // All UI setup runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Uses Nimbus when it is installed; otherwise the default look and feel stays.
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(info.getName())) {
                        try {
                            javax.swing.UIManager.setLookAndFeel(info.getClassName());
                        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        break;
                    }
                }

                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Dimension dim = toolkit.getScreenSize();
                // An explicit hidpi property decides, and it counts as true only for the value
                // "true" in any case. Without it, scaling is on for Linux only.
                boolean do_scale = ((System.getProperty("hidpi") != null)
                        ? Boolean.getBoolean("hidpi")
                        : Utilities.isLinux());
                // Uses the larger of the ratios to 1920x1080. For example, 3840x2160 gives 2.0 and
                // 2560x1440 gives about 1.33; screens smaller than 1920x1080 get a factor below 1.
                float scale = (do_scale
                        ? Math.max(dim.width / 1920.0F, dim.height / 1080.0F)
                        : 1.0F);

                Integer fontSize = args.fontSize;

                // Font size defaults to 12. The listener sees container events for the whole
                // application, so every component added from now on is adjusted.
                toolkit.addAWTEventListener(new FontSizeAdjuster(fontSize == null ? 12 : fontSize, scale), AWTEvent.CONTAINER_EVENT_MASK);

                MacOSUtils.setApplicationDockIcon(new ImageIcon(Main.class.getResource("/gcla/resources/azlogo_128x128_macos.png")).getImage());

                ToolTipManager ttm = ToolTipManager.sharedInstance();
                // Tooltips stay for 40 seconds (40000 ms) and appear with no delay.
                ttm.setDismissDelay((int) TimeUnit.MILLISECONDS.convert(40, TimeUnit.SECONDS));
                ttm.setReshowDelay(0);
                ttm.setInitialDelay(0);

                // Gives the new-window action the same parsed arguments used here.
                NewWindowActionAccessor.getInstance().setAgruments(args);

                //Create and set up the window.
                MainFrame mainFrame = MainFrame.get();
                //Display the window.
                mainFrame.setVisible(true);
                // A file from the command line is opened only after the main window is visible.
                if (args.fileName != null) {
                    OpenFile.getAction(new File(args.fileName).toURI()).performAction();
                }
            }

        });
    }

    /**
     * Registers a zone provider that answers only for the alias ids in zoneIDs, mapping each one
     * to the rules of its target id. This lets logs that name such a zone still resolve.
     */
    private static void setupEnv() {
        Locale.setDefault(Locale.ENGLISH);
        Map<String, String> zoneIDs = new HashMap<>();
        zoneIDs.put("US/Pacific-New", "US/Pacific");

        ZoneRulesProvider zoneRulesProvider = new ZoneRulesProvider() {

            @Override
            protected Set<String> provideZoneIds() {
                return zoneIDs.keySet();
            }

            @Override
            protected ZoneRules provideRules(String regionId, boolean forCaching) {
                String id = zoneIDs.get(regionId);
                // Delegates to the target id's rules from the other registered providers; unknown
                // ids get null.
                return id == null ? null : ZoneRulesProvider.getRules(id, forCaching);
            }

            @Override
            protected NavigableMap<String, ZoneRules> provideVersions(String zoneId) {
                String id = zoneIDs.get(zoneId);
                return id == null ? null : ZoneRulesProvider.getVersions(id);
            }

        };
        ZoneRulesProvider.registerProvider(zoneRulesProvider);

    }

    /**
     * Listens for components being added anywhere in the application. It sets each one's font, and
     * its children's fonts, to fontSize * scale, and when scaling is active it enlarges the size
     * and icon of components marked "autoscale".
     */
    private static class FontSizeAdjuster implements AWTEventListener {

        private final float fontSize;
        private final float scale;
        private final boolean scaleButtons;

        private static final String PREFERRED_SIZE = "preferredSize";

        private FontSizeAdjuster(float fontSize, float scale) {
            this.fontSize = fontSize;
            this.scale = scale;
            // Size and icon scaling are skipped when the factor is within 0.01 of 1.
            scaleButtons = Math.abs(scale - 1.0F) > 0.01;
        }

        @Override
        public void eventDispatched(AWTEvent event) {
            if (event instanceof ContainerEvent) {
                ContainerEvent containerEvent = (ContainerEvent) event;
                // Only additions are handled. Components that exist before the listener is
                // registered are adjusted only if they are later added to a container again.
                if (containerEvent.getID() == ContainerEvent.COMPONENT_ADDED) {
                    adjustFontSize(containerEvent.getChild());
                    if (scaleButtons) {
                        adjustButtons(containerEvent.getChild());
                    }
                }
            }
        }

        private void adjustFontSize(Component c) {
            // When the chart support reports that it handled the component, neither the font nor
            // the children are changed here. Because the size is absolute rather than relative,
            // applying it again to the same component leaves it unchanged: 12 at scale 2 is always
            // 24.
            if (!JFreeChartSupport.adjustFontSize(c, fontSize)) {
                Font orig = c.getFont();
                if (orig != null) {
                    try {
                        c.setFont(orig.deriveFont(fontSize * scale));
                    } catch (Throwable e) {
                        // Nothing we can do.
                    }
                }
                if (c instanceof Container) {
                    for (Component comp : ((Container) c).getComponents()) {
                        adjustFontSize(comp);
                    }
                }
            }
        }

        private void adjustButtons(Component comp) {
            if (!(comp instanceof JComponent)) {
                return;
            }
            final JComponent jcomp = (JComponent) comp;
            // Only components whose "autoscale" client property is Boolean.TRUE are resized.
            if (Boolean.TRUE.equals(jcomp.getClientProperty("autoscale"))) {
                PropertyChangeListener sizeChangeListener
                        = new PropertyChangeListener() {

                            @Override
                            public void propertyChange(PropertyChangeEvent evt) {
                                // The int fields are multiplied and truncated. For example, 25 at
                                // scale 1.5 gives 37. The listener detaches while it sets the size
                                // so its own change does not trigger it again and compound the
                                // scaling; each outside change is scaled once.
                                Dimension ps = jcomp.getPreferredSize();
                                ps.height *= scale;
                                ps.width *= scale;
                                jcomp.removePropertyChangeListener(PREFERRED_SIZE, this);
                                jcomp.setPreferredSize(ps);
                                jcomp.addPropertyChangeListener(PREFERRED_SIZE, this);
                            }
                        };
                jcomp.addPropertyChangeListener(PREFERRED_SIZE, sizeChangeListener);
                // Called with null so the current size is scaled right away, not only on the next
                // change.
                sizeChangeListener.propertyChange(null);
                IconChangeListener iconChangeListener = null;
                if (jcomp instanceof AbstractButton) {
                    iconChangeListener = new IconChangeListener(jcomp) {

                        @Override
                        protected void scaleComponentIcon() {
                            ((AbstractButton) jcomp).setIcon(scaleIcon(((AbstractButton) jcomp).getIcon()));
                        }
                    };
                } else if (jcomp instanceof JLabel) {
                    iconChangeListener = new IconChangeListener(jcomp) {

                        @Override
                        protected void scaleComponentIcon() {
                            ((JLabel) jcomp).setIcon(scaleIcon(((JLabel) jcomp).getIcon()));
                        }
                    };
                }
                if (iconChangeListener != null) {
                    jcomp.addPropertyChangeListener("icon", iconChangeListener);
                    // Scales the current icon at once, as with the size above.
                    iconChangeListener.propertyChange(null);
                }
            }
        }

        private abstract class IconChangeListener implements PropertyChangeListener {

            private final JComponent comp;

            protected IconChangeListener(JComponent comp) {
                this.comp = comp;
            }

            @Override
            public final void propertyChange(PropertyChangeEvent evt) {
                // Detaches around the update so setting the scaled icon does not fire this
                // listener again.
                comp.removePropertyChangeListener("icon", this);
                scaleComponentIcon();
                comp.addPropertyChangeListener("icon", this);
            }

            protected abstract void scaleComponentIcon();

            protected ImageIcon scaleIcon(Icon icon) {
                // Width and height are multiplied by scale and truncated to int. Any icon that is
                // not an ImageIcon yields null, which is then set as the component's icon.
                return (icon instanceof ImageIcon)
                        ? (new ImageIcon(
                                                ((ImageIcon) icon).getImage().getScaledInstance((int) (icon.getIconWidth() * scale),
                                                                (int) (icon.getIconHeight() * scale), Image.SCALE_SMOOTH))) : null;
            }
        }
    }

    /**
     * One-time hook through which the actions package provides a way for Main to hand over its
     * arguments; only Main can read the instance.
     */
    public static abstract class NewWindowActionAccessor {

        /**
         * Volatile so an instance set on one thread is seen by the event thread.
         */
        private static volatile NewWindowActionAccessor INSTANCE;

        private static NewWindowActionAccessor getInstance() {
            if (INSTANCE == null) {
                try {
                    // Class.forName initialises NewWindowAction, which gives its static setup a
                    // chance to call setInstance. If INSTANCE is still null afterwards, the call
                    // fails below.
                    Class.forName(NewWindowAction.class.getName());
                } catch (ClassNotFoundException e) {
                    // Ignore
                }
                if (INSTANCE == null) {
                    throw new IllegalStateException("Accessor not set");
                }
            }
            return INSTANCE;
        }

        public static void setInstance(NewWindowActionAccessor instance) {
            if (instance == null) {
                throw new IllegalArgumentException();
            }
            // The instance can be set only once; a second call fails even with the same object.
            if (INSTANCE != null) {
                throw new IllegalStateException("Accessor already set");
            }
            INSTANCE = instance;
        }

        protected abstract void setAgruments(Arguments args);

    }

}
