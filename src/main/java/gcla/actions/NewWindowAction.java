/*
 * Starts a separate copy of the application in a new process, using the same Java runtime, the
 * same JVM options and the command line options of the running one. Main hands the parsed
 * arguments to the single instance through an accessor that this class installs when it is
 * initialized.
 */
package gcla.actions;

import gcla.Arguments;
import gcla.Main;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Spawns a new GCLA process
 */
public final class NewWindowAction extends GCLAAction
{
    static
    {
        Main.NewWindowActionAccessor.setInstance(new AccessorImpl());
    }

    private static final NewWindowAction action = new NewWindowAction();

    private Arguments arguments;

    private NewWindowAction()
    {
    }

    public static NewWindowAction getAction()
    {
        return action;
    }

    @Override
    protected void performActionImpl() throws Exception
    {
        String jarPath = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> command = new ArrayList<>();
        Path bin = Paths.get(System.getProperty("java.home"), "bin");
        command.add(bin.resolve("java").toFile().toString());
        command.addAll(runtimeMxBean.getInputArguments());
        // When running from a jar, the new process starts that jar; otherwise the current
        // classpath and the main class are given.
        if (jarPath.endsWith(".jar")) {
            command.add("-jar");
            command.add(jarPath);
        }
        else {
            // dev environment
            command.add("-cp");
            command.add(runtimeMxBean.getClassPath());
            command.add("gcla.Main");
        }
        // The stored arguments are appended last so the new process opens with the same options as
        // this one.
        command.addAll(arguments.getCommandLineOptions());
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // The child shares this process's standard streams and is not waited for.
        processBuilder.inheritIO().start();
    }

    private static class AccessorImpl extends Main.NewWindowActionAccessor
    {
        @Override
        protected void setAgruments(Arguments args)
        {
            action.arguments = args;
        }
    }
}
