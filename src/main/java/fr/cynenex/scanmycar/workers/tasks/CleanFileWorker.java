/*
 * Cleans up after a vehicle download. It deletes every entry beside the destination archive except
 * ignored names, .png files and the folder named after the archive's base name. Then, when
 * oldLocation is given, it removes the whole folder that holds the previous download. All paths
 * are relative to the parent of the app's files directory. The worker always returns success with
 * taskState true and the uuid.
 */
package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.cynenex.scanmycar.helper.CleanDataVehicleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class CleanFileWorker extends Worker {
    /**
     * Names kept by the first pass. doWork adds the destination's base name, such as "abc" for
     * "x/abc.zip", so the extracted folder survives while abc.zip itself is removed.
     */
    private List<String> ignoredFiles = new ArrayList<>();

    public CleanFileWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        ignoredFiles.addAll(Arrays.asList(
                "ditamap",
                "localisation",
                "params.json",
                "scan",
                "version.xml",
                ".DS_Store",
                "data-images",
                "data-images-2x"
        ));
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");
        String destination = data.getString("destination");
        String oldLocation = data.getString("oldLocation");
        File toDelete = new File(getApplicationContext().getFilesDir().getParentFile(), destination);
        File parent = toDelete.getParentFile();
        ignoredFiles.add(FilenameUtils.getBaseName(destination));

        if (parent != null) {
            List<String> filenames = getRemovedFiles(parent);
            for (String elem : filenames) {
                File removeFile = new File(parent, elem);
                CleanDataVehicleHelper.removeData(removeFile);
            }
        }

        // A null or empty oldLocation skips this step. Otherwise its parent folder is deleted, not
        // just the file.
        if (oldLocation != null && !oldLocation.equals("")) {
            File removeOldLocation = new File(getApplicationContext().getFilesDir().getParentFile(), oldLocation).getParentFile();
            CleanDataVehicleHelper.removeData(removeOldLocation);
        }

        Data.Builder d = new Data.Builder();
        d.putBoolean("taskState", true);
        d.putString("uuid", uuid);

        return ListenableWorker.Result.success(d.build());
    }

    /**
     * Returns the child names that may be deleted: a name qualifies when it is not ignored and
     * does not end in png in any letter case. A null listFiles result gives an empty list.
     */
    private List<String> getRemovedFiles(File parent) {
        List<String> result = new ArrayList<>();
        File[] files = parent.listFiles();

        if (files != null) {
            for (File file : files) {
                String localFile = FilenameUtils.getName(file.getPath());
                if (!ignoredFiles.contains(localFile)) {
                    String extension = FilenameUtils.getExtension(file.getPath());
                    if (!extension.toLowerCase().equals("png")) {
                        result.add(localFile);
                    }
                }
            }
        }

        return result;
    }
}
