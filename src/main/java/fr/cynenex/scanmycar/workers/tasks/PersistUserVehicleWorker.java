/*
 * Writes one user vehicle record from the input data, reusing the stored record for the uuid or
 * creating a new one. Every field is overwritten with the input values, and the location is
 * derived from destination. Any exception while parsing or storing makes the worker fail with
 * taskState false. Otherwise it succeeds with taskState true; both outputs carry the uuid.
 */
package fr.cynenex.scanmycar.workers.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.model.UserVehicle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class PersistUserVehicleWorker extends Worker {

    public PersistUserVehicleWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String uuid = data.getString("uuid");
        boolean isSuccess = false;
        String destination = data.getString("destination");
        String destinationIconVehicle = data.getString("destinationIconVehicle");
        String idModel = data.getString("idModel");
        String idEdition = data.getString("idEdition");
        String direction = data.getString("direction");
        String language = data.getString("language");
        String lcdvBase = data.getString("lcdvBase");
        String attributes = data.getString("attributes");
        String downloadDate = data.getString("date");
        String state = data.getString("state");
        // A missing flag defaults to false and a missing version to 0, while missing string fields
        // simply read as null.
        boolean isExtractedData = data.getBoolean("isExtractedData", false);
        int version = data.getInt("version", 0);

        try {
            // The date string is parsed with this pattern in the device's default time zone. A
            // parse failure throws before any record is fetched or written.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(downloadDate);
            UserVehicle userVehicle = CouchbaseController.getInstance(getApplicationContext()).getUserVehicle(uuid);
            if(userVehicle == null) {
                userVehicle = new UserVehicle();
            }
            userVehicle.uuid = uuid;
            userVehicle.idModel = idModel;
            userVehicle.idEdition = idEdition;
            userVehicle.direction = direction;
            userVehicle.language = language;
            userVehicle.lcdvBase = lcdvBase;
            userVehicle.attributes = attributes;
            userVehicle.date = date;
            userVehicle.destination = destination;
            // Destination "x/abc.zip" gives location "x/abc": the parent folder plus the file's
            // base name without its extension.
            userVehicle.location = new File(destination).getParent() + File.separator + FilenameUtils.getBaseName(destination);
            userVehicle.image = destinationIconVehicle;
            userVehicle.state = state;
            userVehicle.isExtractedData = isExtractedData;
            userVehicle.version = version;
            CouchbaseController.getInstance(getApplicationContext()).addUserVehicle(userVehicle);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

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
