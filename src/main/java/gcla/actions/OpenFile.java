/*
 * Opens a GC log that is chosen in a file dialog, given as a local path or fetched from a remote
 * URI. Local files go to a load worker that may offer to open rotated sibling logs, parses them in
 * the background under a progress bar and, on success, replaces the context with the loaded log.
 * Remote URIs first go through a download worker that checks the start of the resource for known
 * header lines, saves the resource to a temporary directory and then hands the file to the same
 * load path without adding it to the recent files list.
 */
package gcla.actions;

import gcla.api.GCLAConfig;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.RecentOpenFilesModel;
import gcla.model.api.PersistentDisplayTimeModel;
import gcla.ui.MainFrame;
import gcla.ui.ProgressBar;
import gcla.util.GCLogFilesSupport;
import gcla.util.ProgressModel;
import gcla.util.ProgressMonitorInputStream;

import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.openide.util.lookup.Lookups;

/**
 * Provides a file open dialog
 */
public final class OpenFile extends GCLAAction
{
    private final URI uri;

    public OpenFile(URI uri)
    {
        this.uri = uri;
    }

    /**
     * The root component is not used; a null file yields an action that shows the file dialog.
     */
    public static OpenFile getAction(String file, JComponent root)
    {
        URI uri = null;
        if (file != null) {
            uri = new File(file).toURI();
        }
        return getAction(uri);
    }

    public static OpenFile getAction(URI url)
    {
        return new OpenFile(url);
    }

    @Override
    protected void performActionImpl() throws Exception
    {
        // With no URI the user picks a single file; the dialog blocks until closed, and an empty
        // selection ends the action.
        if (uri == null) {
            FileDialog dialog = new FileDialog(MainFrame.get());
            dialog.setDirectory(GCLAConfig.getLastSelectedDir());
            dialog.setMode(FileDialog.LOAD);
            dialog.setMultipleMode(false);
            dialog.setVisible(true);
            File[] selection = dialog.getFiles();
            dialog.dispose();
            if (selection.length == 0) {
                return;
            }
            openFile(selection[0], true);
        }
        else {
            // Only the file scheme is read directly; any other scheme is downloaded first.
            if ("file".equals(uri.getScheme())) {
                openFile(new File(uri.getPath()), true);
            }
            else {
                DownloadWorker downloadWorker = new DownloadWorker(uri)
                {
                    @Override
                    protected void downloadComplete(File file)
                    {
                        openFile(file, false);
                    }
                };
                downloadWorker.execute();
            }
        }
    }

