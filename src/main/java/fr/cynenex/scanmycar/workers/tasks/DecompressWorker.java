/*
 * Unpacks one archive as a step of a download chain, using DownloadWorker's helpers. doWork reads
 * the step's input Data and sums the archive's uncompressed sizes to check the free space before
 * writing anything. It then writes each entry under the destination folder and reports progress
 * per entry through DownloadWorker.sendProgress. A failed space check and a write error that
 * reports a full device both reach DownloadWorker.outcome with the insufficient-space flag, so
 * observers see the same error that a download step gives.
 */
package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks "zipFile" into the folder "destination", both relative to the parent of getFilesDir().
 * The archive itself is left in place. With "sendEvents", DOWNLOAD_IN_PROGRESS reports the
 * progress of the whole chain. The work fails with "error" INSUFFICIENT_SPACE_ERROR when the
 * unpacked size does not fit in the free space.
 */
public class DecompressWorker extends Worker {

    public DecompressWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");
        String zipFile = data.getString("zipFile");
        String destination = data.getString("destination");
        // The defaults make a lone step report 0 to 100. As step 1 of 3, with half the entries
        // done, the chain reports (1 + 0.5) * 100 / 3 = 50 percent.
        int processNumber = data.getInt("processNumber", 1);
        int processOrder = data.getInt("processOrder", 0);
        boolean sendEvents = data.getBoolean("sendEvents", false);
        boolean isSuccess = false;
        boolean isInsufficientSpace = false;

        File base = getApplicationContext().getFilesDir().getParentFile();
        File directory = new File(base, destination);
        try (ZipFile zip = new ZipFile(new File(base, zipFile))) {
            // Sizes come from the archive's directory; an entry of unknown size (-1) counts 0.
            long size = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                size += Math.max(0, entries.nextElement().getSize());
            }
            directory.mkdirs();
            // The check uses the free space of the app's data volume, where every path here is
            // resolved, and runs before any entry is written.
            if (size > base.getUsableSpace()) {
                isInsufficientSpace = true;
                throw new IOException("No space left for " + size + " bytes from " + zipFile);
            }

            int lastProgress = -1;
            int done = 0;
            entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Files may come before their folder entries or have none at all, so each file
                    // makes its own parent folders.
                    file.getParentFile().mkdirs();
                    try (InputStream input = zip.getInputStream(entry); OutputStream output = new FileOutputStream(file)) {
                        IOUtils.copy(input, output);
                    }
                }
                done++;
                if (sendEvents) {
                    // Progress counts entries, not bytes. zip.size() includes directory entries,
                    // so the last entry gives a fraction of exactly 1; after 2 of 4 entries the
                    // fraction is 0.5.
                    lastProgress = DownloadWorker.sendProgress(uuid, processOrder, processNumber, (double) done / zip.size(), lastProgress);
                }
            }
            isSuccess = true;
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                isInsufficientSpace = true;
            }
            e.printStackTrace();
        }

        return DownloadWorker.outcome(uuid, isSuccess, isInsufficientSpace);
    }
}
