package gcla.actions.spi;

import java.util.Collection;

import javax.swing.JMenuItem;

/**
 * Adds items to the main window's menus. Register implementations as services, in the
 * application or in a plugin jar.
 */
public interface MenuEntriesProvider
{
    public Collection<MenuEntry> getEntries();

    /**
     * An item and where it goes: a '/' separated path of menu titles from the menu bar, e.g.
     * "Tools/Export" (missing menus are created), and its index in that menu.
     */
    public static final class MenuEntry
    {
        private final String path;
        private final JMenuItem menuItem;
        private final int position;

        public MenuEntry(String path, JMenuItem menuItem, int position)
        {
            this.path = path;
            this.menuItem = menuItem;
            this.position = position;
        }

        public String getPath()
        {
            return path;
        }

        public JMenuItem getMenuItem()
        {
            return menuItem;
        }

        public int getPosition()
        {
            return position;
        }
    }
}
