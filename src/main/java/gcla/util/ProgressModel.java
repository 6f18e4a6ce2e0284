package gcla.util;

/**
 * Progress of a long task, from 0 to {@link #getMaximum()}, and whether the user cancelled it.
 */
public class ProgressModel {

    private volatile double progress;
    private volatile boolean canceled;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public double getMaximum() {
        return 1.0;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
