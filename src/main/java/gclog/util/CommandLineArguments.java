/*
 * Fills annotated fields of a concrete subclass from a command-line array. parse maps every key of
 * each ArgsParam and ArgsSwitch field to that field, walks the arguments once, sets switches to
 * true, converts each parameter's next argument through FieldSetterSupport, and passes
 * unrecognized arguments to the subclass's validate. Parameters not marked optional must appear,
 * or parse throws with a summary of the missing ones. Help text comes from a classpath resource,
 * and per-parameter help is printed when a parameter's value is "?".
 */
package gclog.util;

import gclog.parser.support.FieldSetterSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Command line arguments parser.<br>
 * Usage:
 * <ul>
 *   <li>Annotate all "switch" fields with the {@link ArgsSwitch} annotation
 *   <li>Annotate all "parameter" fields with the {@link ArgsParam} annotation
 *       and set the isOptional field properly for non-optional parameters
 *   <li>Implement the {@link #validate} method
 * </ul>
 * The {@link #parse} method can be called to setup all the fields from specified command line
 * (which also validates the arguments)
 */
public abstract class CommandLineArguments {

    private final String help;
    private final String jarName;
    private final String[] commandLine;
    private final List<String> commandLineOptions;
    
    /**
     * Constructs the argument processor with given all arguments, jar file name
     * and resource name containing help information for the user
     * @param commandLine all arguments
     * @param jarName name of the jar file
     * @param helpResource resource containing a help for the user
     */
    public CommandLineArguments(String[] commandLine, String jarName, String helpResource) {
        // Copies the array, so later changes by the caller do not affect parsing.
        this.commandLine = Arrays.copyOf(commandLine, commandLine.length);
        this.jarName = jarName;
        this.help = helpResource;
        commandLineOptions = new ArrayList<String>();
    }

    /**
     * Validates arguments. 
     * @param args command line arguments not recognised as either parameter or a switch
     * @throws ArgumentException when an invalid specification is found
     */
    public abstract void validate(List<String> args) throws ArgumentException ;
            
    public List<String> getCommandLine() {
        return Collections.unmodifiableList(Arrays.asList(commandLine));
    }

    public List<String> getCommandLineOptions() {
        return Collections.unmodifiableList(commandLineOptions);
    }

    /**
     * Only fields declared directly on the runtime subclass are seen; fields of its superclasses
     * are ignored.
     */
    public final void parse() throws ArgumentException {
        Map<String, Field> paramsMap = new HashMap<String, Field>();
        Map<String, Field> switchesMap = new HashMap<String, Field>();
        Set<Field> requiredFields = new HashSet<Field>();
        for (Field fld : getClass().getDeclaredFields()) {
            ArgsParam param = fld.getAnnotation(ArgsParam.class);
            if (param != null) {
                // Each alias key maps to the same field; a key used on two fields keeps the later
                // field seen.
                for (String key : param.keys())
                    paramsMap.put(key, fld);
                if (!param.isOptional())
                    requiredFields.add(fld);
            } else {
                // A field annotated with both ArgsParam and ArgsSwitch is treated only as a
                // parameter.
                ArgsSwitch argSwitch = fld.getAnnotation(ArgsSwitch.class);
                if (argSwitch != null)
                    for (String key : argSwitch.keys())
                        switchesMap.put(key, fld);
            }
        }

        List<String> remaining = new ArrayList<String>();
        // Processes left to right; a repeated switch or parameter simply sets its field again, and
        // every recognized argument is recorded in commandLineOptions.
        for (int i=0; i<commandLine.length; i++) {
            String arg = commandLine[i];
            Field sw = switchesMap.get(arg);
            if (sw != null) {
                try {
                    // The switch field must accept a Boolean; reflection errors become
                    // ArgumentException.
                    sw.set(this, Boolean.TRUE);
                } catch(IllegalArgumentException | IllegalAccessException ex) {
                    throw new ArgumentException(ex.getMessage());
                }
                commandLineOptions.add(arg);
            } else {
                Field param = paramsMap.get(arg);
                if (param != null) {
                    // Consumes the following argument as the value, so the loop skips it.
                    i++;
                    if (i==commandLine.length)
                        throw new ArgumentException("Parameter " + arg + " requires an argument");
                    // A "?" value prints that parameter's help and ends the JVM with status 0
                    // without finishing parse.
                    if ("?".equals(commandLine[i])) {
                        printParamUsage(param);
                        System.exit(0);
                    }
                    try {
                        // The field's type selects the conversion; an IllegalArgumentException
                        // from it is reported with the argument, its value and a hint to rerun
                        // with "?".
                        FieldSetterSupport.FieldSetter setter = FieldSetterSupport.getSetterFor(param.getType());
                        setter.setField(this, param, commandLine[i]);
                        requiredFields.remove(param);
                        commandLineOptions.add(arg);
                        commandLineOptions.add(commandLine[i]);
                    } catch (IllegalArgumentException ex) {
                        StringBuilder sb = new StringBuilder(ex.getMessage());
                        sb.append(" when processing ").append(arg).append(" argument (value is '").append(commandLine[i]).append("'). ");
                        sb.append(" Run with '").append(arg).append(" ?' to get list of available options.");
                        throw new ArgumentException(sb.toString());
                    }
                } else {
                    // Anything that is neither a key nor a consumed value, including positional
                    // arguments, ends up here in order.
                    remaining.add(arg);
                }
            }
        }
        // validate runs before the required-parameter check, so its exception wins when both would
        // fail.
        validate(remaining);
        if (!requiredFields.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("You need to specify following parameters:\n");
            for (Field fld : requiredFields) {
                ArgsParam param = fld.getAnnotation(ArgsParam.class);
                if (param != null) {
                    for (String key : param.keys())
                        sb.append(key).append('|');
                    // Drops the trailing '|', giving for keys {"-o", "--out"} and param "file" the
                    // line "-o|--out file" followed by a tab and the help text.
                    sb.setLength(sb.length()-1);
                    sb.append(' ').append(param.param());
                    sb.append('\t').append(param.help());
                    sb.append('\n');
                }
            }
            throw new ArgumentException(sb.toString());
        }
    }

    /**
     * Builds a one-line synopsis, e.g. "[-v|--verbose] -i|--input file [-o out] ", bracketing
     * optional parameters and every switch, with a trailing space.
     */
    public String getCommandLineOptionsHelpLine() {
        StringBuilder sb = new StringBuilder();
        for (Field fld : getClass().getDeclaredFields()) {
            ArgsParam param = fld.getAnnotation(ArgsParam.class);
            if (param != null) {
                if (param.isOptional())
                    sb.append('[');
                for (String key : param.keys())
                    sb.append(key).append('|');
                sb.setLength(sb.length() - 1);
                sb.append(' ');
                sb.append(param.param());
                if (param.isOptional())
                    sb.append(']');
                sb.append(' ');
            } else {
                ArgsSwitch sw = fld.getAnnotation(ArgsSwitch.class);
                if (sw != null) {
                    sb.append('[');
                    for (String key : sw.keys())
                        sb.append(key).append('|');
                    sb.setLength(sb.length() - 1);
                    sb.append("] ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Expects an ArgsParam field and shows its first key; enum types also list their constants.
     */
    public void printParamUsage(Field fld) {
        ArgsParam paramAnnotation = fld.getAnnotation(ArgsParam.class);
        System.out.print(paramAnnotation.keys()[0] + " <" + paramAnnotation.param() + ">: ");
        System.out.println(paramAnnotation.help());
        Class<?> type = fld.getType();
        if (type.isEnum()) {
            System.out.println("\nFollowing values for the parameter are supported (case-insensitive):");
            Class<? extends Enum> enumClass = (Class<? extends Enum>) type;
            try {
                Enum[] constants = enumClass.getEnumConstants();
                // Constants are sorted by their US-lowercase names so the listing does not depend
                // on letter case.
                Arrays.sort(constants, new Comparator<Enum>() {
                    @Override
                    public int compare(Enum o1, Enum o2) {
                        return o1.name().toLowerCase(Locale.US).compareTo(o2.name().toLowerCase(Locale.US));
                    }
                });
                for (Enum ec : constants) {
                    // Names are printed lowercased and padded to 30 characters, followed by "-
                    // description" when describeEnumConstant returns one.
                    System.out.printf("\t%-30s", ec.name().toLowerCase());
                    String descr = describeEnumConstant(ec);
                    System.out.println(descr == null ? "" : "- " + descr);
                }
            } catch (IllegalArgumentException ex) {
                java.util.logging.Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Default gives no description; subclasses can override to annotate enum values.
     */
    protected String describeEnumConstant(Enum value) {
        return null;
    }
    
    public void printUsage() {
        BufferedReader br = null;
        try {
            // The help resource is read with the platform default charset; "@JAR@" on each line is
            // replaced with jarName, which String.replaceAll treats as a regex replacement, so '$'
            // and '\' in it are interpreted.
            br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(help), Charset.defaultCharset()));
            String line;
            while ((line = br.readLine()) != null)
                System.out.println(line.replaceAll("@JAR@", jarName));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(CommandLineArguments.class.getName()).log(Level.SEVERE, null, ex);
                }
            
        }
    }

}
