package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.workers.DataEventDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches "url" over HTTP into "destination", a path relative to the parent of getFilesDir(). The
 * body goes to a temporary file that replaces the destination only once complete, so a failed
 * fetch never leaves a partial file where a cached one was. With "sendEvents", DOWNLOAD_IN_PROGRESS
 * reports the progress of the whole chain. A failed "optionalRequest" still succeeds, so the chain
 * goes on with the cached file.
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");
        String url = data.getString("url");
        String destination = data.getString("destination");
        int processNumber = data.getInt("processNumber", 1);
        int processOrder = data.getInt("processOrder", 0);
        boolean sendEvents = data.getBoolean("sendEvents", false);
        boolean optionalRequest = data.getBoolean("optionalRequest", false);
        boolean isSuccess = false;
        boolean isInsufficientSpace = false;

        File base = getApplicationContext().getFilesDir().getParentFile();
        File file = new File(base, destination);
        // Named after this request, so two downloads of one file (start-up and update check) don't
        // share a temporary file.
        File tmpFile = new File(file.getParentFile(), file.getName() + "." + getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // getContentLengthLong needs API 24, so the header is read as it comes.
            String contentLength = connection.getHeaderField("Content-Length");
            long length = (contentLength != null) ? Long.parseLong(contentLength) : -1;

            file.getParentFile().mkdirs();
            if (length > base.getUsableSpace()) {
                isInsufficientSpace = true;
                throw new IOException("No space left for " + length + " bytes from " + url);
            }

            int lastProgress = -1;
            long read = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(tmpFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1 && !isStopped()) {
                    output.write(buffer, 0, count);
                    read += count;
                    if (sendEvents && length > 0) {
                        lastProgress = sendProgress(uuid, processOrder, processNumber, (double) read / length, lastProgress);
                    }
                }
            }
            if (isStopped()) {
                throw new IOException("Download stopped: " + url);
            }
            if (!tmpFile.renameTo(file)) {
                throw new IOException("Cannot move " + tmpFile + " to " + file);
            }
            if (sendEvents) {
                sendProgress(uuid, processOrder, processNumber, 1, lastProgress);
            }
            isSuccess = true;
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                isInsufficientSpace = true;
            }
            e.printStackTrace();
        } finally {
            tmpFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }

        return outcome(uuid, isSuccess || optionalRequest, isInsufficientSpace);
    }

    /**
     * The step's result, with the uuid and taskState; a failure for want of space also carries
     * "error" = INSUFFICIENT_SPACE_ERROR, which the chain's observers read.
     */
    static Result outcome(String uuid, boolean isSuccess, boolean isInsufficientSpace) {
        if (!isSuccess) {
            Data.Builder d = new Data.Builder();
            d.putBoolean("taskState", false);
            d.putString("uuid", uuid);
            if (isInsufficientSpace) {
                d.putString("error", Event.INSUFFICIENT_SPACE_ERROR.name());
            }

            return ListenableWorker.Result.failure(d.build());
        }

        Data.Builder d = new Data.Builder();
        d.putBoolean("taskState", true);
        d.putString("uuid", uuid);

        return ListenableWorker.Result.success(d.build());
    }

    /**
     * Sends the chain's progress, (processOrder + fraction of this step) / processNumber in
     * percent, when it has risen since the last value sent. Returns the last value sent.
     */
    static int sendProgress(String uuid, int processOrder, int processNumber, double fraction, int lastProgress) {
        int progress = (int) ((processOrder + fraction) * 100 / processNumber);
        if (progress > lastProgress) {
            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_IN_PROGRESS, new DataEventDownload(uuid, progress));
            return progress;
        }
        return lastProgress;
    }
}
