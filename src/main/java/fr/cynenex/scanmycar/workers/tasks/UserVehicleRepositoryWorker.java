/*
 * Reads every stored user vehicle and passes the whole list to DataController.addAllUserVehicles.
 * The uuid input plays no part in the lookup. It is only echoed in the output beside taskState
 * true, and the worker always reports success.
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
import fr.cynenex.scanmycar.model.UserVehicle;

import java.util.List;

public class UserVehicleRepositoryWorker extends Worker {
    public UserVehicleRepositoryWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");

        List<UserVehicle> userVehicleList = CouchbaseController.getInstance(getApplicationContext()).getAllUserVehicles();
        DataController.getInstance().addAllUserVehicles(userVehicleList);

        Data.Builder d = new Data.Builder();
        d.putBoolean("taskState", true);
        d.putString("uuid", uuid);

        return ListenableWorker.Result.success(d.build());
    }
}
