package gcla.actions;

import gcla.api.GCLAConfig;
import gcla.ui.ContentPanel;
import gcla.ui.MainFrame;

import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.openide.util.Lookup;

/**
 * Saves what the content panel of the main window shows as a PNG image.
 */
public final class SnapshotAction extends LookupAction<ContentPanel>
{
    private SnapshotAction(Lookup lookup)
    {
        super("Snapshot", new ImageIcon(SnapshotAction.class.getResource("/gcla/resources/snapshot.png")), lookup, ContentPanel.class);
        putValue(SHORT_DESCRIPTION, "Save the Shown Graph or Table as an Image");
    }

    /**
     * @param lookup the main window's lookup, which holds the shown content panel
     */
    public static JButton getToolbarPresenter(Lookup lookup)
    {
        return ItemSelectionActions.getToolbarPresenter(new SnapshotAction(lookup));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ContentPanel panel = getInstance();
        FileDialog dialog = new FileDialog(MainFrame.get(), "Save Snapshot As", FileDialog.SAVE);
        dialog.setDirectory(GCLAConfig.getLastSelectedDir());
        dialog.setFile("snapshot.png");
        dialog.setVisible(true);
        String name = dialog.getFile();
        dialog.dispose();
        // A null name means the dialog was cancelled.
        if (name == null) {
            return;
        }
        File file = new File(dialog.getDirectory(), name.endsWith(".png") ? name : name + ".png");
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        panel.paint(g);
        g.dispose();
        try {
            ImageIO.write(image, "png", file);
            GCLAConfig.setLastSelectedDir(file.getParent());
        } catch (IOException ex) {
            Logger.getLogger(SnapshotAction.class.getName()).log(Level.WARNING, null, ex);
            JOptionPane.showMessageDialog(MainFrame.get(), "Cannot save " + file + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
