/*
 * Removes a vehicle's stored record by uuid and announces the deletion with
 * SUCCESS_DELETE_VEHICLE. Files on disk are not touched here. It returns success with taskState
 * true and the uuid, without checking whether a record existed.
 */
package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.workers.DataEventVehicle;

public class DeleteVehicleFromRepositoryWorker extends Worker {

    public DeleteVehicleFromRepositoryWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        // A missing uuid reads as null and is passed on unchanged to the removal and the event.
        String uuid = data.getString("uuid");
        // Delete UserVehicle Repository
        CouchbaseController.getInstance(getApplicationContext()).removeUserVehicle(uuid);

        // Event Manager
        ScanMyCarManager.getInstance().handleEvent(Event.SUCCESS_DELETE_VEHICLE, new DataEventVehicle(uuid));

        Data.Builder d = new Data.Builder();
        d.putBoolean("taskState", true);
        d.putString("uuid", uuid);

        return ListenableWorker.Result.success(d.build());
    }
}
