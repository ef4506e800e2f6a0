/*
 * Walks every stored user vehicle and decides whether it needs an update, must be deleted, or
 * stays as it is. A vehicle with a usable LCDV base is resolved again against the loaded LCDV
 * rules and compared with the model, edition and direction it was stored with. A vehicle without
 * one only goes through DataController's update check with its stored date. A vehicle that needs
 * an update is saved with state UPDATE and announced by an event. One whose LCDV no longer
 * resolves is logged and deleted, unless the manager is in consultation mode. The worker always
 * reports success with empty output.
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
import fr.cynenex.scanmycar.data.DataController;
import fr.cynenex.scanmycar.lcdv.LcdvLogEventKey;
import fr.cynenex.scanmycar.lcdv.LcdvLogEventService;
import fr.cynenex.scanmycar.lcdv.LcdvLogEventType;
import fr.cynenex.scanmycar.lcdv.LcdvResult;
import fr.cynenex.scanmycar.lcdv.LcdvRulesResolverService;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.model.VehicleLCDV;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.VehicleDirection;
import fr.cynenex.scanmycar.plugin.VehicleState;
import fr.cynenex.scanmycar.workers.DataEventVehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CheckUpdateVehicleWorker extends Worker {
    public CheckUpdateVehicleWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        List<UserVehicle> userVehicleList = CouchbaseController.getInstance(getApplicationContext()).getAllUserVehicles();
        for (UserVehicle userVehicle : userVehicleList) {
            // An empty base or the marker "unknown" leaves no LCDV code to resolve, so the vehicle
            // falls to the date-only check in the else branch.
            if (!userVehicle.lcdvBase.equals("") && !userVehicle.lcdvBase.equals("unknown")) {
                List<String> values = new ArrayList<>();
                // The guard matters because "".split(",") yields one empty element. With it, empty
                // attributes give an empty list, while "A,B" gives [A, B].
                if (!userVehicle.attributes.equals("")) {
                    Collections.addAll(values, userVehicle.attributes.split(","));
                }
                VehicleLCDV vehicleLCDV = new VehicleLCDV(userVehicle.lcdvBase, values);
                LcdvResult lcdvResult = new LcdvRulesResolverService().resolve(
                        vehicleLCDV, DataController.getInstance().getLcdvRule());
                Map<String, String> lcdvResolverResult = lcdvResult.lcdvResolverResult;
                // All four keys must be present for the vehicle to count as still resolvable. If
                // any is missing, the vehicle goes to the deletion branch.
                if (lcdvResolverResult.containsKey("marque") && lcdvResolverResult.containsKey("modele") && lcdvResolverResult.containsKey("edition") && lcdvResolverResult.containsKey("direction")) {
                    String directionStr = lcdvResolverResult.get("direction");
                    // A direction key that is present but holds null falls back to the DAG
                    // direction.
                    if (directionStr == null) directionStr = VehicleDirection.DAG.getDirection();
                    VehicleDirection direction = VehicleDirection.getEnumByString(directionStr);

                    // The conditions short-circuit: DataController's update check runs only when
                    // model, edition and direction all still match. A changed resolution alone is
                    // enough to mark the vehicle UPDATE.
                    if (!userVehicle.idModel.equals(lcdvResolverResult.get("modele")) || !userVehicle.idEdition.equals(lcdvResolverResult.get("edition")) || VehicleDirection.getEnumByString(userVehicle.direction) != direction || DataController.getInstance().checkUpdateVehicle(userVehicle.idModel, userVehicle.idEdition, VehicleDirection.getEnumByString(userVehicle.direction), userVehicle.date)) {
                        userVehicle.state = VehicleState.UPDATE.name();
                        CouchbaseController.getInstance(getApplicationContext()).addUserVehicle(userVehicle);
                        ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_UPDATE_DETECTED, new DataEventVehicle(userVehicle.uuid));

                        LcdvLogEventService.getInstance().pushEvent(LcdvLogEventKey.SCANMY_UPDATE_SELECTION, LcdvLogEventType.SCANMY_TYPE_UPDATE_SELECTION, lcdvResolverResult, lcdvResult.logEventGroupRulesValue, lcdvResult.logEventAttributes, vehicleLCDV.getLcdvData());

                    }
                } else {
                    // In consultation mode an unresolvable vehicle is kept and nothing is logged.
                    if(!ScanMyCarManager.getInstance().isConsultation()) {
                        LcdvLogEventService.getInstance().pushEvent(LcdvLogEventKey.SCANMY_DELETE_SELECTION, LcdvLogEventType.SCANMY_TYPE_DELETE_SELECTION, lcdvResolverResult, lcdvResult.logEventGroupRulesValue, lcdvResult.logEventAttributes, vehicleLCDV.getLcdvData());

                        ScanMyCarManager.getInstance().deleteVehicle(userVehicle.uuid);
                    }
                }
            } else {
                VehicleDirection direction = VehicleDirection.getEnumByString(userVehicle.direction);
                if (DataController.getInstance().checkUpdateVehicle(userVehicle.idModel, userVehicle.idEdition, direction, userVehicle.date)) {
                    userVehicle.state = VehicleState.UPDATE.name();
                    CouchbaseController.getInstance(getApplicationContext()).addUserVehicle(userVehicle);
                    ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_UPDATE_DETECTED, new DataEventVehicle(userVehicle.uuid));
                }
            }

        }
        Data.Builder data = new Data.Builder();

        return ListenableWorker.Result.success(data.build());

    }
}
