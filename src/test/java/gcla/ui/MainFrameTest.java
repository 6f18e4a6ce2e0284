/*
 * Starts the real main window once for all tests through Main.main, with the sample log and a
 * plugin jar installed, and keeps it in frame. Tests drive it from the test thread: onEdt and edt
 * run code on the Swing event thread and wait for it, and waitFor polls a condition there. The
 * find, menuItem, dialog, press and answer helpers locate components by type or text. Chart
 * actions send synthetic mouse and key events at points worked out from JFreeChart's rendering
 * entities. The open log, favorites, marks and time units are shared between tests, so many tests
 * open the sample again first.
 */
package gcla.ui;

import gcla.Main;
import gcla.actions.ItemSelectionActions;
import gcla.actions.OpenFile;
import gcla.actions.ViewGCLogAction;
import gcla.actions.spi.MenuEntriesProvider;
import gcla.api.GCLAConfig;
import gcla.api.GCLAConfigTest;
import gcla.graphs.GraphDefinition;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.DisplayTimeModel;
import gcla.model.FavoriteGraphsModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.model.TimeRangeSelectionModel;
import gcla.plugin.api.PluginsTest;
import gcla.plugin.spi.GCLAPlugin;
import gcla.util.jfreechart.ChartPanelEx;
import gcla.util.jfreechart.JFreeChartRecordElement;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Drives the main window through its own menus, buttons, key bindings and mouse handlers. It
 * needs a display; the build runs it under Xvfb. The tests run in name order, so the chart item
 * test makes the window's first selection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainFrameTest {

    /**
     * Shared by all tests of the class and removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Path sample;
    /**
     * The window that Main.main created; set once in start.
     */
    private static MainFrame frame;
    /**
     * The plugin jar, deleted after the class.
     */
    private static File plugin;

    /**
     * Its version text is what the About dialog test looks for; PluginsTest also names this class
     * in its bundled plugin jar.
     */
    public static class Plugin implements GCLAPlugin {
        @Override
        public String getVersion() {
            return "UI test plugin 2.0";
        }

        @Override
        public void initialize() {
        }
    }

    public static class MenuEntries implements MenuEntriesProvider {
        @Override
        public Collection<MenuEntry> getEntries() {
            // Adds an item under Tools/Plugin; the About test finds it as Tools, Plugin, Plugin
            // Entry.
            return Collections.singletonList(new MenuEntry("Tools/Plugin", new JMenuItem("Plugin Entry"), 0));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Installed before Main.main so the window starts with this plugin and its menu entry.
        plugin = PluginsTest.installPlugin("ui-plugin.jar", GCLAPlugin.class.getName(), Plugin.class.getName(),
                MenuEntriesProvider.class.getName(), MenuEntries.class.getName());
        sample = Paths.get(MainFrameTest.class.getResource("/gclog/sample.log").toURI());
        // The window started by New Window has a command line ending in gcla.Main --font-size 13,
        // which that test looks for.
        Main.main(new String[]{"--font-size", "13", sample.toString()});
        // Waits until a GCLog is in the context before the window is read.
        waitFor(() -> log() != null);
        // The frame is fetched on the event thread.
        frame = onEdt(MainFrame::get);
    }

    @AfterClass
    public static void removePlugin() {
        plugin.delete();
    }

    // ---- helpers

    interface Check {
        /**
         * Run on the event thread by waitFor, so it may read Swing state directly.
         */
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about ten seconds, and then fails; the pauses
     * happen off the event thread, so the window keeps working meanwhile.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (onEdt(check::ok)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static <T> T onEdt(Callable<T> callable) throws Exception {
        // invokeAndWait runs the task; get then returns its result or rethrows its exception
        // wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static void edt(Runnable runnable) throws Exception {
        // Must not be called on the event thread, where invokeAndWait throws an Error.
        SwingUtilities.invokeAndWait(runnable);
    }

    private static GCLog log() {
        return GCLAContext.lookup(GCLog.class);
    }

    private static GCLAElement selection() {
        return GCLAElementSelectionModel.getInstance().getSelectedElement();
    }

    /**
     * Returns once the context holds a GCLog object other than the one before, whose first file is
     * the given path; reopening the same file therefore has to produce a new GCLog.
     */
    private static void open(Path path) throws Exception {
        GCLog before = log();
        edt(() -> OpenFile.getAction(path.toUri()).performAction());
        waitFor(() -> log() != before && log().getGCLogFiles().get(0).getPath().equals(path));
    }

    /**
     * Depth-first search below root, each parent before its children; root itself is not included.
     */
    private static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(findAll((Container) c, type));
            }
        }
        return found;
    }

    /**
     * The first match in that order; throws IndexOutOfBoundsException when there is none.
     */
    private static <T extends Component> T find(Container root, Class<T> type) {
        return findAll(root, type).get(0);
    }

    private static JMenuItem menuItem(String... path) {
        // Walks the menu bar by item text; a JMenu's items are read through getMenuComponents,
        // since they live in its popup and not among its own components.
        Container menu = frame.getJMenuBar();
        for (String text : path) {
            Container next = null;
            for (Component c : menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents()) {
                // If several items share the text, the last one is used.
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                    next = (Container) c;
                }
            }
            assertNotNull(text, next);
            menu = next;
        }
        return (JMenuItem) menu;
    }

    /**
     * The showing dialog whose text holds the given text.
     */
    private static JDialog dialog(String text) throws Exception {
        // The lambda cannot assign a local variable, so it hands the found dialog back through
        // this list.
        List<JDialog> dialogs = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The title is joined with the label and text-field texts, so the text may be in
                // either.
                if (w instanceof JDialog && w.isShowing() && (((JDialog) w).getTitle() + text(w)).contains(text)) {
                    dialogs.add((JDialog) w);
                    return true;
                }
            }
            return false;
        });
        return dialogs.get(0);
    }

    /**
     * Texts of labels and text components, one per line in findAll order; button texts are not
     * included.
     */
    private static String text(Container root) {
        StringBuilder sb = new StringBuilder();
        for (Component c : findAll(root, Component.class)) {
            if (c instanceof JLabel) {
                sb.append(((JLabel) c).getText()).append('\n');
            } else if (c instanceof JTextComponent) {
                sb.append(((JTextComponent) c).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    private static void press(Container root, String buttonText) throws Exception {
        // Clicks only the first button whose text matches exactly.
        for (AbstractButton b : findAll(root, AbstractButton.class)) {
            if (buttonText.equals(b.getText())) {
                edt(b::doClick);
                return;
            }
        }
        fail(buttonText);
    }

    /**
     * Answers the option dialog showing the text: types the input, when given, and presses the
     * button.
     */
    private static void answer(String text, String input, String button) throws Exception {
        JDialog d = dialog(text);
        if (input != null) {
            // The first text field of the dialog, as in an input dialog.
            edt(() -> find(d, JTextField.class).setText(input));
        }
        press(d, button);
        // Waiting for the dialog to close keeps the next step from finding it again.
        waitFor(() -> !d.isShowing());
    }

    /**
     * Clicks the item of the popup menu that is showing.
     */
    private static void clickPopupItem(String text) throws Exception {
        // The first element of the selected path is the popup that is showing, so the step before
        // must have opened it.
        JPopupMenu popup = (JPopupMenu) onEdt(() -> MenuSelectionManager.defaultManager().getSelectedPath()[0]);
        for (MenuElement item : popup.getSubElements()) {
            if (((JMenuItem) item).getText().equals(text)) {
                edt(((JMenuItem) item)::doClick);
            }
        }
        // Hides the popup afterwards so that no menu stays open for the next step.
        edt(() -> popup.setVisible(false));
    }

    private static void selectLeaf(SelectionTreePanel panel, String name) throws Exception {
        edt(() -> {
            JTree tree = panel.tree;
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            // Visits leaves in tree order and selects the first one whose user object prints as
            // the name; fail inside edt reaches the test as an exception from invokeAndWait.
            for (DefaultMutableTreeNode leaf = root.getFirstLeaf(); leaf != null; leaf = leaf.getNextLeaf()) {
                if (name.equals(leaf.getUserObject().toString())) {
                    tree.setSelectionPath(new TreePath(leaf.getPath()));
                    return;
                }
            }
            fail(name);
        });
    }

    /**
     * Types the character in the tree, which opens its search field, then presses the keys there.
     */
    private static void search(SelectionTreePanel panel, char c, int... keyCodes) throws Exception {
        edt(() -> {
            // A KEY_PRESSED and a KEY_TYPED event for the character, the pair a real key press
            // produces.
            panel.tree.dispatchEvent(new KeyEvent(panel.tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
            panel.tree.dispatchEvent(new KeyEvent(panel.tree, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            JTextField field = find(find(panel, QuickSearchPanel.class), JTextField.class);
            for (int keyCode : keyCodes) {
                // Key codes reach the search field as presses only, as VK_DOWN then VK_ESCAPE.
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    private static GraphPanel showGraph(String title) throws Exception {
        selectLeaf(find(frame.getContentPane(), GraphSelectionPanel.class), title);
        // Ready when the content is a graph panel, the chart title ends with a colon, a space and
        // the title, and the chart has been drawn with data points; entities exist only after
        // drawing.
        waitFor(() -> frame.getLookup().lookup(ContentPanel.class) instanceof GraphPanel
                && mainChart().getChart().getTitle().getText().endsWith(": " + title)
                && !entities(mainChart(), XYItemEntity.class).isEmpty());
        return (GraphPanel) frame.getLookup().lookup(ContentPanel.class);
    }

    private static ChartPanelEx mainChart() {
        // The first chart panel in the shown content is the main chart; a graph panel's second one
        // is the time slider used in the zoom test.
        return find(frame.getLookup().lookup(ContentPanel.class), ChartPanelEx.class);
    }

    private static <T extends ChartEntity> List<T> entities(ChartPanelEx panel, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Rendering info is null before the chart is first drawn, which gives an empty list.
        if (panel.getChartRenderingInfo() != null) {
            for (Object e : panel.getChartRenderingInfo().getEntityCollection().getEntities()) {
                if (type.isInstance(e)) {
                    found.add(type.cast(e));
                }
            }
        }
        return found;
    }

    private static JButton toolbarButton(Action action) {
        for (JButton b : findAll(frame.getContentPane(), JButton.class)) {
            // Matched by the action object itself, not by button text.
            if (b.getAction() == action) {
                return b;
            }
        }
        throw new AssertionError(action);
    }

    private static Point center(ChartPanelEx panel, ChartEntity entity) {
        Rectangle bounds = entity.getArea().getBounds();
        // Entity areas are in the chart's Java2D coordinates; translateJava2DToScreen maps the
        // centre into the panel's coordinates, which mouse events use.
        return panel.translateJava2DToScreen(new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()));
    }

    private static void click(Component c, Point p, int modifiers, int count) throws Exception {
        // Sends only a MOUSE_CLICKED event, with count 2 for a double click; handlers that listen
        // for press or release see nothing.
        edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, p.x, p.y, count, false, MouseEvent.BUTTON1)));
    }

    /**
     * Presses the keys in the component, as when it has the focus: its own key bindings and those
     * of the components around it come first.
     */
    private static void key(Component focused, KeyStroke keyStroke) throws Exception {
        // Queued with invokeLater instead of awaited, so a key that opens a modal dialog does not
        // hold up the test; callers wait afterwards with waitFor or dialog. redispatchEvent skips
        // the focus manager's own dispatching, so the component needs no real focus.
        SwingUtilities.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(focused, new KeyEvent(focused,
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), keyStroke.getModifiers(), keyStroke.getKeyCode(), KeyEvent.CHAR_UNDEFINED)));
    }

    /**
     * Whether the chart shows what it would show when drawn again now.
     */
    private static boolean showsCurrentState(ChartPanelEx panel) throws Exception {
        return onEdt(() -> {
            // Paints the current picture, then fires a chart change so that the next paint redraws
            // from the model; equal pixels mean the picture shown was up to date.
            int[] shown = image(panel);
            panel.getChart().fireChartChanged();
            return Arrays.equals(shown, image(panel));
        });
    }

    private static int[] image(ChartPanelEx panel) {
        // An off-screen copy at the panel's current size; a zero width or height makes the
        // BufferedImage constructor throw.
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        panel.paint(g);
        g.dispose();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static void drop(String text) throws Exception {
        DropTarget target = frame.getDropTarget();
        // Calls the frame's drop handling directly with a drop event whose data is plain text, a
        // path or a URL, as when a string is dragged in.
        edt(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return new StringSelection(text);
            }
        }));
    }

    /**
     * Presses a button of an AWT file dialog with the mouse, as its buttons take no other input.
     */
    private static void pressFileDialogButton(FileDialog dialog, String label) throws Exception {
        for (Button button : findAll(dialog, Button.class)) {
            // The label is a regular expression, so one pattern such as OK|Open matches either
            // text.
            if (button.getLabel().matches(label)) {
                Point p = button.getLocationOnScreen();
                // A Robot moves the real pointer and clicks the button's centre, which needs the
                // dialog showing on screen.
                Robot robot = new Robot();
                robot.mouseMove(p.x + button.getWidth() / 2, p.y + button.getHeight() / 2);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                return;
            }
        }
        fail(label);
    }

    /**
     * Clicks the window's button with the tooltip, without waiting for the click to end.
     */
    private static void clickLater(String tooltip) {
        for (JButton b : findAll(frame.getContentPane(), JButton.class)) {
            if (tooltip.equals(b.getToolTipText())) {
                // invokeLater lets the click open a modal dialog without holding up the test;
                // every button with the tooltip is clicked.
                SwingUtilities.invokeLater(b::doClick);
            }
        }
    }

    private static FileDialog fileDialog() throws Exception {
        List<FileDialog> dialogs = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // A file dialog counts as ready once its AWT buttons exist.
                if (w instanceof FileDialog && w.isShowing() && !findAll(w, Button.class).isEmpty()) {
                    dialogs.add((FileDialog) w);
                    return true;
                }
            }
            return false;
        });
        // A further pause before the dialog's controls are used.
        Thread.sleep(500);
        return dialogs.get(0);
    }

    // ---- open

    @Test
    public void logGivenOnTheCommandLineIsShown() throws Exception {
        // The log was given on the command line; opening it again clears state that earlier tests
        // left behind.
        open(sample);
        // The title names the file and its sequence numbers; the sample alone shows as sequence 0.
        waitFor(() -> frame.getTitle().equals("sample.log [Sequence: 0]"));
        GraphPanel panel = (GraphPanel) onEdt(() -> frame.getLookup().lookup(ContentPanel.class));
        assertNotNull("the first graph is shown", panel);
        // The sample gives six tables at the root of the table tree.
        assertEquals(6, onEdt(() -> ((DefaultMutableTreeNode) find(frame.getContentPane(), TableSelectionPanel.class).tree.getModel().getRoot()).getChildCount()).intValue());
    }

    @Test
    public void droppedRotatedFileOpensTheSeriesWhenAsked() throws Exception {
        // Both files share this header, so the dropped gc.log.1 is offered together with gc.log.0.
        String header = "[GCHH header: start time ms : 1598634000000]\n[GCHH header: jvm arguments : -XX:+UseGCLogFileRotation]\n"
                + "1.0: [HMPH mapped unmapped maps ]\n";
        File dir = tmp.newFolder();
        Files.write(dir.toPath().resolve("gc.log.0"), (header + "1.1: [HMP 1 2 3 ]\n").getBytes("UTF-8"));
        Path named = Files.write(dir.toPath().resolve("gc.log.1"), (header + "2.1: [HMP 4 5 6 ]\n").getBytes("UTF-8"));
        drop(named.toString());
        // Yes opens both files; the title then shows the series name with sequences 0 and 1.
        answer("Do you want to open all 2 logs", null, "Yes");
        waitFor(() -> frame.getTitle().equals("gc.log [Sequences: 0, 1]"));
    }

    @Test
    public void droppedUrlIsDownloadedAndOpened() throws Exception {
        // Port 0 lets the system choose a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/logs/served.log", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = Files.readAllBytes(sample);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
        });
        server.start();
        try {
            // A dropped http URL is downloaded and opened; the title starts with the file name
            // from the URL path.
            drop("http://localhost:" + server.getAddress().getPort() + "/logs/served.log");
            waitFor(() -> frame.getTitle().startsWith("served.log"));
        } finally {
            // Stopping with no delay frees the port even when the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void fileThatIsNoLogGetsAnError() throws Exception {
        Path notes = Files.write(tmp.newFile("notes.txt").toPath(), "just text\n".getBytes("UTF-8"));
        GCLog before = log();
        drop(notes.toString());
        answer("does not look like", null, "OK");
        // The open log is still the one from before the error.
        assertSame(before, log());
        // a file that cannot be read gets the reason
        drop(tmp.newFolder("folder").toString());
        // A folder cannot be read as a file, and the message says so.
        answer("Failed to read", null, "OK");
        assertSame(before, log());
    }

    @Test
    public void fileMenuOpensTheChosenFileAndRecentFiles() throws Exception {
        File dir = tmp.newFolder();
        // The recent-files menu is looked up below by the text of this real path.
        Path copy = Files.copy(sample, dir.toPath().resolve("chosen.log")).toRealPath();
        // The file dialog opens in the last selected directory.
        GCLAConfig.setLastSelectedDir(dir.getPath());
        // invokeLater, because the file dialog is modal and invokeAndWait would wait until it
        // closed.
        SwingUtilities.invokeLater(menuItem("File", "Open File...")::doClick);
        FileDialog dialog = fileDialog();
        // The second AWT list of the dialog is taken as the file list; its chosen.log item is
        // selected.
        java.awt.List files = findAll(dialog, java.awt.List.class).get(1);
        for (int i = 0; i < files.getItemCount(); i++) {
            if (files.getItem(i).equals("chosen.log")) {
                files.select(i);
            }
        }
        pressFileDialogButton(dialog, "OK|Open");
        waitFor(() -> frame.getTitle().startsWith("chosen.log"));

        // Opens another log, so the recent-files entry has a different file to switch to.
        open(sample);
        // Each recent file is a menu item named by its path.
        edt(menuItem("File", "Recent Files", copy.toString())::doClick);
        waitFor(() -> frame.getTitle().startsWith("chosen.log"));
    }

    // ---- graphs and tables

    @Test
    public void graphTreeShowsTheChosenGraphAndFavorites() throws Exception {
        open(sample);
        GraphSelectionPanel graphs = find(frame.getContentPane(), GraphSelectionPanel.class);
        // a first search that finds nothing, started from a leaf in a folded branch, ends
        edt(() -> graphs.tree.collapseRow(0));
        // No graph name starts with q; Escape closes the search and leaves it hidden.
        search(graphs, 'q', KeyEvent.VK_ESCAPE);
        assertFalse(find(graphs, QuickSearchPanel.class).isVisible());
        // typing in the tree searches the graph names
        edt(() -> {
            graphs.tree.dispatchEvent(new KeyEvent(graphs.tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_D, 'D'));
            graphs.tree.dispatchEvent(new KeyEvent(graphs.tree, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'D'));
            JTextField search = find(find(graphs, QuickSearchPanel.class), JTextField.class);
            // The text is set directly instead of typed; after Escape, the Distribution graph
            // found by Distr is the one shown.
            search.setText("Distr");
            search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        waitFor(() -> mainChart().getChart().getTitle().getText().endsWith(": Distribution"));

        // The selected leaf's graph definition, taken before its star is toggled.
        GraphDefinition gd = graphs.getLookup().lookup(GraphDefinition.class);
        // The toggle button in the chart is the favorite star.
        edt(find(mainChart(), JToggleButton.class)::doClick);
        assertTrue(FavoriteGraphsModel.getModel().contains(gd.getID()));
        edt(menuItem("View", "Graphs", "Favorite Graphs")::doClick);
        // With favorites only, the tree holds just the one starred graph.
        assertEquals(1, onEdt(() -> ((DefaultMutableTreeNode) graphs.tree.getModel().getRoot()).getLeafCount()).intValue());
        // unstarring the last favorite leaves nothing to show
        edt(find(mainChart(), JToggleButton.class)::doClick);
        assertEquals(0, onEdt(() -> ((DefaultMutableTreeNode) graphs.tree.getModel().getRoot()).getChildCount()).intValue());
        // With nothing left to show, the frame's lookup has no content panel.
        assertNull(frame.getLookup().lookup(ContentPanel.class));
        // searching the empty tree finds nothing
        search(graphs, 'q', KeyEvent.VK_DOWN, KeyEvent.VK_ESCAPE);
        edt(menuItem("View", "Graphs", "All Graphs")::doClick);
        // All 20 graphs are listed again.
        assertEquals(20, onEdt(() -> ((DefaultMutableTreeNode) graphs.tree.getModel().getRoot()).getLeafCount()).intValue());

        // starring one of the graphs that share a title keeps it shown
        GraphDefinition second = onEdt(() -> {
            List<DefaultMutableTreeNode> same = new ArrayList<>();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) graphs.tree.getModel().getRoot();
            for (DefaultMutableTreeNode leaf = root.getFirstLeaf(); leaf != null; leaf = leaf.getNextLeaf()) {
                // Two leaves have this title; selecting the second one checks that starring keeps
                // that graph and not the first.
                if ("VMEM Mapping Stats".equals(leaf.getUserObject().toString())) {
                    same.add(leaf);
                }
            }
            graphs.tree.setSelectionPath(new TreePath(same.get(1).getPath()));
            return graphs.getLookup().lookup(GraphDefinition.class);
        });
        edt(find(mainChart(), JToggleButton.class)::doClick);
        // The same definition object is still selected after starring.
        assertSame(second, graphs.getLookup().lookup(GraphDefinition.class));
        assertTrue(find(mainChart(), JToggleButton.class).isSelected());
        edt(find(mainChart(), JToggleButton.class)::doClick);
        // Unstarring removes it again, so later tests find no favorite left from here.
        assertFalse(FavoriteGraphsModel.getModel().contains(second.getID()));
    }

    @Test
    public void seriesAreHiddenBySelectorAndLegendAndTheLegendTellsStatistics() throws Exception {
        open(sample);
        showGraph("Old Gen");
        XYPlot plot = mainChart().getChart().getXYPlot();
        // The series selector opens a popup of series items; clicking New GC - Heap Use Old Gen
        // hides series 0.
        edt(find(frame.getContentPane(), PlotSeriesSelector.class)::doClick);
        clickPopupItem("New GC - Heap Use Old Gen");
        assertFalse(plot.getRenderer().isSeriesVisible(0));

        LegendItemEntity legend = entities(mainChart(), LegendItemEntity.class).get(0);
        // A click on the first legend item shows the hidden series again.
        click(mainChart(), center(mainChart(), legend), 0, 1);
        assertTrue(plot.getRenderer().isSeriesVisible(0));
        Point p = center(mainChart(), legend);
        // The tooltip is asked for at that point through a MOUSE_MOVED event.
        String tooltip = onEdt(() -> mainChart().getToolTipText(new MouseEvent(mainChart(), MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false)));
        // The legend tooltip gives statistics for the selected time range; this series has one
        // item in the sample.
        assertTrue(tooltip, tooltip.contains("Selected TimeRange Statistics") && tooltip.contains("Items:</td><td style='padding: 0px 5px 10px 5px'>1"));
    }

    @Test
    public void visibleTimeRangeFollowsZoomTimePanelAndSlider() throws Exception {
        open(sample);
        GraphPanel panel = showGraph("New Gen");
        TimeRangeSelectionModel model = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        XYPlot plot = mainChart().getChart().getXYPlot();
        // a zoom of the main chart
        edt(() -> plot.getDomainAxis().setRange(new Range(1e9, 2e9)));
        assertEquals(2000, model.getSelection().getEnd().getInUnits(TimeUnit.MILLISECONDS));
        TimeSelectionPanel time = find(frame.getContentPane(), TimeSelectionPanel.class);
        // The time panel's second text field holds the end time.
        assertEquals("2.000 sec.", onEdt(() -> findAll(time, JTextField.class).get(1).getText()));
        // typed in the time panel
        edt(() -> {
            findAll(time, JTextField.class).get(0).setText("1.5");
            // The start of 1.5 and end of 3 seconds take effect on the action event, and the axis
            // becomes 1.5e9 to 3e9.
            findAll(time, JTextField.class).get(1).setText("3");
            findAll(time, JTextField.class).get(1).postActionEvent();
        });
        assertEquals(new Range(1.5e9, 3e9), plot.getDomainAxis().getRange());
        // dragged on the slider
        ChartPanelEx slider = findAll(panel, ChartPanelEx.class).get(1);
        // The slider's data area has no width until it is laid out and drawn.
        waitFor(() -> slider.getScreenDataArea().getWidth() > 0);
        Rectangle area = onEdt(() -> slider.getScreenDataArea().getBounds());
        edt(() -> {
            // The slider spans the whole log, 1.0 to 3.5 s, so a drag from the data area's left
            // edge to its middle selects about 1.0 to 2.25 s.
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, area.x, area.y + 5, 1, false, MouseEvent.BUTTON1));
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, area.x + area.width / 2, area.y + 5, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(1.0, model.getSelection().getStart().getAs(TimeUnit.SECONDS), 0.01);
        assertEquals(2.25, model.getSelection().getEnd().getAs(TimeUnit.SECONDS), 0.05);
        // All brings back the whole log, which ends at 3.5 s.
        press(time, "All");
        assertEquals(3500, model.getSelection().getEnd().getInUnits(TimeUnit.MILLISECONDS));
    }

    @Test
    public void tableRowSelectsItsRecord() throws Exception {
        open(sample);
        selectLeaf(find(frame.getContentPane(), TableSelectionPanel.class), "GC Records");
        waitFor(() -> frame.getLookup().lookup(ContentPanel.class) instanceof TablePanel);
        assertNull("the graph tree selection is cleared", find(frame.getContentPane(), GraphSelectionPanel.class).getLookup().lookup(GraphDefinition.class));
        JTable table = find(frame.getLookup().lookup(ContentPanel.class), JTable.class);
        // Column 3 of the GC Records table is the peak field.
        assertEquals("peak", table.getColumnName(3));
        edt(() -> table.setRowSelectionInterval(1, 1));
        assertEquals(13, selection().getLogLineNumber());
        assertTrue(onEdt(() -> text(find(frame.getContentPane(), InfoPanel.class))).contains("[GCD Old true 2048"));
        key(table, (KeyStroke) ItemSelectionActions.PREVIOUS.getValue(Action.ACCELERATOR_KEY));
        waitFor(() -> table.getSelectedRow() == 0 && selection().getLogLineNumber() == 11);
    }

    // ---- selection

    @Test
    public void chartItemSelectionIsShownNavigatedAndCopied() throws Exception {
        open(sample);
        showGraph("Distribution");
        XYItemEntity item = null;
        for (XYItemEntity e : entities(mainChart(), XYItemEntity.class)) {
            if (e.getSeriesIndex() == 0 && e.getItem() == 0) {
                item = e;
            }
        }
        click(mainChart(), center(mainChart(), item), 0, 1);
        JFreeChartRecordElement selected = (JFreeChartRecordElement) selection();
        assertEquals(0, selected.itemIndex);
        String info = onEdt(() -> find(find(frame.getContentPane(), InfoPanel.class), JEditorPane.class).getText());
        // The info panel shows the plotted value, 128, in bold.
        assertTrue(info, info.contains("<b>128</b>"));
        assertEquals("New Gen Objects: [1.000 sec.; 128.0000 MB] (line 11)", onEdt(() -> text(find(frame.getContentPane(), StatusBar.class))).trim());

        // The tooltip over 128 in the info panel names the field and describes it.
        assertTrue(infoTooltip("128").contains("<b>Heap / new</b><br>New generation in use after the collection (MB)"));
        Point p = center(mainChart(), item);
        assertTrue(onEdt(() -> mainChart().getToolTipText(new MouseEvent(mainChart(), MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false))).contains("128.000 MB"));

        // the first selection enables what needs one; the toolbar button and the key move along
        // the series, and the chart shows where
        JButton next = toolbarButton(ItemSelectionActions.NEXT);
        assertTrue(next.isEnabled() && toolbarButton(ViewGCLogAction.getAction()).isEnabled() && menuItem("Edit", "Marks", "Add Mark").isEnabled());
        edt(next::doClick);
        assertEquals(13, selection().getLogLineNumber());
        assertFalse(next.isEnabled());
        // The chart has been redrawn for the new selection.
        assertTrue(showsCurrentState(mainChart()));
        key(mainChart(), (KeyStroke) ItemSelectionActions.PREVIOUS.getValue(Action.ACCELERATOR_KEY));
        waitFor(() -> selection().equals(selected) && next.isEnabled());
        // The Shift plus menu-shortcut C binding copies the selection's description and its log
        // line to the system clipboard.
        mainChart().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK)).actionPerformed(null);
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied, copied.startsWith("New Gen Objects: [1.000 sec.; 128.0000 MB]\n2020-08-28T10:00:01.000-0700: 1.000: [GCD New"));
    }

    /**
     * The info panel's tooltip for the first word of its text that starts with the given text.
     */
    private static String infoTooltip(String word) throws Exception {
        JEditorPane pane = find(find(frame.getContentPane(), InfoPanel.class), JEditorPane.class);
        return onEdt(() -> {
            // indexOf finds the word after a space and +1 skips that space; a missing word gives
            // -1 plus 1, the start of the text.
            int idx = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(" " + word) + 1;
            // modelToView gives the character's box; the tooltip is asked for just inside its left
            // edge, at half its height.
            Rectangle r = pane.modelToView(idx);
            return pane.getToolTipText(new MouseEvent(pane, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 1, r.y + r.height / 2, 0, false));
        });
    }

    @Test
    public void infoPanelStarsTheFieldsADerivedValueComesFrom() throws Exception {
        open(sample);
        showGraph("New & Old GC - AfterCollection/Peak/Max");
        // the first series plots the value after collection, the sum of the generations
        for (XYItemEntity e : entities(mainChart(), XYItemEntity.class)) {
            // Clicks each point of series 0, which leaves one of them selected.
            if (e.getSeriesIndex() == 0) {
                click(mainChart(), center(mainChart(), e), 0, 1);
            }
        }
        String derived = "<br><font color='gray'><i>The selected value on the chart is derived from this field";
        // 600* is the old generation value, starred as a field the plotted value is derived from.
        assertTrue(infoTooltip("600*").contains("Old generation in use after the collection (MB)" + derived));
        assertFalse("the peak is not a source", infoTooltip("1024").contains(derived));
    }

    @Test
    public void logViewShowsTheSelectedLineAndFindShowsMatches() throws Exception {
        open(sample);
        showGraph("PMEM Mapping Sizes");
        // A double click on a point opens the GC log view with that record's line selected, index
        // 14 of the list.
        click(mainChart(), center(mainChart(), entities(mainChart(), XYItemEntity.class).get(0)), 0, 2);
        JList<?> lines = find(dialog("GC Log: sample.log"), JList.class);
        assertEquals(14, lines.getSelectedIndex());

        // invokeLater, because Find opens a modal input dialog.
        SwingUtilities.invokeLater(menuItem("Edit", "Find...")::doClick);
        // Searching for hmv selects index 15, and Find Next then selects 16.
        answer("Find in the GC log:", "hmv", "OK");
        waitFor(() -> lines.getSelectedIndex() == 15);
        edt(menuItem("Edit", "Find Next")::doClick);
        waitFor(() -> lines.getSelectedIndex() == 16);
        // Shift+Enter on the chart moves the log view back to index 14, the selected point's line.
        key(mainChart(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK));
        waitFor(() -> lines.getSelectedIndex() == 14);
    }

    @Test
    public void summaryAndSnapshotButtons() throws Exception {
        open(sample);
        showGraph("Distribution");
        // The summary dialog is modal, so it is opened with clickLater and closed by answer.
        clickLater("GC Log Summary");
        answer("Machine Name", null, "OK");

        File dir = tmp.newFolder();
        GCLAConfig.setLastSelectedDir(dir.getPath());
        // Saves the shown graph; the file dialog opens in the folder set just above.
        clickLater("Save the Shown Graph or Table as an Image");
        FileDialog dialog = fileDialog();
        List<TextField> fields = findAll(dialog, TextField.class);
        // The last text field of the AWT dialog takes the file name.
        fields.get(fields.size() - 1).setText("graph.png");
        pressFileDialogButton(dialog, "Save");
        File png = new File(dir, "graph.png");
        waitFor(png::isFile);
        // A pause, so the image is read only after it has been written.
        Thread.sleep(500);
        // The image is as wide as the shown content panel.
        assertEquals(frame.getLookup().lookup(ContentPanel.class).getWidth(), ImageIO.read(png).getWidth());
    }

    // ---- marks

    @Test
    public void marksAreAddedShownEditedHiddenAndDeleted() throws Exception {
        open(sample);
        MarksModel marks = GCLAContext.lookup(MarksModel.class);
        // Marks are kept per log UID between runs, so user marks left by earlier tests are removed
        // first.
        for (Mark kept : new ArrayList<>(marks.getMarks(Mark.USER_CATEGORY))) {
            marks.removeMark(kept);
        }
        showGraph("Perm Gen");
        click(mainChart(), center(mainChart(), entities(mainChart(), XYItemEntity.class).get(0)), 0, 1);
        // Shift+M on the selected point asks for a label and adds a user mark there, which then
        // becomes the selection.
        key(mainChart(), KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK));
        answer("Enter Mark Label", "peak mark", "OK");
        Mark mark = (Mark) selection();
        assertEquals("peak mark", marks.getMarks(Mark.USER_CATEGORY).first().getLabel());
        // The markline entity appears once the chart is redrawn with the mark.
        waitFor(() -> entities(mainChart(), Markline.class).size() == 1);

        // a click on the label of the selected mark edits it in place
        Markline markline = entities(mainChart(), Markline.class).get(0);
        // A point 8 units right of and 5 below the markline's top-left corner in Java2D space,
        // over its label.
        Point label = mainChart().translateJava2DToScreen(new Point2D.Double(markline.getArea().getBounds().x + 8, markline.getArea().getBounds().y + 5));
        click(mainChart(), label, 0, 1);
        JTextField field = onEdt(() -> find(mainChart(), JTextField.class));
        edt(() -> {
            field.setText("renamed");
            // what losing the focus does, as the end of every edit
            for (FocusListener listener : field.getFocusListeners()) {
                listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
            }
        });
        // The edit is kept in the mark object that was selected.
        assertEquals("renamed", mark.getLabel());

        // A Shift-click on the markline hides its label.
        click(mainChart(), center(mainChart(), entities(mainChart(), Markline.class).get(0)), InputEvent.SHIFT_MASK, 1);
        assertFalse(Markline.isLabelVisible(mark));
        edt(find(frame.getContentPane(), VisibleMarklinesSelector.class)::doClick);
        // Unchecking the user category hides its marks from the chart.
        clickPopupItem(Mark.USER_CATEGORY);
        assertFalse(marks.getCategoriesModel().isVisible(Mark.USER_CATEGORY));
        waitFor(() -> entities(mainChart(), Markline.class).isEmpty());
        edt(find(frame.getContentPane(), VisibleMarklinesSelector.class)::doClick);
        clickPopupItem("Show All");
        waitFor(() -> entities(mainChart(), Markline.class).size() == 1);

        // Delete removes the selected mark and clears the selection.
        key(mainChart(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        waitFor(() -> marks.getMarks(Mark.USER_CATEGORY).isEmpty() && selection() == null);
    }

    // ---- time display

    @Test
    public void timeUnitsSwitchAxesAndTimePanelAndAreKept() throws Exception {
        open(sample);
        showGraph("New Gen");
        click(mainChart(), center(mainChart(), entities(mainChart(), XYItemEntity.class).get(0)), 0, 1);
        edt(menuItem("View", "Time Units", "Minutes")::doClick);
        waitFor(() -> mainChart().getChart().getXYPlot().getDomainAxis().getLabel().equals("Uptime (Minutes)"));
        // The status bar shows the selected point's time in minutes.
        assertTrue(onEdt(() -> text(find(frame.getContentPane(), StatusBar.class))).contains(" min.;"));
        TimeSelectionPanel time = find(frame.getContentPane(), TimeSelectionPanel.class);
        assertTrue(onEdt(() -> findAll(time, JTextField.class).get(0).getText()).endsWith("min."));
        // The unit is saved to the config as MINUTES.
        GCLAConfigTest.savedConfig("DisplayTimeUnits", "MINUTES");

        // a click on the time axis label offers the units
        waitFor(() -> ((gcla.util.jfreechart.NumberAxisEx) mainChart().getChart().getXYPlot().getDomainAxis()).getLabelBounds() != null);
        // The label bounds exist only once the axis has been drawn.
        Rectangle axisLabel = ((gcla.util.jfreechart.NumberAxisEx) mainChart().getChart().getXYPlot().getDomainAxis()).getLabelBounds().getBounds();
        ChartEntity axis = null;
        // Looks for the axis entity that covers the label's centre, where the click below goes.
        for (ChartEntity e : entities(mainChart(), org.jfree.chart.entity.AxisEntity.class)) {
            if (e.getArea().contains(axisLabel.getCenterX(), axisLabel.getCenterY())) {
                axis = e;
            }
        }
        assertNotNull(axis);
        click(mainChart(), new Point((int) axisLabel.getCenterX(), (int) axisLabel.getCenterY()), 0, 1);
        // Seconds puts the units back for later tests.
        clickPopupItem("Seconds");
        assertEquals(DisplayTimeModel.Units.SECONDS, GCLAContext.lookup(DisplayTimeModel.class).getUnits());
    }

    // ---- the rest of the window

    @Test
    public void aboutListsPluginsAndPluginMenuEntriesAreAdded() throws Exception {
        // Tools, Plugin, Plugin Entry comes from MenuEntries.
        assertNotNull(menuItem("Tools", "Plugin", "Plugin Entry"));
        SwingUtilities.invokeLater(menuItem("Help", "About")::doClick);
        // The About dialog lists the installed plugin's version.
        JDialog about = dialog("UI test plugin 2.0");
        assertTrue(text(about).contains("GCLogAnalyzer2 development version"));
        press(about, "OK");
    }

    @Test
    public void newWindowStartsAnotherProcess() throws Exception {
        edt(menuItem("File", "New Window")::doClick);
        String child = null;
        // Polls ps for up to ten seconds for a process whose command line ends in gcla.Main
        // --font-size 13.
        for (int i = 0; i < 100 && child == null; i++) {
            Thread.sleep(100);
            Process ps = new ProcessBuilder("ps", "-eo", "pid,args").start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream(), "UTF-8"))) {
                for (String line; (line = br.readLine()) != null;) {
                    if (line.endsWith("gcla.Main --font-size 13")) {
                        // The first field of the trimmed ps line is the process ID.
                        child = line.trim().split(" ")[0];
                    }
                }
            }
        }
        assertNotNull(child);
        // Ends the child so that it does not outlive the test run.
        new ProcessBuilder("kill", child).start().waitFor();
    }

    @Test
    public void windowBoundsSplitsAndChartOptionsAreKept() throws Exception {
        open(sample);
        showGraph("Distribution");
        edt(() -> frame.setBounds(20, 30, 1000, 700));
        // Bounds are saved as x, y, width and height joined by x, as 20x30x1000x700.
        GCLAConfigTest.savedConfig("WindowBounds", "20x30x1000x700");
        // The second split pane's divider is saved under SplitPane1.
        edt(() -> findAll(frame.getContentPane(), JSplitPane.class).get(1).setDividerLocation(300));
        GCLAConfigTest.savedConfig("SplitPane1", "300");
        // The chart's own popup menu holds the shape option; once clicked it is saved as 1.
        for (MenuElement item : mainChart().getPopupMenu().getSubElements()) {
            if (((JMenuItem) item).getText().equals("Use GC Type-specific shapes")) {
                edt(((JMenuItem) item)::doClick);
            }
        }
        GCLAConfigTest.savedConfig("USE_GC_TYPE_SPECIFIC_SHAPES", "1");
    }
}
