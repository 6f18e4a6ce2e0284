/*
 * Defines the command-line options as annotated public fields, which the inherited parser fills in
 * from the raw arguments. After parsing, validate receives the leftover tokens: it checks which
 * options may be combined, turns the --image-size text into width and height, checks that the font
 * size is in range, and takes the log file name. describeEnumConstant supplies the help text for
 * the two enum-typed options. Main reads the fields directly once parse returns.
 */
package gcla;

import gcla.model.DisplayTimeModel.TZone;
import gcla.model.DisplayTimeModel.Units;

import gclog.util.ArgsParam;
import gclog.util.ArgsSwitch;
import gclog.util.ArgumentException;
import gclog.util.CommandLineArguments;
import gclog.util.Utilities;

import java.util.List;

import org.threeten.bp.ZoneId;

public final class Arguments extends CommandLineArguments {

    @ArgsSwitch(keys = {"-h", "--help"}, help = "Print out usage information and exit")
    public boolean help = false;

    @ArgsSwitch(keys = {"-v", "--version"}, help = "Print out version information and exit")
    public boolean version = false;

    @ArgsParam(keys = {    "--generate-html"}, param = "dir", isOptional = true, help = "Generate simple HTML page with all the graphs extracted from the GC Log and exit")
    public String htmlDumpDir;

    @ArgsParam(keys = {    "--image-size"}, param = "dimensions", isOptional = true, help = "Resize generated PNG image files to the specified dimensions")
    public String dimensions;

    @ArgsParam(keys = {    "--dump-raw-data"}, param = "dir", isOptional = true, help = "Dump all data extracted from the GC Log in json format and exit")
    public String dumpRawDataDir;

    @ArgsParam(keys = {    "--font-size"}, param = "font", isOptional = true, help = "Font Size of UI elements")
    public Integer fontSize;

    @ArgsParam(keys = {"--time-units"}, param = "timeunits", isOptional = true, help = "Time Units to use with --generate-html and/or with --dump-raw-data")
    public Units timeUnits;

    @ArgsParam(keys = {"--time-zone"}, param = "timezone", isOptional = true, help = "Time Zone to use with --generate-html and/or with --dump-raw-data")
    public TZone timeZone;

    /**
     * Stays null when no plain argument is left after parsing; otherwise it holds the first such
     * argument.
     */
    public String fileName = null;
    /**
     * Defaults used for the PNG files unless --image-size parses; both are overwritten together or
     * not at all.
     */
    public int width = 1024;
    public int height = 768;

    public Arguments(String[] arguments, String jarName, String helpResource) {
        super(arguments, jarName, helpResource);
    }

    @Override
    public void validate(List<String> remaining) throws ArgumentException {

        // Checked first, so --version prints and exits with status 0 even when other options would
        // fail validation.
        if (version) {
            System.out.println("GCLogAnalyzer2 development version from 08/28/20 (zvm-dev-3228)");
            System.exit(0);
        }

        // Image dimensions only apply to the PNG export that runs alongside --generate-html, so
        // they are rejected on their own.
        if (htmlDumpDir == null && dimensions != null) {
            throw new ArgumentException("--image-size requires --generate-html");
        }

        if (dimensions != null) {
            boolean parsed = false;
            // Splits at the first 'x', and xIndex > 0 requires at least one character before it.
            // For example, "800x600" gives xIndex 3, w from "800" and h from "600", while "x600"
            // gives 0 and is rejected.
            int xIndex = dimensions.indexOf('x');
            if (xIndex > 0) {
                try {
                    Integer w, h;
                    w = Utilities.parseInt(dimensions.subSequence(0, xIndex));
                    h = Utilities.parseInt(dimensions.subSequence(xIndex + 1, dimensions.length()));
                    // A null result from either half, or a NumberFormatException, leaves parsed
                    // false, and the shared error below reports it.
                    if (w != null && h != null) {
                        width = w;
                        height = h;
                        parsed = true;
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (!parsed) {
                throw new ArgumentException("dimensions should be specified in the following format: <width>x<height>, where <width> and <height> are integer numbers");
            }
        }

        // The bounds are inclusive: 6 and 32 pass, while 5 or 33 produce this error.
        if (fontSize != null && (fontSize < 6 || fontSize > 32)) {
            throw new ArgumentException("Value " + fontSize + " of the --font-size parameter is not within its valid range 6 to 32.");
        }

        // Any leftover token that starts with '-' is treated as an option the parser did not
        // recognise, even when it comes after the file name.
        for (String arg : remaining) {
            if (arg.startsWith("-")) {
                throw new ArgumentException("Unknown option: " + arg);
            }
        }

        // Only the first leftover token is used, and it is removed from the caller's list; any
        // later tokens stay there unused.
        if (!remaining.isEmpty()) {
            fileName = remaining.remove(0);
        }
    }

    @Override
    protected String describeEnumConstant(Enum e) {
        // Compares the declaring class rather than getClass, so constants that have their own
        // bodies still match.
        if (TZone.class.equals(e.getDeclaringClass())) {
            switch ((TZone) e) {
                case FILE:
                    return "TimeZone from the GC Log File (default).";
                case UTC:
                    return "Coordinated Universal Time.";
                case SYSTEM:
                    // The system zone is read each time the help text is built, so it reflects
                    // -Duser.timezone.
                    return "User TimeZone (currently set to " + ZoneId.systemDefault() + "). Could be set with -Duser.timezone=<zone> java option.";
                default:
                    // Reached only for a constant this switch does not list.
                    throw new InternalError();
            }
        }
        if (Units.class.equals(e.getDeclaringClass())) {
            switch ((Units) e) {
                case AUTO:
                    return "Elapsed time in human-readable format.";
                case HOURS:
                    return "Elapsed time in hours.";
                case MINUTES:
                    return "Elapsed time in minutes.";
                case SECONDS:
                    return "Elapsed time in seconds (default).";
                case ABSOLUTE:
                    return "Absolute time in TimeZone, specified with the --time-zone (default time zone is 'file').";
                default:
                    throw new InternalError();
            }
        }
        // Enums other than TZone and Units get the base class description.
        return super.describeEnumConstant(e);
    }
}
