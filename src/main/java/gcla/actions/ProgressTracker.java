/*
 * Reports progress on a daemon thread once per second, from setTotal until setProgress reaches the
 * total; subclasses supply the report and the cancel check.
 */
package gcla.actions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class ProgressTracker
{
    private final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }
    });

    protected long total;
    /**
     * Volatile because the scheduled reporter thread reads the value written by the caller's
     * thread.
     */
    protected volatile int progress;

    public final void setTotal(long total)
    {
        this.total = total;
        this.progress = 0;
        service.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick reports the total given to setTotal and the latest progress.
                report(total, progress);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    protected abstract void report(long total, int progress);

    public final void setProgress(int progress)
    {
        this.progress = progress;
        // Reaching or passing the total, say 100 of 100, ends the periodic reports, and the
        // executor is shut down.
        if (progress >= total) {
            // The completed progress is reported once more before the reports stop.
            report(total, progress);
            service.shutdownNow();
        }
    }

    public abstract boolean isCancelled();
}