    private void openFile(File file, boolean addToRecent)
    {
        if (file.exists()) {
            try {
                // The canonical path gives one spelling of the file for the recent list and the
                // last selected directory.
                LoadWorker worker = new LoadWorker(file.getCanonicalFile().toPath(), addToRecent);
                worker.execute();
            } catch (IOException ex) {
                Logger.getLogger(OpenFile.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else {
            JOptionPane.showMessageDialog(MainFrame.get(), "File " + file + " not found", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static class LoadWorker extends SwingWorker<GCLog, Void>
    {
        private final Path path;
        private final ProgressBar progressBar;
        private final ProgressModel progressModel;
        private final boolean addToRecent;

        public LoadWorker(Path path, boolean addToRecent)
        {
            this.path = path;
            this.progressBar = ProgressBar.create("Extracting data from " + path);
            this.progressModel = progressBar.getProgressModel();
            this.addToRecent = addToRecent;
        }

        @Override
        protected GCLog doInBackground() throws Exception
        {
            // The helper may find several rotated logs from the same run; with more than one, the
            // user is asked whether to load them all.
            List<GCLogFilesSupport.GCLogFile> logFiles = GCLogFilesSupport.findGCLogFiles(path);
            final AtomicBoolean openAll = new AtomicBoolean(false);
            final int numberOfFiles = logFiles.size();
            if (numberOfFiles > 1) {
                // invokeAndWait blocks this background thread until the dialog on the event thread
                // is answered, and the AtomicBoolean carries the answer back across threads.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int answer = JOptionPane.showConfirmDialog(MainFrame.get(),
                                "File " + path.getFileName()
                                + " is one from a series of rotated gc log files for the same VM run.\n"
                                + "Do you want to open all " + numberOfFiles + " logs found next to this one? ",
                                "Multiple gc log files found for the same VM run", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        openAll.set(answer == JOptionPane.YES_OPTION);
                    }
                });
            }
            if (!openAll.get()) {
                // Declining, or finding at most one file, loads just the chosen file.
                logFiles = Arrays.asList(GCLogFilesSupport.GCLogFile.get(path));
            }
            return GCLog.loadFrom(logFiles, progressModel);
        }

        @Override
        protected void done()
        {
            try {
                GCLog gcLog = get();
                if (gcLog != null) {
                    // A log without data is reported as unrecognised, and the context is left as
                    // it was.
                    if (gcLog.hasData()) {
                        // The context is replaced by the new log together with a display time
                        // model built from it.
                        GCLAContext.init(Lookups.fixed(gcLog, new PersistentDisplayTimeModel(gcLog)), true);
                        if (addToRecent) {
                            RecentOpenFilesModel.getModel().addFile(path.toString());
                            // The recent list and the last directory change only after a
                            // successful load of a file that was not downloaded.
                            GCLAConfig.setLastSelectedDir(path.getParent().toString());
                        }
                    }
                    else {
                        JOptionPane.showMessageDialog(MainFrame.get(), "File " + path + " does not look like a Zing VM GC log",
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(OpenFile.class.getName()).log(Level.SEVERE, null, ex);
                // A cancel by the user needs no message.
                if (!progressModel.isCanceled()) {
                    JOptionPane.showMessageDialog(MainFrame.get(), "Failed to read " + path + ": " + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            finally {
                // Whether loading succeeded or failed, progress is set to its maximum unless the
                // user cancelled.
                if (!progressModel.isCanceled()) {
                    progressModel.setProgress(progressModel.getMaximum());
                }
            }
        }
    }

    private abstract class DownloadWorker extends SwingWorker<File, Void>
    {
        private final URI uri;
        private final ProgressBar progressBar;
        private final ProgressModel progressModel;
        private final Path path;

        public DownloadWorker(URI uri) throws IOException
        {
            this.uri = uri;
            // Each download gets a fresh temporary directory holding a file named after the last
            // path segment, so a path ending in /logs/gc.log gives gc.log.
            Path dir = Files.createTempDirectory("gcla");
            String fname = uri.getPath();
            fname = fname.substring(fname.lastIndexOf("/") + 1);
            this.path = Files.createFile(dir.resolve(fname));
            this.progressBar = ProgressBar.create("Downloading ... ");
            this.progressModel = progressBar.getProgressModel();
        }

        @Override
        protected final File doInBackground() throws Exception
        {

            // first limited download to verify resource content
            HttpURLConnection con = (HttpURLConnection)uri.toURL().openConnection();
            try {
                //add request header
                con.setRequestMethod("GET");
                // The probe asks only for bytes 0 to 10240, both ends inclusive, so 10241 bytes;
                // reading stops early once all header phrases are found.
                con.setRequestProperty("Range", "bytes=0-10240");
                // Each line is trimmed and lower-cased and removes at most one phrase on its first
                // match; the probe passes only when all four phrases have been seen.
                List<String> lines = new ArrayList<>(Arrays.asList("java command", "zing release", "machine name", "start time"));
                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), Charset.defaultCharset()))) {
                    String str;
                    while (!lines.isEmpty() && (str = br.readLine()) != null) {
                        str = str.trim().toLowerCase();
                        Iterator<String> it = lines.iterator();
                        while (it.hasNext()) {
                            if (str.contains(it.next())) {
                                it.remove();
                                break;
                            }
                        }
                    }
                    if (lines.isEmpty()) {
                        // valid zing gc log file

                    }
                    else {
                        // The error dialog is posted to the event thread. Returning null makes
                        // done skip the load, so the empty file and its directory go now.
                        Files.delete(path);
                        Files.delete(path.getParent());
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                JOptionPane.showMessageDialog(MainFrame.get(), "Provided URL is not a valid Zing VM GC log",
                                        "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        });
                        return null;
                    }
                }
            } finally {
                con.disconnect();
            }

            // A second request without a range fetches the whole resource, with progress and
            // cancel handled by the wrapping stream, sized by the reported content length.
            con= (HttpURLConnection)uri.toURL().openConnection();
            con.setRequestMethod("GET");
            try {
                try (InputStream is = new ProgressMonitorInputStream(progressModel, con.getInputStream(), con.getContentLengthLong())) {
                    // REPLACE_EXISTING is needed because the constructor already created the empty
                    // target file.
                    Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
                }
                return path.toFile();
            } finally {
                con.disconnect();
                // On cancel, the partial file and its directory are removed here, and done then
                // skips the result.
                if (progressModel.isCanceled()) {
                    Files.delete(path);
                    Files.delete(path.getParent());
                }
            }
        }

        @Override
        protected final void done()
        {
            progressBar.close();
            // A cancelled download opens nothing, and a null result from a failed probe is ignored
            // as well.
            if (!progressModel.isCanceled()) {
                try {
                    File file = get();
                    if (file != null && file.exists()) {
                        // deleteOnExit removes entries in reverse order of registration, so
                        // registering the directory first lets the file go before its directory.
                        file.getParentFile().deleteOnExit();
                        file.deleteOnExit();
                        downloadComplete(file);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DownloadWorker.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        /**
         * Called on the event thread with the saved file once the download has finished and was
         * not cancelled.
         */
        protected abstract void downloadComplete(File file);
    }
}
