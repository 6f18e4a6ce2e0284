/*
 * Writes a self-contained report directory for a parsed GC log. all-graphs.html is produced from a
 * bundled template: summary and footer marker lines are replaced by generated HTML, and the title
 * marker is replaced by the log's file name. graphs.js lists each graph's id, category, title and
 * PNG file name, taken from the PlotDataProvider. The bundled scripts.js and style.css are copied
 * next to them. The directory may already exist, and files in it with these names are overwritten.
 */
package gcla;

import gcla.graphs.GraphDefinition;
import gcla.model.GCLog;
import gcla.model.GCLogSummary;
import gcla.model.api.PlotDataProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

final class HTMLDumper {

    private HTMLDumper() {
    }

    static void dump(GCLog gcLog, PlotDataProvider plotDataProvider, String gcLogFilePath, String dirName) throws IOException {
        File dir = new File(dirName);
        // An existing directory is reused as is; it is created, with any parents, only when
        // missing.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Unable to create " + dirName);
            }
        }
        Path dirPath = Paths.get(dir.getAbsolutePath());
        String gcLogFileName = new File(gcLogFilePath).getName();

        // Both the template and the output use the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(HTMLDumper.class.getResourceAsStream("/gcla/resources/all-graphs.html"), Charset.defaultCharset()))) {
            try (BufferedWriter bw = Files.newBufferedWriter(dirPath.resolve("all-graphs.html"), Charset.defaultCharset())) {
                String line;

                while ((line = br.readLine()) != null) {
                    // A marker is matched only when it makes up the whole trimmed line, and the
                    // whole line is then replaced. @TITLE@ is replaced wherever it appears in
                    // other lines, using the file name without its directory.
                    switch (line.trim()) {
                        case "@SUMMARY@":
                            writeSummary(gcLog, bw);
                            break;
                        case "@FOOTER@":
                            writeFooter(bw);
                            break;
                        default:
                            bw.append(line.replace("@TITLE@", gcLogFileName));
                            break;
                    }
                    // Runs after every branch, so the output keeps one line for each template
                    // line.
                    bw.newLine();
                }
            }
        }

        try (BufferedWriter bw = Files.newBufferedWriter(dirPath.resolve("graphs.js"), Charset.defaultCharset())) {
            int count = plotDataProvider.getGraphsCount();
            bw.append("var graphs = {\"graphs\": [");
            // firstEntry starts at 1, so no comma is written before the first graph and one is
            // written before each later graph. With no graphs the result is an empty array.
            for (int i = 0, firstEntry = 1; i < count; i++) {
                GraphDefinition gd = plotDataProvider.getGraphDefinition(i);
                if (firstEntry == 0) {
                    bw.append(',');
                } else {
                    firstEntry = 0;
                }
                bw.newLine();
                // The id is written in hex; for example, 255 becomes "ff".
                bw.append("{\"id\": \"").append(Integer.toHexString(gd.getID()));
                bw.append("\", \"category\": \"").append(plotDataProvider.getGraphCategory(i));
                bw.append("\", \"title\": \"").append(plotDataProvider.getGraphName(i));
                // Graphs without data get "nodata" instead of a file name; the others get their
                // default save-as name plus ".png".
                bw.append("\", \"fname\": \"").append(gd.hasData() ? gd.getDefaultSaveAsFileName() + ".png" : "nodata");
                bw.append("\"}");
            }
            bw.newLine();
            bw.append("]}");
        }

        copy("scripts.js", dirPath);
        copy("style.css", dirPath);
    }

    private static void writeSummary(GCLog gcLog, final BufferedWriter bw) throws IOException {
        // Each callback call adds one table row. A null value marks a section heading that spans
        // both columns; otherwise the attribute and the value go in separate cells.
        bw.append("<pre><table class=\"info\">");
        GCLogSummary.process(gcLog, new GCLogSummary.Callback() {

            @Override
            public void add(String attribute, Object value) {
                try {
                    bw.append("<tr>");
                    if (value == null) {
                        bw.append("<td class=\"section\" colspan=\"2\">");
                        bw.append(attribute).append("</td>");
                    } else {
                        bw.append("<td>").append(attribute).append("</td>");
                        bw.append("<td>").append(value.toString()).append("</td>");
                    }
                    bw.append("</tr>");
                    bw.newLine();
                } catch (IOException ex) {
                }
            }

        }, null);
        bw.append("</table></pre>");
    }

    private static void writeFooter(final BufferedWriter bw) throws IOException {
        // The footer text is fixed and matches the --version output.
        bw.append("Generated using GCLogAnalyzer2 development version from 08/28/20 (zvm-dev-3228)");
    }

    /**
     * Copies the bundled resource of the same name into the target directory, replacing any
     * existing file.
     */
    private static void copy(String fname, Path path) throws IOException {
        try (InputStream is = HTMLDumper.class.getResourceAsStream("/gcla/resources/" + fname)) {
            Files.copy(is, path.resolve(fname), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
