/*
 * Read-only HTML view of what the selected element provides through its InfoPanelContentProvider,
 * with a tooltip per character. update runs on every selection change, fetches the content once
 * and keeps it in a field; the pane's tooltip hook then passes the document's text and the offset
 * under the mouse to that same content object, so tooltips belong to the text shown.
 */
package gcla.ui;

import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.spi.InfoPanelContentProvider;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Shows the selected element's info panel content, usually its log line, with a tooltip for the
 * field under the mouse.
 */
public final class InfoPanel extends JPanel {
    private final JEditorPane pane;
    /**
     * Null while nothing is selected or the element has no provider; the pane is then empty and
     * shows no tooltips.
     */
    private InfoPanelContentProvider.InfoPanelContent content;

    //--------------------------------------------------------------------------

    public InfoPanel() {
        super(new BorderLayout());
        // Overriding getToolTipText lets the tooltip change with the mouse position instead of
        // being one fixed text.
        pane = new JEditorPane("text/html", "") {
            @Override public String getToolTipText(MouseEvent event) {
                return getTooltipAt(event);
            }
        };
        pane.setEditable(false);
        // Makes the HTML pane use the component's font set below instead of its own default.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // A monospaced font at the panel's current size, so the characters of a log line keep
        // fixed widths.
        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
        // Registration is needed because no tooltip text is ever set on the pane; without it the
        // tooltip manager would not ask the overridden getToolTipText.
        ToolTipManager.sharedInstance().registerComponent(pane);
        add(new JScrollPane(pane), BorderLayout.CENTER);

        GCLAElementSelectionModel.getInstance().addChangeListener(new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                update();
            }
        });
    }

    //--------------------------------------------------------------------------

    private void update() {
        GCLAElement element = GCLAElementSelectionModel.getInstance().getSelectedElement();
        InfoPanelContentProvider provider = element == null ? null : element.getLookup().lookup(InfoPanelContentProvider.class);
        content = provider == null ? null : provider.getInfoPanelContent();
        // The content's HTML is wrapped in html and body tags; an empty string clears the pane.
        pane.setText(content == null ? "" : "<html><body>" + content.getAsHtml() + "</body></html>");
        // Moves the caret to the start, so each newly selected element is shown from its
        // beginning.
        pane.setCaretPosition(0);
    }

    //--------------------------------------------------------------------------

    private String getTooltipAt(MouseEvent event) {
        if (content == null) {
            return null;
        }
        try {
            Document doc = pane.getDocument();
            // getText gives the document's character content without markup, for the plain
            // parameter; viewToModel turns the mouse point into a character offset in that text.
            return content.getTooltipAtChar(doc.getText(0, doc.getLength()), pane.viewToModel(event.getPoint()));
        } catch (BadLocationException ex) {
            // A failed text read gives no tooltip instead of an error.
            return null;
        }
    }
}
