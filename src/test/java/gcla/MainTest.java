/*
 * Starts the program as a separate JVM, the way a user runs it from the command line. `command`
 * builds the command line from this JVM's java binary, class path and user.home. `exec` writes the
 * given text to the child's standard input, reads its merged output and waits up to a minute. It
 * then stores the exit status in `exitCode`, so each test reads `exitCode` right after the `run`
 * or `exec` call it checks. The tests compare the captured text, the exit status and the files the
 * child wrote.
 */
package gcla;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Runs the program as a process, as a user runs it from the command line.
 */
public class MainTest {

    /**
     * A fresh folder for each test, deleted by JUnit afterwards; the output directories and the
     * rotated log files of the tests live here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exit status of the latest exec call; each call overwrites it.
     */
    private int exitCode;

    /**
     * The program started in a new JVM with this one's class path and home.
     */
    private static List<String> command(String... args) {
        // Passing user.home on gives the child the same home directory, and so the same
        // configuration directory, as this JVM.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), "gcla.Main"));
        // The program's own arguments follow the main class, so command("-v") ends in gcla.Main,
        // -v.
        command.addAll(Arrays.asList(args));
        return command;
    }

    private String run(String input, String... args) throws Exception {
        return exec(command(args), input);
    }

    private String exec(List<String> command, String input) throws Exception {
        // Standard error is merged into standard output, so error messages and usage text arrive
        // in the one returned string, and the child cannot block on a second pipe that nobody
        // reads.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing standard input after writing ends the child's input, so a program that asks a
        // question reads the given line or end of input instead of waiting.
        try (OutputStream os = process.getOutputStream()) {
            os.write(input.getBytes(Charset.defaultCharset()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            // All output is read before waitFor, so the child never blocks on a full pipe; the
            // loop ends at end of stream, when the child closes its output.
            for (int n; (n = is.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        // Fails the test if the child is still running after 60 seconds; exitValue below would
        // otherwise throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
        // Decoded with the same default charset the input was encoded with.
        return out.toString(Charset.defaultCharset().name());
    }

    private Path sample() throws Exception {
        // The sample log is a test resource; turning its URL into a Path needs it to sit in a
        // directory on disk.
        return Paths.get(getClass().getResource("/gclog/sample.log").toURI());
    }

    @Test
    public void helpPrintsUsageWithTheJarName() throws Exception {
        String out = run("", "--help");
        assertEquals(0, exitCode);
        assertTrue(out, out.contains("java -jar GCLogAnalyzer2.jar --generate-html <dir>"));
    }

    @Test
    public void versionIsPrinted() throws Exception {
        assertTrue(run("", "-v").startsWith("GCLogAnalyzer2 development version"));
        assertEquals(0, exitCode);
    }

    @Test
    public void badOptionsPrintTheErrorAndUsage() throws Exception {
        // An unknown option fails with exit code 1 and the usage text, even when a valid log path
        // is given.
        String out = run("", "--bogus", sample().toString());
        assertEquals(1, exitCode);
        assertTrue(out.contains("Unknown option: --bogus") && out.contains("Usage:"));
        // An image size without a height, as 800x, is rejected with exit code 1 as well.
        out = run("", "--generate-html", tmp.getRoot().getPath(), "--image-size", "800x", sample().toString());
        assertEquals(1, exitCode);
        assertTrue(out.contains("dimensions should be specified"));
    }

    @Test
    public void timeUnitValuesAreListed() throws Exception {
        // The value ? lists the time units with their descriptions and exits with 0.
        String out = run("", "--time-units", "?");
        assertEquals(0, exitCode);
        assertTrue(out, out.contains("minutes") && out.contains("Elapsed time in minutes."));
    }

    @Test
    public void headlessModesWriteTheirFilesAndExit() throws Exception {
        File html = tmp.newFolder("html");
        File raw = tmp.newFolder("raw");
        // Both headless outputs in one run: the HTML page with PNGs of 320x240, and the raw graph
        // data written as JSON.
        run("", "--generate-html", html.getPath(), "--image-size", "320x240", "--time-units", "minutes", "--time-zone", "utc",
                "--dump-raw-data", raw.getPath(), sample().toString());
        assertEquals(0, exitCode);
        assertTrue(new File(html, "all-graphs.html").isFile());
        File[] pngs = new File(html, "png-files").listFiles();
        // The sample log gives 20 graphs, one PNG and one JSON file each.
        assertEquals(20, pngs.length);
        // listFiles has no defined order, so whichever PNG comes first is checked for the height
        // 240.
        assertEquals(240, ImageIO.read(pngs[0]).getHeight());
        File[] json = new File(raw, "graphs").listFiles();
        assertEquals(20, json.length);
        // The minutes unit from --time-units reaches the x axis label of the dumped data.
        assertTrue(new String(Files.readAllBytes(json[0].toPath()), "UTF-8").contains("\"xlabel\": \"Uptime (Minutes)\""));
    }

    /**
     * The question needs an interactive console, which script(1) gives the program.
     */
    @Test
    public void rotatedSeriesQuestionChoosesTheFiles() throws Exception {
        // Both files share one header start time, so the program treats them as one rotated series
        // of two logs.
        String header = "[GCHH header: start time ms : 1598634000000]\n1.0: [HMPH mapped unmapped maps ]\n";
        Files.write(tmp.getRoot().toPath().resolve("gc.log.0"), (header + "1.1: [HMP 1 2 3 ]\n").getBytes("UTF-8"));
        Path named = Files.write(tmp.getRoot().toPath().resolve("gc.log.1"), (header + "2.1: [HMP 4 5 6 ]\n").getBytes("UTF-8"));
        // The answer n declines the other file, while an empty answer takes the default Y; only in
        // the second case does the page mention gc.log.0.
        for (String answer : new String[]{"n", ""}) {
            File html = new File(tmp.getRoot(), "html" + answer);
            StringBuilder command = new StringBuilder();
            // Each argument is wrapped in single quotes so that the shell script starts keeps it
            // as one word.
            for (String arg : command("--generate-html", html.getPath(), named.toString())) {
                command.append('\'').append(arg).append("' ");
            }
            // script runs the command on a pseudo terminal: -q keeps it quiet, -e returns the
            // child's exit status, -c gives the command, and /dev/null discards the typescript;
            // the answer arrives as typed input.
            String out = exec(Arrays.asList("script", "-qec", command.toString(), "/dev/null"), answer + "\n");
            assertEquals(out, 0, exitCode);
            assertTrue(out.contains("Do you want to open all 2 logs found next to this one? [Y/n]"));
            String page = new String(Files.readAllBytes(new File(html, "all-graphs.html").toPath()), "UTF-8");
            // The answer is the assertion message, so a failure shows which of the two cases
            // broke.
            assertEquals(answer, answer.isEmpty(), page.contains("gc.log.0"));
        }
    }
}
