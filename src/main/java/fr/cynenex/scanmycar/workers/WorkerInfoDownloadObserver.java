/*
 * Reacts to state changes of a vehicle download work request and turns the failed and cancelled
 * states into a stored vehicle state plus an event. On FAILED it takes one of two paths. The
 * insufficient-space path marks the record, deletes the downloaded data and the folder of any
 * earlier download. The plain failure path only marks the record. On CANCELLED it resets the
 * vehicle through DataWorkerManager and reports the stop. Every other state, success included, is
 * ignored. The insufficient-space flag lives in the WorkerInfoState passed in, so once set it
 * outlasts the current callback.
 */
package fr.cynenex.scanmycar.workers;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.helper.CleanDataVehicleHelper;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.VehicleState;

import java.io.File;

public class WorkerInfoDownloadObserver implements Observer<WorkInfo> {
    private String uuid;
    private String destination;
    private String oldLocation;

    /**
     * Holds the insufficient-space flag, which is read on every FAILED callback, set to true only
     * on the insufficient-space path and never cleared here.
     */
    private WorkerInfoState workerInfoState;

    public WorkerInfoDownloadObserver(String uuid, String destination, String oldLocation, WorkerInfoState workerInfoState) {
        this.uuid = uuid;
        this.destination = destination;
        this.oldLocation = oldLocation;
        this.workerInfoState = workerInfoState;
    }

    @Override
    public void onChanged(@Nullable WorkInfo workInfo) {
        if (workInfo != null) {
            WorkInfo.State state = workInfo.getState();
            if (state == WorkInfo.State.FAILED) {
                String error = workInfo.getOutputData().getString("error");
                // This path runs when the worker put the insufficient-space error under "error" in
                // its output, or when an earlier callback already set the flag. Either way the
                // flag ends up true, so later FAILED callbacks come here even without the error
                // key.
                if ((error != null && error.equals(Event.INSUFFICIENT_SPACE_ERROR.name())) || workerInfoState.isInsufficientSpaceFound.get()) {
                    workerInfoState.isInsufficientSpaceFound.set(true);
                    UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                    userVehicle.state = VehicleState.FAILED_INSUFFICIENT_SPACE.name();
                    CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                    // Clean Data
                    CleanDataVehicleHelper.removeData(new File(ScanMyCarManager.getInstance().getContext().getFilesDir().getParentFile(), destination));
                    // Paths are relative to the parent of getFilesDir(). A null or empty oldLocation
                    // (no earlier download) skips this step; otherwise its whole containing folder
                    // is removed, not just the file.
                    if (oldLocation != null && !oldLocation.equals("")) {
                        CleanDataVehicleHelper.removeData(new File(ScanMyCarManager.getInstance().getContext().getFilesDir().getParentFile(), oldLocation).getParentFile());
                    }

                    ScanMyCarManager.getInstance().handleEvent(Event.INSUFFICIENT_SPACE_ERROR, new DataEventVehicle(uuid));
                } else {
                    UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                    // No record when the chain's first step, which stores it, failed.
                    if (userVehicle != null) {
                        userVehicle.state = VehicleState.FAILED.name();
                        CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                    }

                    // Event Manager
                    ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_VEHICLE_FAILED, new DataEventDownload(uuid, -1));
                }
            } else if (state == WorkInfo.State.CANCELLED) {
                // Any exception from the reset is printed and swallowed, so the stop event below
                // is still sent.
                try {
                    DataWorkerManager.getInstance().resetStateVehicle(uuid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ScanMyCarManager.getInstance().handleEvent(Event.STOP_DOWNLOAD_VEHICLE, new DataEventDownload(uuid, -1));
            }
        }
    }
}
