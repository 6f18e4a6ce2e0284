/*
 * Shows a Swing progress monitor driven by a ProgressModel. A timer polls the model every 100 ms,
 * copies its progress into the monitor and passes a user cancel back to the model. create builds
 * and starts it, and close stops the polling and the dialog.
 */
package gcla.ui;

import gcla.util.ProgressModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ProgressMonitor;
import javax.swing.Timer;

public final class ProgressBar extends ProgressMonitor {
    private final ProgressModel model;
    private final Timer timer;

    //--------------------------------------------------------------------------

    private ProgressBar(String message, ProgressModel model) {
        // A maximum of Integer.MAX_VALUE gives the finest int scale, and the zero delays let the
        // dialog appear on the first update.
        super(MainFrame.get(), message, null, 0, Integer.MAX_VALUE);
        this.model = model;
        setMillisToDecideToPopup(0);
        setMillisToPopup(0);
        timer = new Timer(100, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                setProgress( (int)((model.getProgress() * Integer.MAX_VALUE)) );
                if ( isCanceled() ) {
                    model.cancel();
                }
            }
        });
    }

    //--------------------------------------------------------------------------

    public static ProgressBar create(String message) {
        ProgressBar progressBar = new ProgressBar(message, new ProgressModel() );
        progressBar.start();
        return progressBar;
    }

    //--------------------------------------------------------------------------

    private void start() {
        timer.start();
    }

    //--------------------------------------------------------------------------

    @Override public void close() {
        // Stops the timer first so no tick updates a closed monitor.
        timer.stop();
        super.close();
    }

    //--------------------------------------------------------------------------

    public ProgressModel getProgressModel() {
        return model;
    }
}
