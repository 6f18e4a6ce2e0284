package gcla.util;

import java.awt.Image;

/**
 * Desktop integration on macOS.
 */
public final class MacOSUtils {

    private MacOSUtils() {
    }

    /**
     * Sets the image of the application in the macOS dock. Elsewhere, and on a Java runtime
     * without java.awt.Taskbar (before Java 9), nothing happens.
     */
    public static void setApplicationDockIcon(Image image) {
        if (!System.getProperty("os.name", "").startsWith("Mac"))
            return;
        try {
            Class<?> taskbar = Class.forName("java.awt.Taskbar");
            Object instance = taskbar.getMethod("getTaskbar").invoke(null);
            taskbar.getMethod("setIconImage", Image.class).invoke(instance, image);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // no dock icon
        }
    }
}
