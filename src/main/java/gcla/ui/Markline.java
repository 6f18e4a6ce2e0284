/*
 * A chart hit area for one mark line that supplies a tooltip with the mark's category, label and
 * time and tracks whether the mark's label is shown. Label visibility is kept per mark in a static
 * map shared by all instances, so a new entity for the same mark keeps the earlier choice. The
 * nested AttributesProvider picks line and label colors and the label font from the mark's
 * category and selection.
 */
package gcla.ui;

import gcla.marks.Mark;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLAContext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.util.Objects;
import java.util.WeakHashMap;

import org.jfree.chart.entity.ChartEntity;

public final class Markline extends ChartEntity {
    /**
     * Weak keys let entries go once a mark is no longer referenced elsewhere; lookups rely on
     * Mark's equals and hashCode. Only marks whose visibility was set have an entry.
     */
    private static final WeakHashMap<Mark,Boolean> labelsVisibilityMap = new WeakHashMap<>();

    //--------------------------------------------------------------------------

    private final Mark mark;

    //--------------------------------------------------------------------------

    public Markline(Shape area, Mark mark) {
        super(area);
        this.mark = mark;
    }

    //--------------------------------------------------------------------------

    @Override public String getToolTipText() {
        // Fetched from the shared context on every tooltip request, so time formatting follows
        // whichever display model is registered there.
        DisplayTimeModel dtm = GCLAContext.lookup(DisplayTimeModel.class);
        return  "<html>Category: " + mark.getCategory() +
                "<br>Label: " + mark.getLabel() +
                "<br>Time: " + dtm.convertToString(mark.getTimestamp(),DisplayTimeModel.TimeFormat.SIMPLE) +
                "<br><br><font color='gray'><i>Shift-Click to show/hide markline label </i></font>";
    }

    //--------------------------------------------------------------------------

    public Mark getMark() {
        return mark;
    }

    //--------------------------------------------------------------------------

    public boolean isSelected() {
        return mark.isSelected();
    }

    //--------------------------------------------------------------------------

    public static boolean isLabelVisible(Mark mark) {
        Boolean r = labelsVisibilityMap.get(mark);
        // Without an entry, user marks show their label and all others hide it.
        return r == null ? mark.isUserMark() : r;
    }

    //--------------------------------------------------------------------------

    public boolean isLabelVisible() {
        return isLabelVisible(mark);
    }

    //--------------------------------------------------------------------------

    public void setLabelVisible() {
        labelsVisibilityMap.put(mark, true);
    }

    //--------------------------------------------------------------------------

    public void changeLabelVisiblity() {
        // Stores the opposite of the current effective value, so the first toggle of a user mark
        // with no entry stores false.
        labelsVisibilityMap.put(mark, !isLabelVisible());
    }

    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------

    public static final class AttributesProvider {
        private static final Color[] colors = {
            Color.decode("#f81b1b"),
            Color.decode("#f81bc0"),
            Color.decode("#891bf8"),
            Color.decode("#1b52f8"),
            Color.decode("#1bf8f8"),
            Color.decode("#1bf852"),
            Color.decode("#89f81b"),
            Color.decode("#f8c01b")};

        private static final Color selectedColor = Color.decode("#ffa500");
        private static final Color userCategoryColor = Color.decode("#f81b1b");
        private static final Font font = new Font("SansSerif", Font.PLAIN, 12);

        //------------------------------------------------------------------------------

        private AttributesProvider() {}

        //---------------------------------------------------------------------------

        public static Color getLineColor(String category) {
            if ( Mark.USER_CATEGORY.equals(category) ) {
                return userCategoryColor;
            }
            // The mask keeps 0 to 255, so the index is never negative even for negative hash
            // codes; a hash of 0x1234 gives 0x34 = 52, and 52 % 8 = 4. The same category always
            // gets the same color.
            return colors[ (category.hashCode() & 0xff) % colors.length ];
        }

        //---------------------------------------------------------------------------

        public static Color getLineColor(Mark mark) {
            return mark.isSelected() ? selectedColor : getLineColor(mark.getCategory());
        }

        //---------------------------------------------------------------------------

        public static Color getLabelColor(String category) {
            Color color = getLineColor(category);
            // Weighted brightness with weights summing to 1000, so y stays within 0 to 255; for
            // (0, 0, 255) it is 29070 / 1000 = 29, giving white text.
            int y = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000;
            return y >= 128 ? Color.black : Color.white;
        }

        //---------------------------------------------------------------------------

        public static Color getLabelColor(Mark mark) {
            return mark.isSelected() ? Color.white : getLabelColor(mark.getCategory());
        }

        //---------------------------------------------------------------------------

        public static Font getLabelFont(Mark mark) {
            return font;
        }
    }

    //--------------------------------------------------------------------------

    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Markline)) {
            return false;
        }
        // Equal only when the marks match and ChartEntity's own checks pass as well.
        return mark.equals( ((Markline)obj).mark ) && super.equals(obj);
    }

    //--------------------------------------------------------------------------

    @Override public int hashCode() {
        // Uses only the mark, which equal objects always share, so it agrees with equals.
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.mark);
        return hash;
    }
}
