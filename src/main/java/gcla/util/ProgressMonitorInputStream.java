package gcla.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reports how much of a stream has been read to a progress model, and fails the read once the
 * model is cancelled.
 */
public final class ProgressMonitorInputStream extends FilterInputStream {

    private final ProgressModel model;
    private final long length;
    private long read;

    /**
     * @param length the number of bytes the stream holds, or -1 when unknown; progress is then
     * not reported
     */
    public ProgressMonitorInputStream(ProgressModel model, InputStream in, long length) {
        super(in);
        this.model = model;
        this.length = length;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        advance(b < 0 ? 0 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        advance(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        advance(skipped);
        return skipped;
    }

    private void advance(long n) throws InterruptedIOException {
        if (model.isCanceled())
            throw new InterruptedIOException("Cancelled");
        if (n > 0 && length > 0) {
            read += n;
            model.setProgress(Math.min(1.0, (double) read / length) * model.getMaximum());
        }
    }
}
