/*
 * Trims a downloaded vehicle folder down to one documentation language. First it deletes stray
 * entries that sit beside the download destination. Then it picks the first available language
 * whose prefix before "-" equals the requested one, and deletes every other entry under <base
 * name>/documentation. Ignored names and .png files survive both passes. The worker always returns
 * success with taskState true and the uuid.
 */
package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.data.DataController;
import fr.cynenex.scanmycar.helper.CleanDataVehicleHelper;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.plugin.VehicleDirection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class CleanDownloadLanguageWorker extends Worker {
    /**
     * Names that are never deleted. doWork also adds the destination's base name, so the extracted
     * folder next to the archive is kept.
     */
    private List<String> ignoredFiles = new ArrayList<>();

    public CleanDownloadLanguageWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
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
        String newLanguage = data.getString("newLanguage");
        File toDelete = new File(getApplicationContext().getFilesDir().getParentFile(), destination);
        File parent = toDelete.getParentFile();
        // For destination "x/abc.zip" this resolves to <parent of filesDir>/x/abc/documentation.
        File parentBaseName = new File(new File(toDelete.getParentFile(), FilenameUtils.getBaseName(destination)).getPath(), "/documentation");
        ignoredFiles.add(FilenameUtils.getBaseName(destination));

        // The archive itself, such as "abc.zip", is not in the ignore list, so this pass removes
        // it while the "abc" folder stays.
        if (parent != null) {
            List<String> filenames = getRemovedFiles(parent);
            for (String elem : filenames) {
                File removeFile = new File(parent, elem);
                CleanDataVehicleHelper.removeData(removeFile);
            }
        }

        UserVehicle userVehicle = CouchbaseController.getInstance(getApplicationContext()).getUserVehicle(uuid);
        if (userVehicle != null) {
            List<String> languages = DataController.getInstance().getAvailableLanguages(userVehicle.idModel, userVehicle.idEdition, VehicleDirection.getEnumByString(userVehicle.direction));
            // Keep only the first language whose prefix matches the requested one
            String selectedLang = "";
            // With languages ["en-GB", "fr-FR"] and newLanguage "fr", the loop keeps "fr-FR". If
            // nothing matches, selectedLang keeps its initial value, which no listed name equals,
            // so every non-ignored entry below is deleted.
            for (String mLang : languages) {
                String[] split = mLang.split("-");
                if (split[0].equals(newLanguage)) {
                    selectedLang = mLang;
                    break;
                }
            }

            List<String> fileName = getRemovedFiles(parentBaseName);
            for (String elemName : fileName) {
                if(!elemName.equals(selectedLang)) {
                    CleanDataVehicleHelper.removeData(new File(parentBaseName, elemName));
                }
            }

        }

        Data.Builder d = new Data.Builder();
        d.putBoolean("taskState", true);
        d.putString("uuid", uuid);

        return ListenableWorker.Result.success(d.build());
    }

    /**
     * Returns the child names that may be deleted: a name qualifies when it is not ignored and its
     * extension is not png in any letter case. A folder that listFiles cannot read gives null, and
     * so an empty list.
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
