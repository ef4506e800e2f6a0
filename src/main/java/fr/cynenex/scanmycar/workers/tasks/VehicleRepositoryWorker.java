/*
 * Loads up to two repository files into DataController: first the one at destination, then the one
 * at destination_country. Both paths are resolved against the parent of the app's files directory.
 * A key that is absent or points to a missing file is skipped without error, so with neither
 * present the worker still succeeds. An IOException from either load marks the result as failure,
 * but the other file is still tried.
 */
package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.cynenex.scanmycar.data.DataController;

import java.io.File;
import java.io.IOException;

public class VehicleRepositoryWorker extends Worker {


    public VehicleRepositoryWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");
        String destination = data.getString("destination");
        String destinationCountry = data.getString("destination_country");
        // Starts true because skipping a file is not a failure. Only a caught IOException turns it
        // false, and nothing sets it back.
        boolean isSuccess = true;

        if (destination != null) {
            File fileRepository = new File(getApplicationContext().getFilesDir().getParentFile(), destination);

            if(fileRepository.exists()) {
                try {
                    DataController.getInstance().loadRepository(fileRepository);
                } catch (IOException e) {
                    isSuccess = false;
                    e.printStackTrace();
                }
            }
        }

        if (destinationCountry != null) {
            File fileRepository = new File(getApplicationContext().getFilesDir().getParentFile(), destinationCountry);

            if(fileRepository.exists()) {
                try {
                    DataController.getInstance().loadRepository(fileRepository);
                } catch (IOException e) {
                    isSuccess = false;
                    e.printStackTrace();
                }
            }
        }

        // The failure output carries taskState false and the uuid, the same shape as the success
        // output.
        if(!isSuccess) {
            Data.Builder d = new Data.Builder();
            d.putBoolean("taskState", false);
            d.putString("uuid", uuid);

            return ListenableWorker.Result.failure(d.build());
        }

        Data.Builder d = new Data.Builder();
        d.putBoolean("taskState", true);
        d.putString("uuid", uuid);

        return ListenableWorker.Result.success(d.build());
    }
}
