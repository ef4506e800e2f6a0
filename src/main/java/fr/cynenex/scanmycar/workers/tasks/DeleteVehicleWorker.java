package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.cynenex.scanmycar.helper.CleanDataVehicleHelper;

import java.io.File;

/**
 * Removes a deleted vehicle's files: the folder that holds its location "oldLocation" (relative to
 * the parent of getFilesDir()), i.e. its icon, archives and unpacked documentation.
 */
public class DeleteVehicleWorker extends Worker {

    public DeleteVehicleWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");
        String oldLocation = data.getString("oldLocation");

        // An empty location would name the parent of the app's data folder, so it is skipped.
        if (oldLocation != null && !oldLocation.equals("")) {
            CleanDataVehicleHelper.removeData(new File(getApplicationContext().getFilesDir().getParentFile(), oldLocation).getParentFile());
        }

        Data.Builder d = new Data.Builder();
        d.putBoolean("taskState", true);
        d.putString("uuid", uuid);

        return ListenableWorker.Result.success(d.build());
    }
}
