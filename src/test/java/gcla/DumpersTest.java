/*
 * Checks the graph definitions built from a sample GC log, what the HTML, PNG and JSON dumpers
 * write from them, and how a chart draws around a value that is no number. The sample is loaded
 * once per class into static state: the log, its display time model and the plot data provider.
 * The log and model are put in the context lookup before the provider is built. The first three
 * tests read that shared state, and the JSON test changes the time model.
 */
package gcla;

import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.api.PlotDataProvider;
import gcla.plugin.api.PluginsTest;
import gcla.util.GCLogFilesSupport;
import gcla.util.jfreechart.JFreeChartSupport;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.lookup.Lookups;

import static org.junit.Assert.*;

public class DumpersTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so one test's dumps never meet
     * another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Path sample;
    private static GCLog gcLog;
    private static DisplayTimeModel dtm;
    private static PlotDataProvider provider;

    @BeforeClass
    public static void load() throws Exception {
        // Paths.get on the resource URI works only while the sample is a plain file on the
        // classpath, not an entry in a jar.
        sample = Paths.get(DumpersTest.class.getResource("/gclog/sample.log").toURI());
        gcLog = GCLog.loadFrom(GCLogFilesSupport.findGCLogFiles(sample), null);
        dtm = new DisplayTimeModel(gcLog);
        GCLAContext.init(Lookups.fixed(gcLog, dtm), false);
        provider = new PlotDataProvider(gcLog);
    }

    /**
     * The last graph of that title whose first series has that label.
     */
    private static GraphDefinition graph(String category, String title, String firstSeries) {
        // Scanning from the end makes the last match win when graphs share category, title and
        // first label. Two "VMEM Caching Sizes" graphs start with "Cached", one over HMV records
        // and one over the "All" rows, and the later one is returned.
        for (int i = provider.getGraphsCount() - 1; i >= 0; i--) {
            GraphDefinition gd = provider.getGraphDefinition(i);
            if (gd.getCategoryName().equals(category) && gd.getTitle().equals(title)
                    && gd.getGraphData().get(0).getLabel().equals(firstSeries)) {
                return gd;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * A record without a value makes the converter return null, and unboxing that to double throws
     * NullPointerException, so only items known to hold a value are read.
     */
    private static double value(GraphDefinition gd, int series, int item) {
        DataSeries ds = gd.getGraphData().get(series);
        return ds.getConverter().getValue(ds.getData().get(item));
    }

    @Test
    public void graphsAreOrderedAndCarryTheirFilteredConvertedRecords() {
        assertEquals(20, provider.getGraphsCount());
        assertEquals("New & Old GC - AfterCollection/Peak/Max", provider.getGraphName(0));
        assertEquals("Virtual Use Peak/Max", provider.getGraphName(5));
        assertEquals("Non ZST Heap Management", provider.getGraphCategory(6));
        // Distinctness matters because the JSON dump names each graph's file by its default
        // save-as name, and a duplicate would overwrite another graph's file.
        Set<Integer> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < provider.getGraphsCount(); i++) {
            ids.add(provider.getGraphDefinition(i).getID());
            names.add(provider.getGraphDefinition(i).getDefaultSaveAsFileName());
        }
        assertEquals(20, ids.size());
        assertEquals(20, names.size());

        GraphDefinition heap = graph("Java Heap Use", "New & Old GC - AfterCollection/Peak/Max", "New GC After Collection");
        assertEquals(768.0, value(heap, 0, 0), 0.0);
        assertEquals("the old GC has no old gen value, so no value after collection", 0, heap.getGraphData().get(3).getData().size());
        assertEquals(2048.0, value(heap, 4, 0), 0.0);
        assertEquals(1, heap.getGraphData().get(4).getData().size());
        assertTrue(graph("Java Heap Use", "Virtual Use Peak/Max", "New Gen Max").getGraphData().get(1).getData().isEmpty());

        // bytes shown in megabytes
        assertEquals(1.0, value(graph("Java Heap Use", "New Gen", "New GC - Heap Use New Gen"), 2, 0), 0.0);
        // 1024 MB is 1073741824 bytes at 1048576 bytes to the megabyte.
        assertEquals(1024.0, value(graph("Non ZST Heap Management", "PMEM Mapping Sizes", "Total Mapped"), 0, 0), 0.0);
        GraphDefinition perSpace = graph("Non ZST Heap Management", "VMEM Caching Sizes", "New Gen Cached");
        // 3 MB is 3145728 bytes in the cached column.
        assertEquals(3.0, value(perSpace, 0, 0), 0.0);
        assertTrue(perSpace.getGraphData().get(3).getData().isEmpty());
        // the graph over the "All" rows, not the one of the same title over HMV records
        assertEquals(5.0, value(graph("Non ZST Heap Management", "VMEM Caching Sizes", "Cached"), 0, 0), 0.0);
    }

    @Test
    public void htmlDumpWritesThePageAndAPngPerGraphWithData() throws Exception {
        File dir = tmp.newFolder("html");
        HTMLDumper.dump(gcLog, provider, sample.toString(), dir.getPath());
        // The PNGs go to the png-files subfolder, against which the fname entries of graphs.js are
        // resolved below.
        PNGDumper.dump(provider, dir + File.separator + "png-files", 400, 300);

        String page = new String(Files.readAllBytes(dir.toPath().resolve("all-graphs.html")), Charset.defaultCharset());
        assertTrue(page.contains("<h1>sample.log</h1>"));
        assertTrue(page.contains("<td>Os Name</td><td>Linux</td>"));
        assertTrue(page.contains("Generated using"));
        assertTrue(new File(dir, "scripts.js").isFile() && new File(dir, "style.css").isFile());

        String js = new String(Files.readAllBytes(dir.toPath().resolve("graphs.js")), Charset.defaultCharset());
        // graphs.js is a script; parsing from its first '{' skips the text before the JSON object
        // that holds the graphs array.
        JsonArray graphs = JsonParser.parseString(js.substring(js.indexOf('{'))).getAsJsonObject().getAsJsonArray("graphs");
        assertEquals(provider.getGraphsCount(), graphs.size());
        for (int i = 0; i < graphs.size(); i++) {
            JsonObject graph = graphs.get(i).getAsJsonObject();
            assertEquals(provider.getGraphName(i), graph.get("title").getAsString());
            String fname = graph.get("fname").getAsString();
            // A graph without data is listed with fname "nodata" and gets no image. Every other
            // entry names a PNG whose width must be the 400 passed to the PNG dump.
            assertEquals(provider.getGraphDefinition(i).hasData(), !"nodata".equals(fname));
            if (!"nodata".equals(fname)) {
                BufferedImage png = ImageIO.read(new File(dir, "png-files/" + fname));
                assertEquals(400, png.getWidth());
            }
        }
    }

    @Test
    public void jsonDumpHoldsThePointsInDisplayTime() throws Exception {
        File dir = tmp.newFolder("json");
        GraphDefinition newGen = graph("Java Heap Use", "New Gen", "New GC - Heap Use New Gen");
        File file = new File(dir, newGen.getDefaultSaveAsFileName() + ".json");

        JSONDumper.dump(provider, dir.getPath());
        // One file per graph holds only while the save-as names stay distinct.
        assertEquals(provider.getGraphsCount(), dir.list().length);
        JsonObject json = parse(file);
        assertEquals("New Gen", json.get("title").getAsString());
        assertEquals("Uptime (Seconds)", json.get("xlabel").getAsString());
        JsonObject series = json.getAsJsonArray("series").get(0).getAsJsonObject();
        assertEquals("New GC - Heap Use New Gen", series.get("label").getAsString());
        assertEquals("MB", series.get("units").getAsString());
        // Each point is [x, y]: uptime 1.0 s and 128 MB.
        assertEquals("[[1.0,128.0]]", series.get("points").toString());

        // Absolute UTC time changes the x label and turns each x into a zoned date-time string:
        // the log's start plus the point's uptime of 1 s.
        dtm.setUnits(DisplayTimeModel.Units.ABSOLUTE);
        dtm.setTZone(DisplayTimeModel.TZone.UTC);
        try {
            JSONDumper.dump(provider, dir.getPath());
        } finally {
            // dtm is shared by the class's tests, so the units go back to seconds even when the
            // dump throws.
            dtm.setUnits(DisplayTimeModel.Units.SECONDS);
        }
        json = parse(file);
        assertEquals("Time (UTC)", json.get("xlabel").getAsString());
        JsonElement point = json.getAsJsonArray("series").get(0).getAsJsonObject().getAsJsonArray("points").get(0);
        assertEquals("2020-08-28T17:00:01Z[UTC]", point.getAsJsonArray().get(0).getAsString());
    }

    @Test
    public void chartLineBreaksAtAValueThatIsNoNumber() throws Exception {
        // The header names eleven columns and each row carries eleven words, with the %s in the
        // peak column. Rows at 1.000, 1.001, 1.002, 2.000, 5.000 and 9.000 s get peaks 100, 200,
        // 300, NaN, 150 and 150, so 2.000 s is the point that is no number.
        String line = ": [GCD New false %s 1 1 1 1 1 0.5 1 0.5 ]\n";
        Path file = tmp.newFile("gap.log").toPath();
        Files.write(file, ("1.000: [GCH type nto peak new old perm internal frag pause1 concurrent pause2 ]\n"
                + String.format("1.000" + line + "1.001" + line + "1.002" + line + "2.000" + line + "5.000" + line + "9.000" + line,
                        100, 200, 300, "NaN", 150, 150)).getBytes(StandardCharsets.UTF_8));
        GCLog gapLog = GCLog.loadFrom(GCLogFilesSupport.findGCLogFiles(file), null);
        GraphDefinition gd = new PluginsTest.TestGraphs().getGraphsDefinition(gapLog).iterator().next();
        JFreeChart chart = JFreeChartSupport.createXYGraph(gd, false, true).getChart();
        // Rendering with this info records the data area, which is needed to map an uptime to a
        // pixel column.
        ChartRenderingInfo info = new ChartRenderingInfo();
        BufferedImage image = chart.createBufferedImage(400, 300, info);

        // nothing is drawn between the column before the gap and the first point after it
        Rectangle2D area = info.getPlotInfo().getDataArea();
        XYPlot plot = chart.getXYPlot();
        // The domain axis is in nanoseconds, so 3 s is given as 3000000000. That column lies
        // between the NaN at 2 s and the next point at 5 s, where an unbroken line from 1.002 s
        // would cross.
        int x = (int) plot.getDomainAxis().valueToJava2D(TimeUnit.SECONDS.toNanos(3), area, plot.getDomainAxisEdge());
        // The scan stays two pixels inside the data area. A pixel whose red, green and blue are
        // all below 100 counts as part of a drawn line.
        for (int y = (int) area.getMinY() + 2; y < area.getMaxY() - 2; y++) {
            Color c = new Color(image.getRGB(x, y));
            assertFalse("line at " + y, c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100);
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses it as one JSON object.
     */
    private static JsonObject parse(File file) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
