package gcla.model.spi;

/**
 * Supplies what the info panel shows for the selected element.
 */
public interface InfoPanelContentProvider {

    public InfoPanelContent getInfoPanelContent();

    public interface InfoPanelContent {

        public String getAsHtml();

        /**
         * @param plain the text of {@link #getAsHtml()} without markup
         * @param idx index of a character in plain
         * @return HTML tooltip for that character, or null
         */
        public String getTooltipAtChar(String plain, int idx);
    }
}
