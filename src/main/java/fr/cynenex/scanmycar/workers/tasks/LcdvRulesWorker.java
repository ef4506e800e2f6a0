/*
 * Loads the LCDV rules into DataController from the file at destination, resolved against the
 * parent of the app's files directory. The outcome is reported in taskState together with the
 * uuid.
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

public class LcdvRulesWorker extends Worker {

    public LcdvRulesWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");
        String destination = data.getString("destination");
        boolean isSuccess = false;
        File fileLCDV = new File(getApplicationContext().getFilesDir().getParentFile(), destination);
        // Only IOException is caught and turned into failure with taskState false. Any other
        // exception from the load goes uncaught out of doWork.
        try {
            DataController.getInstance().loadLcdvRules(fileLCDV);
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failure result stops WorkManager from running any work that depends on this request.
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
