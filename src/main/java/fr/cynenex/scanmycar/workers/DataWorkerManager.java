/*
 * Schedules vehicle data work on Android WorkManager as chains of one-time requests and turns each
 * request's final state into SDK events through ScanMyCarManager.handleEvent. Rule resolution maps
 * an LCDV to model, edition and direction; the add, download, delete and reset flows then build
 * one WorkManager Data record and pass it, sometimes with a single key changed, to every request
 * in the chain. Each chain starts by persisting a user-vehicle record, then downloads, unpacks,
 * records the final state and cleans up, and WorkManager runs each step only after the one before
 * it succeeds. Requests are tagged with the caller's uuid so that cancel can stop a whole flow.
 * init must run once before any other method, because every method uses the WorkManager it stores.
 */
package fr.cynenex.scanmycar.workers;

import android.content.Context;
import android.os.StrictMode;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.data.DataController;
import fr.cynenex.scanmycar.helper.ScreenDensityHelper;
import fr.cynenex.scanmycar.lcdv.LcdvLogEventKey;
import fr.cynenex.scanmycar.lcdv.LcdvLogEventService;
import fr.cynenex.scanmycar.lcdv.LcdvLogEventType;
import fr.cynenex.scanmycar.lcdv.LcdvResult;
import fr.cynenex.scanmycar.lcdv.LcdvRulesResolverService;
import fr.cynenex.scanmycar.model.Edition;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.model.Vehicle;
import fr.cynenex.scanmycar.model.VehicleLCDV;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.ScanMyCarParameters;
import fr.cynenex.scanmycar.plugin.VehicleDirection;
import fr.cynenex.scanmycar.plugin.VehicleState;
import fr.cynenex.scanmycar.workers.tasks.CheckUpdateVehicleWorker;
import fr.cynenex.scanmycar.workers.tasks.CleanDownloadLanguageWorker;
import fr.cynenex.scanmycar.workers.tasks.CleanFileWorker;
import fr.cynenex.scanmycar.workers.tasks.DecompressWorker;
import fr.cynenex.scanmycar.workers.tasks.DeleteVehicleFromRepositoryWorker;
import fr.cynenex.scanmycar.workers.tasks.DeleteVehicleWorker;
import fr.cynenex.scanmycar.workers.tasks.DownloadWorker;
import fr.cynenex.scanmycar.workers.tasks.LcdvRulesWorker;
import fr.cynenex.scanmycar.workers.tasks.PersistUserVehicleWorker;
import fr.cynenex.scanmycar.workers.tasks.UserVehicleRepositoryWorker;
import fr.cynenex.scanmycar.workers.tasks.VehicleRepositoryWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds a single shared WorkManager and exposes one method per data flow; state shared between
 * calls is limited to the singleton instance and that WorkManager.
 */
public class DataWorkerManager {

    /**
     * Created lazily by getInstance; the CANCELLED observers below also reach the manager through
     * getInstance.
     */
    private static DataWorkerManager instance = null;

    /**
     * Null until init runs; every scheduling method dereferences it.
     */
    private WorkManager workManager;

    /**
     * Written as "version" into records created by addVehicle and both download flows, while
     * resetStateVehicle and deleteVehicle pass on the version already stored in the record.
     */
    public static int USER_VEHICLE_VERSION = 410;

    /**
     * Singleton
     */
    public static DataWorkerManager getInstance() {
        // Lazy creation without locking, so the first caller creates the instance.
        if (null == instance) {
            instance = new DataWorkerManager();
        }

        return instance;
    }

    /**
     * Initialize worker manager with the context
     *
     * @param context application context
     */
    public void init(Context context) {
        // Only the first call with a context does anything; later calls keep the same WorkManager
        // and do not cancel anything again.
        if (null == workManager) {
            workManager = WorkManager.getInstance(context);
            // WorkManager keeps enqueued work across process restarts, so this drops every
            // unfinished request left from earlier runs before new chains are scheduled.
            workManager.cancelAllWork();
            // Replaces the thread policy of the calling thread with one that permits every
            // operation, so StrictMode reports no violations on that thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
    }

    /**
     * Download file
     *
     * @param uuid        used to identify the download and cancel it if needed
     * @param fileUrl     file url to download
     * @param destination destination path
     */
    public void downloadFile(final String uuid, String fileUrl, String destination) {
        // A standalone download with no follow-up step; its result reaches listeners only through
        // the observer below.
        OneTimeWorkRequest.Builder downloadWorkerBuilder = new OneTimeWorkRequest.Builder(DownloadWorker.class);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", fileUrl);
        dataBuilder.putString("destination", destination);
        // A processNumber of 1 marks a single-step process, as against 2 for the persist-and-clean
        // chains and 7 for the full vehicle download.
        dataBuilder.putInt("processNumber", 1);
        Data data = dataBuilder.build();

        // Tagging with uuid lets cancel(uuid) stop this download.
        final OneTimeWorkRequest downloadWorker = downloadWorkerBuilder.addTag(uuid).setInputData(data).build();

        // observeForever is a LiveData call that must be made on the main thread, so downloadFile
        // and the other scheduling methods need to be called from it.
        workManager.getWorkInfoByIdLiveData(downloadWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        // Success reports progress 100, and failure reports -1 in the download
                        // event.
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_COMPLETE, new DataEventDownload(uuid, 100));
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_FAILED, new DataEventDownload(uuid, -1));
                            // The worker can put an "error" string in its output; when it equals
                            // the enum name INSUFFICIENT_SPACE_ERROR, listeners get a second event
                            // after DOWNLOAD_FAILED, so one failure yields two events.
                            String errorMessage = workInfo.getOutputData().getString("error");
                            if (null != errorMessage && errorMessage.equals(Event.INSUFFICIENT_SPACE_ERROR.name())) {
                                ScanMyCarManager.getInstance().handleEvent(Event.INSUFFICIENT_SPACE_ERROR, new DataEventDownload(uuid, -1));
                            }
                        }
                    }
                });

        // Enqueued after the observer is attached, so the observer sees every state from the
        // start.
        workManager.enqueue(downloadWorker);
    }

    /**
     * Add vehicle to the SDK
     *
     * @param uuid        used to identify the vehicle and remove it if needed
     * @param vehicleLCDV current lcdv vehicle
     */
    public void addVehicle(String uuid, VehicleLCDV vehicleLCDV)
            throws Exception {
        // Resolves the LCDV against the rule set held by DataController, which must already be
        // loaded, for example by loadLcdvRules or loadRepository.
        LcdvRulesResolverService lcdvRulesResolverService = new LcdvRulesResolverService();
        LcdvResult lcdvResult = lcdvRulesResolverService.resolve(vehicleLCDV, DataController.getInstance().getLcdvRule());

        Map<String, String> lcdvResolverResult = lcdvResult.lcdvResolverResult;

        // All four keys must be present, or listeners get VEHICLE_NOT_FOUND and the method throws
        // before anything is scheduled.
        if (!lcdvResolverResult.containsKey("marque")
                || !lcdvResolverResult.containsKey("modele")
                || !lcdvResolverResult.containsKey("edition")
                || !lcdvResolverResult.containsKey("direction")) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }

        String idModel = lcdvResolverResult.get("modele");
        String idEdition = lcdvResolverResult.get("edition");
        String directionStr = lcdvResolverResult.get("direction");
        // A key can be present with a null value; for direction, null falls back to DAG. For
        // example {"modele":"M1","edition":"E1","direction":null,...} resolves to model M1,
        // edition E1 and direction DAG.
        directionStr = (null != directionStr) ? directionStr : VehicleDirection.DAG.getDirection();

        VehicleDirection direction = VehicleDirection.getEnumByString(directionStr);

        addVehicle(uuid, idModel, idEdition, direction, vehicleLCDV);
    }

    /**
     * Add vehicle to the SDK
     *
     * @param uuid        used to identify the vehicle and remove it if needed
     * @param idModel     current id model vehicle
     * @param idEdition   current id edition vehicle
     * @param direction   current direction vehicle
     * @param vehicleLCDV current vehicle lcdv
     */
    public void addVehicle(final String uuid, String idModel, String idEdition, VehicleDirection direction, VehicleLCDV vehicleLCDV) throws Exception {
        // Stays empty when the uuid has no stored record and is passed to the workers as
        // "oldLocation".
        String oldLocation = "";

        String vehicleLanguage = ScanMyCarManager.getInstance().getLanguageConsultation();

        // Looks up any record already stored under this uuid, so adding again over an existing
        // uuid reuses its location and language.
        UserVehicle oldUserVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
        if (null != oldUserVehicle) {
            oldLocation = oldUserVehicle.location;
            // The stored record's language overrides the consultation language, so re-adding keeps
            // the language chosen earlier.
            vehicleLanguage = oldUserVehicle.language;
        }
        Vehicle vehicle = DataController.getInstance().getVehicle(idModel);
        // Both the model and its edition must exist in the loaded repository; each miss sends
        // VEHICLE_NOT_FOUND with a vehicle event and throws.
        if (null == vehicle) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }
        Edition edition = vehicle.getEditionByIdEdition(idEdition);
        if (null == edition) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }

        ScanMyCarParameters scanMyCarParameters = ScanMyCarManager.getInstance().getParameters();
        // Date and URL are looked up with the same model, edition and direction triple, so they
        // describe the same entry of the repository.
        String dateVehicle = DataController.getInstance().getDateVehicle(idModel, idEdition, direction);
        final String urlVehicle = DataController.getInstance().getUrlVehicle(idModel, idEdition, direction);

        String url = scanMyCarParameters.getUrl() + "/" + urlVehicle;
        // Each call makes a fresh random folder. For example urlVehicle "cars/m1/v1.json" gives
        // "vehicles/<random>/v1.json".
        String destination = "vehicles/" + UUID.randomUUID().toString() + "/" + new File(urlVehicle).getName();

        StringBuilder lcdvAttributesStr = new StringBuilder();

        String base = "unknown";

        // With no LCDV, base stays "unknown" and attributes stay empty, which the success observer
        // below uses to skip logging.
        if (null != vehicleLCDV) {
            base = vehicleLCDV.getBase();
            // Joins the attributes with commas and no trailing separator, for example
            // ["A","B","C"] becomes "A,B,C"; the success observer splits the string on commas to
            // rebuild the list.
            for (int i = 0; i < vehicleLCDV.getAttributes().size(); i++) {
                if (i == 0) {
                    lcdvAttributesStr.append(vehicleLCDV.getAttributes().get(i));
                } else {
                    lcdvAttributesStr.append(",").append(vehicleLCDV.getAttributes().get(i));
                }
            }
        }

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", url);
        dataBuilder.putString("destination", destination);
        dataBuilder.putString("idModel", idModel);
        dataBuilder.putString("idEdition", idEdition);
        // Stored as the direction's string form, which VehicleDirection.getEnumByString turns back
        // into the enum in resetStateVehicle and deleteVehicle.
        dataBuilder.putString("direction", direction.getDirection());
        dataBuilder.putString("language", vehicleLanguage);
        dataBuilder.putString("lcdvBase", base);
        dataBuilder.putString("attributes", lcdvAttributesStr.toString());
        dataBuilder.putBoolean("isExtractedData", false);
        dataBuilder.putString("date", dateVehicle);
        dataBuilder.putString("oldLocation", oldLocation);
        // Adding only records the vehicle in state NEW; downloading its content is the separate
        // downloadVehicle flow.
        dataBuilder.putString("state", VehicleState.NEW.name());
        // Two steps, persist then clean, make up this chain.
        dataBuilder.putInt("processNumber", 2);
        dataBuilder.putInt("version", USER_VEHICLE_VERSION);
        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder persistUserVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(PersistUserVehicleWorker.class);
        // The same data object goes to both steps, so the cleaning step receives the same uuid,
        // destination and oldLocation as the persist step.
        final OneTimeWorkRequest persistUserVehicleWorker = persistUserVehicleWorkerBuilder.addTag(uuid).setInputData(data).build();

        // Reacts only to the persist step; the cleaning step has its own observer.
        workManager.getWorkInfoByIdLiveData(persistUserVehicleWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                            // The saved record is read back instead of using the local values;
                            // logging runs only when a real LCDV base was stored, not when no LCDV
                            // was given.
                            if (null != userVehicle && !userVehicle.lcdvBase.equals("") && !userVehicle.lcdvBase.equals("unknown")) {
                                ArrayList<String> attributes = new ArrayList<>();
                                // An empty attribute string gives an empty list, whereas splitting
                                // "" would give a list holding one empty string.
                                if (!userVehicle.attributes.equals("")) {
                                    Collections.addAll(attributes, userVehicle.attributes.split(","));
                                }
                                VehicleLCDV userVehicleLCDV = new VehicleLCDV(userVehicle.lcdvBase, attributes);
                                // Runs the rules again on the rebuilt LCDV so that the logged
                                // event carries the rule groups and attributes matched.
                                LcdvResult lcdvResult = new LcdvRulesResolverService().resolve(userVehicleLCDV, DataController.getInstance().getLcdvRule());

                                // Pushes the resolved map, the matched rule groups, the attributes
                                // and the raw LCDV data as one success-selection event.
                                LcdvLogEventService.getInstance().pushEvent(LcdvLogEventKey.SCANMY_SUCCESS_SELECTION, LcdvLogEventType.SCANMY_TYPE_SUCCESS_SELECTION, lcdvResult.lcdvResolverResult, lcdvResult.logEventGroupRulesValue, lcdvResult.logEventAttributes, userVehicleLCDV.getLcdvData());
                            }
                            // Sent on every successful persist, whether or not the LCDV event was
                            // logged.
                            ScanMyCarManager.getInstance().handleEvent(Event.SUCCESS_ADD_VEHICLE, new DataEventVehicle(uuid));
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.FAIL_ADD_VEHICLE, new DataEventVehicle(uuid));
                        }
                    }
                });

        OneTimeWorkRequest.Builder eraseWorkBuilder =
                new OneTimeWorkRequest.Builder(CleanFileWorker.class);
        // Tagged like the persist step, so cancel(uuid) reaches both; SUCCESS_CLEAN_DATA is sent
        // only when cleaning succeeds and nothing is sent when it fails.
        final OneTimeWorkRequest eraseWork = eraseWorkBuilder.addTag(uuid).setInputData(data).build();
        workManager.getWorkInfoByIdLiveData(eraseWork.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.SUCCESS_CLEAN_DATA, new DataEventVehicle(uuid));
                        }
                    }
                });

        // If the persist step fails, WorkManager marks the cleaning step failed as well and never
        // runs it.
        workManager.beginWith(persistUserVehicleWorker)
                .then(eraseWork)
                .enqueue();
    }

    /**
     * Reset state vehicle to the SDK
     *
     * @param uuid used to identify the vehicle and update it if needed
     */
    void resetStateVehicle(String uuid)
            throws Exception {
        // Called from the CANCELLED branches of the download flows; does nothing when the uuid has
        // no stored record.
        String oldLocation = "";

        UserVehicle oldUserVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
        // Every value below comes from the stored record, so the record is rewritten with state
        // NEW and its own version.
        if (null != oldUserVehicle) {
            oldLocation = oldUserVehicle.location;

            Vehicle vehicle = DataController.getInstance().getVehicle(oldUserVehicle.idModel);
            if (null == vehicle) {
                ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
                throw new Exception("Vehicle not found!!");
            }
            Edition edition = vehicle.getEditionByIdEdition(oldUserVehicle.idEdition);
            if (null == edition) {
                ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
                throw new Exception("Vehicle not found!!");
            }

            ScanMyCarParameters scanMyCarParameters = ScanMyCarManager.getInstance().getParameters();
            // Parses the stored direction string back into the enum needed by the DataController
            // lookups.
            VehicleDirection direction = VehicleDirection.getEnumByString(oldUserVehicle.direction);

            String dateVehicle = DataController.getInstance().getDateVehicle(oldUserVehicle.idModel, oldUserVehicle.idEdition, direction);
            final String urlVehicle = DataController.getInstance().getUrlVehicle(oldUserVehicle.idModel, oldUserVehicle.idEdition, direction);

            String url = scanMyCarParameters.getUrl() + "/" + urlVehicle;
            // A new random folder name is used, while the previous location still travels as
            // "oldLocation".
            String destination = "vehicles/" + UUID.randomUUID().toString() + "/" + new File(urlVehicle).getName();

            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("uuid", uuid);
            dataBuilder.putString("url", url);
            dataBuilder.putString("destination", destination);
            dataBuilder.putString("idModel", oldUserVehicle.idModel);
            dataBuilder.putString("idEdition", oldUserVehicle.idEdition);
            dataBuilder.putString("direction", oldUserVehicle.direction);
            dataBuilder.putString("language", oldUserVehicle.language);
            dataBuilder.putString("lcdvBase", oldUserVehicle.lcdvBase);
            dataBuilder.putString("attributes", oldUserVehicle.attributes);
            dataBuilder.putString("date", dateVehicle);
            dataBuilder.putString("oldLocation", oldLocation);
            dataBuilder.putString("state", VehicleState.NEW.name());
            dataBuilder.putInt("processNumber", 2);
            // Keeps the stored version instead of USER_VEHICLE_VERSION.
            dataBuilder.putInt("version", oldUserVehicle.version);

            Data data = dataBuilder.build();

            OneTimeWorkRequest.Builder persistUserVehicleWorkerBuilder =
                    new OneTimeWorkRequest.Builder(PersistUserVehicleWorker.class);
            // These requests carry no tag and no observer, so cancel(uuid) does not stop them and
            // no event reports their result.
            final OneTimeWorkRequest persistUserVehicleWorker = persistUserVehicleWorkerBuilder.setInputData(data).build();

            OneTimeWorkRequest.Builder eraseWorkBuilder =
                    new OneTimeWorkRequest.Builder(CleanFileWorker.class);
            final OneTimeWorkRequest eraseWork = eraseWorkBuilder.setInputData(data).build();

            // Same persist-then-clean order as addVehicle, with the cleaning step skipped if
            // persisting fails.
            workManager.beginWith(persistUserVehicleWorker)
                    .then(eraseWork)
                    .enqueue();
        }
    }

    /**
     * Check and update vehicle
     *
     */
    public void checkUpdateVehicle()
            throws Exception {
        // A new random tag for this run; it is not returned, so callers cannot pass it to cancel.
        String uuid = UUID.randomUUID().toString();

        String url = ScanMyCarManager.getInstance().getParameters().getUrl() + "/manifest.json";
        String lcdvUrl = ScanMyCarManager.getInstance().getParameters().getUrl() + "/lcdv_rules.json";
        // Fixed local paths, so each run overwrites the manifest and rule files of the run before.
        String destination = "manifest/manifest.json";
        String lcdvDestination = "lcvdRules/lcdv_rules.json";

        Data.Builder dataBuilderManifest = new Data.Builder();
        dataBuilderManifest.putString("uuid", uuid);
        dataBuilderManifest.putString("url", url);
        dataBuilderManifest.putString("destination", destination);
        dataBuilderManifest.putInt("processNumber", 1);

        String country = ScanMyCarManager.getInstance().getParameters().getCountry();

        // The country manifest path is added to the manifest data, so the repository and
        // update-check workers, which reuse dataManifest, also receive it.
        if (country != null) {
            dataBuilderManifest.putString("destination_country", "manifest/manifest_" + country + ".json");
        }

        Data dataManifest = dataBuilderManifest.build();

        Data.Builder dataBuilderLcdv = new Data.Builder();
        dataBuilderLcdv.putString("uuid", uuid);
        dataBuilderLcdv.putString("url", lcdvUrl);
        dataBuilderLcdv.putString("destination", lcdvDestination);
        dataBuilderLcdv.putInt("processNumber", 1);

        Data dataLcdv = dataBuilderLcdv.build();

        OneTimeWorkRequest.Builder downloadManifestWorkerBuilder =
                new OneTimeWorkRequest.Builder(DownloadWorker.class);
        final OneTimeWorkRequest downloadManifest = downloadManifestWorkerBuilder.addTag(uuid).setInputData(dataManifest).build();

        OneTimeWorkRequest.Builder downloadLcdvWorkerBuilder =
                new OneTimeWorkRequest.Builder(DownloadWorker.class);
        final OneTimeWorkRequest downloadLcdvRules = downloadLcdvWorkerBuilder.addTag(uuid).setInputData(dataLcdv).build();

        OneTimeWorkRequest.Builder vehicleRepositoryWorkerBuilder =
                new OneTimeWorkRequest.Builder(VehicleRepositoryWorker.class);
        // Runs on dataManifest, so it reads the manifest at "destination" and, when a country is
        // set, the one at "destination_country".
        final OneTimeWorkRequest vehicleRepository = vehicleRepositoryWorkerBuilder.setInputData(dataManifest).build();

        OneTimeWorkRequest.Builder lcdvRulesWorkerBuilder =
                new OneTimeWorkRequest.Builder(LcdvRulesWorker.class);
        // Runs on dataLcdv, so it reads the rule file just downloaded to lcdvDestination.
        final OneTimeWorkRequest lcdvRules = lcdvRulesWorkerBuilder.setInputData(dataLcdv).build();

        OneTimeWorkRequest.Builder checkUpdateVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(CheckUpdateVehicleWorker.class);
        // The last step; it starts only after the manifests, the rules and both repositories have
        // been processed.
        final OneTimeWorkRequest checkUpdateVehicle = checkUpdateVehicleWorkerBuilder.setInputData(dataManifest).build();

        // The chain is built in a local continuation so the country download can be inserted only
        // when a country is configured.
        WorkContinuation workContinuation = workManager.beginWith(downloadManifest);

        // For a country "de" this downloads "<base>/countries/manifest_de.json" to
        // "manifest/manifest_de.json", the same path put into dataManifest above.
        if (country != null) {
            String countryUrl = ScanMyCarManager.getInstance().getParameters().getUrl() + "/countries/manifest_" + country + ".json";
            String countryDestination = "manifest/manifest_" + country + ".json";

            Data.Builder countryDataBuilder = new Data.Builder();
            countryDataBuilder.putString("uuid", uuid);
            countryDataBuilder.putString("url", countryUrl);
            countryDataBuilder.putString("destination", countryDestination);
            countryDataBuilder.putInt("processNumber", 1);

            Data countryData = countryDataBuilder.build();
            OneTimeWorkRequest.Builder downloadManifestCountryWorkerBuilder =
                    new OneTimeWorkRequest.Builder(DownloadWorker.class);
            final OneTimeWorkRequest downloadManifestCountry = downloadManifestCountryWorkerBuilder.addTag(uuid).setInputData(countryData).build();

            // then returns a new continuation, so the result must be assigned back for the country
            // step to stay in the chain.
            workContinuation = workContinuation.then(downloadManifestCountry);
        }

        // Order: manifest, optional country manifest, rules, vehicle repository, rules loading,
        // update check; a failure at any step stops every step after it. No observers are
        // attached, so no event reports this chain.
        workContinuation.then(downloadLcdvRules)
                .then(vehicleRepository)
                .then(lcdvRules)
                .then(checkUpdateVehicle)
                .enqueue();
    }

    /**
     * Delete vehicle to the SDK
     *
     * @param uuid used to identify the vehicle and remove it if needed
     */
    public void deleteVehicle(final String uuid)
            throws Exception {

        // Unlike addVehicle, deletion requires a stored record and throws VEHICLE_NOT_FOUND
        // without one.
        UserVehicle oldUserVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
        if (null == oldUserVehicle) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }
        // The current location goes to the workers as "oldLocation".
        String oldLocation = oldUserVehicle.location;

        Vehicle vehicle = DataController.getInstance().getVehicle(oldUserVehicle.idModel);
        if (null == vehicle) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }
        Edition edition = vehicle.getEditionByIdEdition(oldUserVehicle.idEdition);
        if (null == edition) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }

        ScanMyCarParameters scanMyCarParameters = ScanMyCarManager.getInstance().getParameters();
        // The model and edition checks above must pass before the stored direction is used for the
        // URL and date lookups.
        VehicleDirection direction = VehicleDirection.getEnumByString(oldUserVehicle.direction);

        final String urlVehicle = DataController.getInstance().getUrlVehicle(oldUserVehicle.idModel, oldUserVehicle.idEdition, direction);

        String url = scanMyCarParameters.getUrl() + "/" + urlVehicle;
        String destination = "vehicles/" + UUID.randomUUID().toString() + "/" + new File(urlVehicle).getName();

        String dateVehicle = DataController.getInstance().getDateVehicle(oldUserVehicle.idModel, oldUserVehicle.idEdition, direction);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", url);
        dataBuilder.putString("destination", destination);
        dataBuilder.putString("idModel", oldUserVehicle.idModel);
        dataBuilder.putString("idEdition", oldUserVehicle.idEdition);
        dataBuilder.putString("direction", oldUserVehicle.direction);
        dataBuilder.putString("lcdvBase", oldUserVehicle.lcdvBase);
        dataBuilder.putString("attributes", oldUserVehicle.attributes);
        dataBuilder.putString("date", dateVehicle);
        dataBuilder.putString("oldLocation", oldLocation);
        dataBuilder.putString("state", VehicleState.NEW.name());
        dataBuilder.putInt("processNumber", 2);
        // State NEW and the stored version are written by the first step before the deletion steps
        // run.
        dataBuilder.putInt("version", oldUserVehicle.version);

        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder persistUserVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(PersistUserVehicleWorker.class);
        final OneTimeWorkRequest persistUserVehicleWorker = persistUserVehicleWorkerBuilder.setInputData(data).build();

        OneTimeWorkRequest.Builder deleteVehicleFromRepositoryWorkerBuilder =
                new OneTimeWorkRequest.Builder(DeleteVehicleFromRepositoryWorker.class);
        // The three deletion steps share the same data as the persist step.
        final OneTimeWorkRequest deleteVehicleFromRepository = deleteVehicleFromRepositoryWorkerBuilder.setInputData(data).build();

        OneTimeWorkRequest.Builder deleteVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(DeleteVehicleWorker.class);
        final OneTimeWorkRequest deleteVehicle = deleteVehicleWorkerBuilder.setInputData(data).build();

        OneTimeWorkRequest.Builder cleanFileWorkerBuilder =
                new OneTimeWorkRequest.Builder(CleanFileWorker.class);
        final OneTimeWorkRequest cleanFile = cleanFileWorkerBuilder.setInputData(data).build();

        // Persist, remove from repository, delete vehicle, clean files, each starting only after
        // the one before succeeds; no tags or observers are attached, so this chain can neither be
        // cancelled by uuid nor reported through events.
        workManager.beginWith(persistUserVehicleWorker)
                .then(deleteVehicleFromRepository)
                .then(deleteVehicle)
                .then(cleanFile)
                .enqueue();
    }

    /**
     * Download vehicle
     *
     * @param uuid        used to identify the vehicle and download it if needed
     * @param vehicleLCDV current lcdv vehicle
     * @param language    to download vehicle
     */
    public void downloadVehicle(String uuid, VehicleLCDV vehicleLCDV, String language)
            throws Exception {
        // Resolves the LCDV the same way as addVehicle, including the DAG fallback for a null
        // direction, then hands over to the full download.
        LcdvRulesResolverService lcdvRulesResolverService = new LcdvRulesResolverService();
        LcdvResult lcdvResult = lcdvRulesResolverService.resolve(vehicleLCDV, DataController.getInstance().getLcdvRule());

        Map<String, String> lcdvResolverResult = lcdvResult.lcdvResolverResult;

        // A missing key sends VEHICLE_NOT_FOUND as a vehicle event, unlike the overload it calls,
        // which sends a download event.
        if (!lcdvResolverResult.containsKey("marque")
                || !lcdvResolverResult.containsKey("modele")
                || !lcdvResolverResult.containsKey("edition")
                || !lcdvResolverResult.containsKey("direction")) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }

        String idModel = lcdvResolverResult.get("modele");
        String idEdition = lcdvResolverResult.get("edition");
        String directionStr = lcdvResolverResult.get("direction");
        directionStr = (null != directionStr) ? directionStr : VehicleDirection.DAG.getDirection();

        VehicleDirection direction = VehicleDirection.getEnumByString(directionStr);

        downloadVehicle(uuid, idModel, idEdition, direction, vehicleLCDV, language);
    }

    /**
     * download only language vehicle
     *
     * @param uuid        used to identify the vehicle and remove it if needed
     * @param vehicleLCDV current lcdv vehicle
     * @param language    language of the vehicle to download
     */
    public void downloadOnlyLanguageVehicle(String uuid, VehicleLCDV vehicleLCDV, String language)
            throws Exception {
        // Same resolution as downloadVehicle; only the overload called at the end differs.
        LcdvRulesResolverService lcdvRulesResolverService = new LcdvRulesResolverService();
        LcdvResult lcdvResult = lcdvRulesResolverService.resolve(vehicleLCDV, DataController.getInstance().getLcdvRule());

        Map<String, String> lcdvResolverResult = lcdvResult.lcdvResolverResult;

        if (!lcdvResolverResult.containsKey("marque")
                || !lcdvResolverResult.containsKey("modele")
                || !lcdvResolverResult.containsKey("edition")
                || !lcdvResolverResult.containsKey("direction")) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventVehicle(uuid));
            throw new Exception("Vehicle not found!!");
        }

        String idModel = lcdvResolverResult.get("modele");
        String idEdition = lcdvResolverResult.get("edition");
        String directionStr = lcdvResolverResult.get("direction");
        directionStr = (null != directionStr) ? directionStr : VehicleDirection.DAG.getDirection();

        VehicleDirection direction = VehicleDirection.getEnumByString(directionStr);

        // The overload called here requires an existing record for uuid, so this path fits only a
        // vehicle downloaded earlier.
        downloadOnlyLanguageVehicle(uuid, idModel, idEdition, direction, vehicleLCDV, language);
    }

    /**
     * Download vehicle
     *
     * @param uuid        used to identify the vehicle and download it if needed
     * @param idModel     current id model vehicle to download
     * @param idEdition   current id edition vehicle to download
     * @param direction   current direction vehicle to download
     * @param vehicleLCDV current vehicle lcdv
     * @param language    language of the vehicle to download
     */
    public void downloadVehicle(String uuid, String idModel, String idEdition, VehicleDirection direction, VehicleLCDV vehicleLCDV, String language)
            throws Exception {
        // Both stay empty when no record exists; otherwise they hold the current data and icon
        // paths.
        String oldLocation = "";
        String oldIconLocation = "";

        UserVehicle oldUserVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
        if (null != oldUserVehicle) {
            oldLocation = oldUserVehicle.location;
            oldIconLocation = oldUserVehicle.image;
        }
        Vehicle vehicle = DataController.getInstance().getVehicle(idModel);
        if (null == vehicle) {
            // In the download flows, a not-found event carries a download event with progress -1
            // instead of a vehicle event.
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventDownload(uuid, -1));
            throw new Exception("Vehicle not found!!");
        }
        Edition edition = vehicle.getEditionByIdEdition(idEdition);
        if (null == edition) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventDownload(uuid, -1));
            throw new Exception("Vehicle not found!!");
        }

        ScanMyCarParameters scanMyCarParameters = ScanMyCarManager.getInstance().getParameters();
        String dateVehicle = DataController.getInstance().getDateVehicle(idModel, idEdition, direction);
        final String urlVehicle = DataController.getInstance().getUrlVehicle(idModel, idEdition, direction);
        // One random folder shared by every file of this download: the vehicle file, the icon, the
        // three zips and the unpacked documentation.
        final String instanceVehicle = UUID.randomUUID().toString();

        String url = scanMyCarParameters.getUrl() + "/" + urlVehicle;
        // For urlVehicle "cars/m1/v1.json" and folder "abc", the destination is
        // "vehicles/abc/v1.json".
        String destination = "vehicles/" + instanceVehicle + "/" + new File(urlVehicle).getName();
        String urlIconVehicle = scanMyCarParameters.getUrl() + "/" + edition.image.src;
        // The icon keeps the file name from the edition's image path and is stored in the same
        // folder.
        String destinationIconVehicle = "vehicles/" + instanceVehicle + "/" + new File(edition.image.src).getName();

        StringBuilder lcdvAttributesStr = new StringBuilder();

        String base = "unknown";

        if (null != vehicleLCDV) {
            base = vehicleLCDV.getBase();
            for (int i = 0; i < vehicleLCDV.getAttributes().size(); i++) {
                if (i == 0) {
                    lcdvAttributesStr.append(vehicleLCDV.getAttributes().get(i));
                } else {
                    lcdvAttributesStr.append(",").append(vehicleLCDV.getAttributes().get(i));
                }
            }
        }

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", url);
        dataBuilder.putString("urlIconVehicle", urlIconVehicle);
        dataBuilder.putString("destination", destination);
        dataBuilder.putString("destinationIconVehicle", destinationIconVehicle);
        dataBuilder.putString("idModel", idModel);
        dataBuilder.putString("idEdition", idEdition);
        dataBuilder.putString("language", language);
        dataBuilder.putBoolean("isExtractedData", false);
        dataBuilder.putString("direction", direction.getDirection());
        dataBuilder.putString("lcdvBase", base);
        dataBuilder.putString("attributes", lcdvAttributesStr.toString());
        dataBuilder.putString("date", dateVehicle);
        dataBuilder.putString("oldLocation", oldLocation);
        dataBuilder.putString("oldIconLocation", oldIconLocation);
        // The record is saved as DOWNLOAD_IN_PROGRESS first; READY is written by a later step of
        // the same chain.
        dataBuilder.putString("state", VehicleState.DOWNLOAD_IN_PROGRESS.name());
        dataBuilder.putInt("version", USER_VEHICLE_VERSION);

        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder persistUserVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(PersistUserVehicleWorker.class);
        final OneTimeWorkRequest persistUserVehicleWorker = persistUserVehicleWorkerBuilder.addTag(uuid).setInputData(data).build();

        // Only the first step is observed here, so its success means the download has started and
        // listeners get progress 0.
        workManager.getWorkInfoByIdLiveData(persistUserVehicleWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            // Progress 0 marks the start; later progress comes from the per-step
                            // observer below.
                            ScanMyCarManager.getInstance().handleEvent(Event.START_DOWNLOAD_VEHICLE, new DataEventDownload(uuid, 0));
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            // A vehicle that this failed step was to store first has no record.
                            UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                            if (null != userVehicle) {
                                userVehicle.state = VehicleState.FAILED.name();
                                CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                            }
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_VEHICLE_FAILED, new DataEventDownload(uuid, -1));
                        } else if (workInfoState == WorkInfo.State.CANCELLED) {
                            // Runs only if cancellation reaches this first step before it
                            // finishes; the stored record is then rewritten in state NEW and
                            // listeners get STOP_DOWNLOAD_VEHICLE whether or not the reset threw.
                            try {
                                getInstance().resetStateVehicle(uuid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ScanMyCarManager.getInstance().handleEvent(Event.STOP_DOWNLOAD_VEHICLE, new DataEventDownload(uuid, -1));
                        }
                    }
                });

        // Seven tracked steps each carry total 7 and their own index 0 to 6, in the order they run
        // in the chain.
        OneTimeWorkRequest iconDownloadWork = createDownloadWorkerInstance(
                uuid,
                urlIconVehicle,
                destinationIconVehicle,
                7, 0);

        // First available language whose prefix matches the requested one, empty if none
        Iterator<String> languageIterator = DataController.getInstance().getAvailableLanguages(idModel, idEdition, direction).iterator();
        // For available ["en-GB","fr-FR"] and language "fr", the part before the first "-" of
        // "fr-FR" matches, so languageVehicle is "fr-FR". With no match it stays "", and the zip
        // path ends in "/.zip".
        String languageVehicle = "";
        while (languageIterator.hasNext()) {
            String lang = languageIterator.next();
            // Only the part before the first "-" of each available code is compared, so the
            // requested language is expected in the short form, for example "fr".
            if (lang.split("-")[0].equals(language)) {
                languageVehicle = lang;
                break;
            }
        }

        String imagesZip;
        // Non-retina screens get "imagesx1.zip" and retina screens get "imagesx2.zip".
        if (!ScreenDensityHelper.isRetina(ScanMyCarManager.getInstance().getContext())) {
            imagesZip = "imagesx1.zip";
        } else {
            imagesZip = "imagesx2.zip";
        }

        // For urlVehicle "cars/m1/v1.json" the base name is "v1" and the parent is "cars/m1", so
        // the zips come from "<base>/cars/m1/v1/".
        String filename = FilenameUtils.getBaseName(urlVehicle);
        // Gives "<base>/cars/m1/v1/core.zip" in the example above; the language and image URLs
        // below differ only in the last part.
        String urlDataVehicle = scanMyCarParameters.getUrl() + "/" + new File(urlVehicle).getParentFile() + "/" + filename + "/core.zip";
        String urlLanguageDataVehicle = scanMyCarParameters.getUrl() + "/" + new File(urlVehicle).getParentFile() + "/" + filename + "/" + languageVehicle + ".zip";
        String urlImagesDataVehicle = scanMyCarParameters.getUrl() + "/" + new File(urlVehicle).getParentFile() + "/" + filename + "/" + imagesZip;
        String destinationDataVehicle = "vehicles/" + instanceVehicle + "/core.zip";
        String destinationLanguageDataVehicle = "vehicles/" + instanceVehicle + "/" + languageVehicle + ".zip";
        String destinationImagesDataVehicle = "vehicles/" + instanceVehicle + "/" + imagesZip;
        // All three zips are unpacked into the same folder, for example
        // "vehicles/abc/v1/documentation"; downloadOnlyLanguageVehicle rebuilds this path from the
        // stored destination.
        String destinationDirectoryDataVehicle = "vehicles/" + instanceVehicle + "/" + FilenameUtils.getBaseName(urlVehicle) + "/documentation";

        // Core data, language and images are downloaded one after another as steps 1 to 3.
        OneTimeWorkRequest dataDownloadWork = createDownloadWorkerInstance(
                uuid,
                urlDataVehicle,
                destinationDataVehicle,
                7, 1);

        OneTimeWorkRequest languageDownloadWork = createDownloadWorkerInstance(
                uuid,
                urlLanguageDataVehicle,
                destinationLanguageDataVehicle,
                7, 2);

        OneTimeWorkRequest imagesDownloadWork = createDownloadWorkerInstance(
                uuid,
                urlImagesDataVehicle,
                destinationImagesDataVehicle,
                7, 3);

        // Unpacks the core zip downloaded at step 1 from its local destination; steps 5 and 6 do
        // the same for language and images.
        OneTimeWorkRequest dataDecompressWork = createDecompressWorkerInstance(
                uuid,
                destinationDataVehicle,
                destinationDirectoryDataVehicle,
                7, 4);

        OneTimeWorkRequest languageDecompressWork = createDecompressWorkerInstance(
                uuid,
                destinationLanguageDataVehicle,
                destinationDirectoryDataVehicle,
                7, 5);

        OneTimeWorkRequest imagesDecompressWork = createDecompressWorkerInstance(
                uuid,
                destinationImagesDataVehicle,
                destinationDirectoryDataVehicle,
                7, 6);

        // One state object shared by the observer of all seven steps and by the READY observer,
        // which reads its insufficient-space flag.
        final WorkerInfoState workerInfoState = new WorkerInfoState();
        final WorkerInfoDownloadObserver workerInfoDownloadObserver = new WorkerInfoDownloadObserver(uuid, destination, oldLocation, workerInfoState);

        // The same observer instance is attached to all seven tracked requests, so it receives
        // state changes from each of them.
        workManager.getWorkInfoByIdLiveData(iconDownloadWork.getId())
                .observeForever(workerInfoDownloadObserver);
        workManager.getWorkInfoByIdLiveData(dataDownloadWork.getId())
                .observeForever(workerInfoDownloadObserver);
        workManager.getWorkInfoByIdLiveData(languageDownloadWork.getId())
                .observeForever(workerInfoDownloadObserver);
        workManager.getWorkInfoByIdLiveData(imagesDownloadWork.getId())
                .observeForever(workerInfoDownloadObserver);
        workManager.getWorkInfoByIdLiveData(dataDecompressWork.getId())
                .observeForever(workerInfoDownloadObserver);
        workManager.getWorkInfoByIdLiveData(languageDecompressWork.getId())
                .observeForever(workerInfoDownloadObserver);
        workManager.getWorkInfoByIdLiveData(imagesDecompressWork.getId())
                .observeForever(workerInfoDownloadObserver);

        // The builder still holds every key set above, so dataReady differs from data only in
        // state READY.
        dataBuilder.putString("state", VehicleState.READY.name());
        Data dataReady = dataBuilder.build();

        OneTimeWorkRequest.Builder persistReadyUserVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(PersistUserVehicleWorker.class);
        // Tagged so that cancel(uuid) reaches it as well.
        final OneTimeWorkRequest persistReadyUserVehicleWorker = persistReadyUserVehicleWorkerBuilder.addTag(uuid).setInputData(dataReady).build();

        workManager.getWorkInfoByIdLiveData(persistReadyUserVehicleWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        // Success means every download and unpack step succeeded; the stored
                        // record is then updated and listeners get progress 100.
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                            userVehicle.newLanguage = "unknown";
                            userVehicle.isExtractedData = false;
                            CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_VEHICLE_COMPLETE, new DataEventDownload(uuid, 100));
                        } else if (workInfoState == WorkInfo.State.FAILED && !workerInfoState.isInsufficientSpaceFound.get()) {
                            UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                            if (null != userVehicle) {
                                userVehicle.state = VehicleState.FAILED.name();
                                CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                            }
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_VEHICLE_FAILED, new DataEventDownload(uuid, -1));
                        }
                    }
                });

        // Sets the same destination again, so dataClean holds the same keys and values as
        // dataReady, including state READY.
        dataBuilder.putString("destination", destination);
        Data dataClean = dataBuilder.build();

        OneTimeWorkRequest.Builder eraseDataBuilder =
                new OneTimeWorkRequest.Builder(CleanFileWorker.class);
        // Tagged so cancel(uuid) covers the cleaning step; its observer reports only success.
        final OneTimeWorkRequest eraseData = eraseDataBuilder.addTag(uuid).setInputData(dataClean).build();

        workManager.getWorkInfoByIdLiveData(eraseData.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.SUCCESS_CLEAN_DATA, new DataEventDownload(uuid, 100));
                        }
                    }
                });

        // Persist as in progress, icon, three downloads, three unpacks, persist as READY, then
        // clean; each step runs only after the one before succeeds, and cancel(uuid) reaches all
        // of them through the shared tag.
        workManager.beginWith(persistUserVehicleWorker)
                .then(iconDownloadWork)
                .then(dataDownloadWork)
                .then(languageDownloadWork)
                .then(imagesDownloadWork)
                .then(dataDecompressWork)
                .then(languageDecompressWork)
                .then(imagesDecompressWork)
                .then(persistReadyUserVehicleWorker)
                .then(eraseData)
                .enqueue();
    }

    /**
     * Download language vehicle
     *
     * @param uuid        used to identify the vehicle and download it if needed
     * @param idModel     current id model vehicle to download
     * @param idEdition   current id edition vehicle to download
     * @param direction   current direction vehicle to download
     * @param vehicleLCDV current vehicle lcdv
     * @param language    language of the vehicle to download
     */
    public void downloadOnlyLanguageVehicle(String uuid, String idModel, String idEdition, VehicleDirection direction, VehicleLCDV vehicleLCDV, String language)
            throws Exception {
        // A language download adds to an existing vehicle, so a stored record is required here,
        // unlike downloadVehicle.
        UserVehicle oldUserVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
        if (null == oldUserVehicle) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventDownload(uuid, -1));
            throw new Exception("Vehicle not found!!");
        }

        String oldLocation = oldUserVehicle.location;
        String oldIconLocation = oldUserVehicle.image;

        Vehicle vehicle = DataController.getInstance().getVehicle(idModel);
        if (null == vehicle) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventDownload(uuid, -1));
            throw new Exception("Vehicle not found!!");
        }
        Edition edition = vehicle.getEditionByIdEdition(idEdition);
        if (null == edition) {
            ScanMyCarManager.getInstance().handleEvent(Event.VEHICLE_NOT_FOUND, new DataEventDownload(uuid, -1));
            throw new Exception("Vehicle not found!!");
        }

        ScanMyCarParameters scanMyCarParameters = ScanMyCarManager.getInstance().getParameters();
        String dateVehicle = DataController.getInstance().getDateVehicle(idModel, idEdition, direction);
        final String urlVehicle = DataController.getInstance().getUrlVehicle(idModel, idEdition, direction);

        String url = scanMyCarParameters.getUrl() + "/" + urlVehicle;
        // Reuses the stored destination instead of making a new random folder, so the new language
        // lands beside the files already there.
        String destination = oldUserVehicle.destination;

        StringBuilder lcdvAttributesStr = new StringBuilder();

        String base = "unknown";

        if (null != vehicleLCDV) {
            base = vehicleLCDV.getBase();
            for (int i = 0; i < vehicleLCDV.getAttributes().size(); i++) {
                if (i == 0) {
                    lcdvAttributesStr.append(vehicleLCDV.getAttributes().get(i));
                } else {
                    lcdvAttributesStr.append(",").append(vehicleLCDV.getAttributes().get(i));
                }
            }
        }

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", url);
        dataBuilder.putString("destination", destination);
        // The icon is not downloaded again; the stored icon path is passed as
        // "destinationIconVehicle".
        dataBuilder.putString("destinationIconVehicle", oldUserVehicle.image);
        dataBuilder.putString("idModel", idModel);
        dataBuilder.putString("idEdition", idEdition);
        dataBuilder.putString("language", language);
        dataBuilder.putBoolean("isExtractedData", false);
        dataBuilder.putString("direction", direction.getDirection());
        dataBuilder.putString("lcdvBase", base);
        dataBuilder.putString("attributes", lcdvAttributesStr.toString());
        dataBuilder.putString("date", dateVehicle);
        dataBuilder.putString("oldLocation", oldLocation);
        dataBuilder.putString("oldIconLocation", oldIconLocation);
        dataBuilder.putString("state", VehicleState.DOWNLOAD_IN_PROGRESS.name());
        dataBuilder.putInt("version", USER_VEHICLE_VERSION);

        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder persistUserVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(PersistUserVehicleWorker.class);
        final OneTimeWorkRequest persistUserVehicleWorker = persistUserVehicleWorkerBuilder.addTag(uuid).setInputData(data).build();

        // Same start, failure and cancel handling as the first step of downloadVehicle.
        workManager.getWorkInfoByIdLiveData(persistUserVehicleWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.START_DOWNLOAD_VEHICLE, new DataEventDownload(uuid, 0));
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                            userVehicle.state = VehicleState.FAILED.name();
                            CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_VEHICLE_FAILED, new DataEventDownload(uuid, -1));
                        } else if (workInfoState == WorkInfo.State.CANCELLED) {
                            try {
                                getInstance().resetStateVehicle(uuid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ScanMyCarManager.getInstance().handleEvent(Event.STOP_DOWNLOAD_VEHICLE, new DataEventDownload(uuid, -1));
                        }
                    }
                });

        // First available language whose prefix matches the requested one, empty if none
        Iterator<String> languageIterator = DataController.getInstance().getAvailableLanguages(idModel, idEdition, direction).iterator();
        String languageVehicle = "";
        while (languageIterator.hasNext()) {
            String lang = languageIterator.next();
            if (lang.split("-")[0].equals(language)) {
                languageVehicle = lang;
                break;
            }
        }

        String filename = FilenameUtils.getBaseName(urlVehicle);
        String urlLanguageDataVehicle = scanMyCarParameters.getUrl() + "/" + new File(urlVehicle).getParentFile() + "/" + filename + "/" + languageVehicle + ".zip";
        // For stored destination "vehicles/abc/v1.json" and "fr-FR", the zip goes to
        // "vehicles/abc/fr-FR.zip".
        String destinationLanguageDataVehicle = new File(destination).getParent() + "/" + languageVehicle + ".zip";
        // Gives "vehicles/abc/v1/documentation" in that example, the folder the full download
        // unpacked into.
        String destinationDirectoryDataVehicle = new File(destination).getParent() + "/" + FilenameUtils.getBaseName(destination) + "/documentation";

        // Two tracked steps, so total 2 with indexes 0 and 1.
        OneTimeWorkRequest languageDownloadWork = createDownloadWorkerInstance(
                uuid,
                urlLanguageDataVehicle,
                destinationLanguageDataVehicle,
                2, 0);

        // Unpacks into the existing documentation folder next to the core and image data.
        OneTimeWorkRequest languageDecompressWork = createDecompressWorkerInstance(
                uuid,
                destinationLanguageDataVehicle,
                destinationDirectoryDataVehicle,
                2, 1);

        final WorkerInfoState workerInfoState = new WorkerInfoState();
        // Shared between the two tracked steps and the READY observer, as in downloadVehicle.
        final WorkerInfoDownloadObserver workerInfoDownloadObserver = new WorkerInfoDownloadObserver(uuid, destination, oldLocation, workerInfoState);

        workManager.getWorkInfoByIdLiveData(languageDownloadWork.getId())
                .observeForever(workerInfoDownloadObserver);
        workManager.getWorkInfoByIdLiveData(languageDecompressWork.getId())
                .observeForever(workerInfoDownloadObserver);

        // The builder keeps every key above, so only state changes to READY.
        dataBuilder.putString("state", VehicleState.READY.name());
        Data dataReady = dataBuilder.build();

        OneTimeWorkRequest.Builder persistReadyUserVehicleWorkerBuilder =
                new OneTimeWorkRequest.Builder(PersistUserVehicleWorker.class);
        final OneTimeWorkRequest persistReadyUserVehicleWorker = persistReadyUserVehicleWorkerBuilder.addTag(uuid).setInputData(dataReady).build();

        workManager.getWorkInfoByIdLiveData(persistReadyUserVehicleWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                            userVehicle.newLanguage = "unknown";
                            userVehicle.isExtractedData = false;
                            CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_VEHICLE_COMPLETE, new DataEventDownload(uuid, 100));
                        } else if (workInfoState == WorkInfo.State.FAILED && !workerInfoState.isInsufficientSpaceFound.get()) {
                            UserVehicle userVehicle = CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).getUserVehicle(uuid);
                            userVehicle.state = VehicleState.FAILED.name();
                            CouchbaseController.getInstance(ScanMyCarManager.getInstance().getContext()).addUserVehicle(userVehicle);
                            ScanMyCarManager.getInstance().handleEvent(Event.DOWNLOAD_VEHICLE_FAILED, new DataEventDownload(uuid, -1));
                        }
                    }
                });

        // Both the destination and the requested language go to the cleaning step under
        // "destination" and "newLanguage".
        dataBuilder.putString("destination", oldUserVehicle.destination);
        // Only dataClean carries "newLanguage"; the persist steps built before it never receive
        // this key.
        dataBuilder.putString("newLanguage", language);
        Data dataClean = dataBuilder.build();

        OneTimeWorkRequest.Builder eraseDataBuilder =
                new OneTimeWorkRequest.Builder(CleanDownloadLanguageWorker.class);
        // Uses CleanDownloadLanguageWorker instead of CleanFileWorker; it receives "newLanguage"
        // in addition to the fields used for persisting.
        final OneTimeWorkRequest eraseData = eraseDataBuilder.addTag(uuid).setInputData(dataClean).build();

        workManager.getWorkInfoByIdLiveData(eraseData.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.SUCCESS_CLEAN_DATA, new DataEventDownload(uuid, 100));
                        }
                    }
                });

        // Persist as in progress, download language, unpack, persist as READY, clean; every
        // request is tagged, so cancel(uuid) stops the whole chain.
        workManager.beginWith(persistUserVehicleWorker)
                .then(languageDownloadWork)
                .then(languageDecompressWork)
                .then(persistReadyUserVehicleWorker)
                .then(eraseData)
                .enqueue();
    }

    /**
     * Create download worker
     */
    private OneTimeWorkRequest createDownloadWorkerInstance(String uuid, String urlVehicle, String destination, int processNumber, int processOrder) {
        // Builds the input one download step needs; the uuid is also used as its tag.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", urlVehicle);
        dataBuilder.putString("destination", destination);
        dataBuilder.putInt("processNumber", processNumber);
        // processNumber is the total number of tracked steps in the flow and processOrder is this
        // step's index from 0.
        dataBuilder.putInt("processOrder", processOrder);
        // Unlike the single downloads above, steps made here carry sendEvents set to true.
        dataBuilder.putBoolean("sendEvents", true);
        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder downloadWorkerBuilder =
                new OneTimeWorkRequest.Builder(DownloadWorker.class);
        // Tagged with uuid so cancel(uuid) reaches the step.
        return downloadWorkerBuilder.addTag(uuid).setInputData(data).build();
    }

    /**
     * Create decompress worker
     */
    private OneTimeWorkRequest createDecompressWorkerInstance(String uuid, String source, String destination, int processNumber, int processOrder) {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        // The archive to unpack goes under "zipFile", and "destination" is the folder to unpack
        // into.
        dataBuilder.putString("zipFile", source);
        dataBuilder.putString("destination", destination);
        dataBuilder.putInt("processNumber", processNumber);
        dataBuilder.putInt("processOrder", processOrder);
        dataBuilder.putBoolean("sendEvents", true);
        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder decompressWorkerBuilder =
                new OneTimeWorkRequest.Builder(DecompressWorker.class);
        // Tagged like the download steps so the same cancel covers it.
        return decompressWorkerBuilder.addTag(uuid).setInputData(data).build();
    }

    /**
     * Download lcdv rules
     */
    public void loadLcdvRules(final String uuid, String url, String filepath) {
        // The same data is used for the download and the rule step, so LcdvRulesWorker reads the
        // file at filepath.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", url);
        dataBuilder.putString("destination", filepath);
        // A processNumber of 1 marks a single-step process.
        dataBuilder.putInt("processNumber", 1);
        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder downloadWorkerBuilder =
                new OneTimeWorkRequest.Builder(DownloadWorker.class);
        final OneTimeWorkRequest downloadWorker = downloadWorkerBuilder.addTag(uuid).setInputData(data).build();

        workManager.getWorkInfoByIdLiveData(downloadWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        // Success of the download alone sends nothing; SUCCESS_LOAD_LCDV_RULES
                        // comes from the rule step.
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            // nothing
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.LOAD_LCDV_RULES_FAILED, null);
                        }
                    }
                });

        OneTimeWorkRequest.Builder lcdvRulesWorkerBuilder =
                new OneTimeWorkRequest.Builder(LcdvRulesWorker.class);
        // Untagged, but WorkManager cancels dependents when the download is cancelled, so
        // cancel(uuid) still stops it.
        final OneTimeWorkRequest lcdvRulesWorker = lcdvRulesWorkerBuilder.setInputData(data).build();

        workManager.getWorkInfoByIdLiveData(lcdvRulesWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.SUCCESS_LOAD_LCDV_RULES, null);
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.LOAD_LCDV_RULES_FAILED, null);
                        }
                    }
                });

        // A failed download also marks the rule step FAILED, so listeners can receive
        // LOAD_LCDV_RULES_FAILED from both observers for one failure.
        workManager.beginWith(downloadWorker).then(lcdvRulesWorker).enqueue();
    }

    /**
     * Download repository
     */
    public void loadRepository(final String uuid, String url, String destination)
            throws Exception {
        // Read once here and used both for the key added to the main data and for the optional
        // country download.
        String country = ScanMyCarManager.getInstance().getParameters().getCountry();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putString("url", url);
        dataBuilder.putString("destination", destination);
        dataBuilder.putInt("processNumber", 1);
        // optionalRequest is set on both downloads of this flow, unlike the downloads in
        // checkUpdateVehicle.
        dataBuilder.putBoolean("optionalRequest", true);
        if (country != null) {
            // The repository worker uses the same data, so it also receives the path of the
            // country manifest.
            dataBuilder.putString("destination_country", "manifest/manifest_" + country + ".json");
        }
        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder downloadWorkerBuilder =
                new OneTimeWorkRequest.Builder(DownloadWorker.class);
        final OneTimeWorkRequest downloadWorker = downloadWorkerBuilder.addTag(uuid).setInputData(data).build();

        workManager.getWorkInfoByIdLiveData(downloadWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            // nothing
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.LOAD_REPOSITORY_FAILED, null);
                        }
                    }
                });

        OneTimeWorkRequest.Builder vehicleRepositoryWorkerBuilder =
                new OneTimeWorkRequest.Builder(VehicleRepositoryWorker.class);
        // Untagged; it runs on the same data as the main download, so it reads the manifest at
        // destination.
        final OneTimeWorkRequest vehicleRepositoryWorker = vehicleRepositoryWorkerBuilder.setInputData(data).build();

        workManager.getWorkInfoByIdLiveData(vehicleRepositoryWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.REPOSITORY_READY, null);
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.LOAD_REPOSITORY_FAILED, null);
                        }
                    }
                });

        // The optional country download is inserted between the main manifest and the repository
        // step.
        WorkContinuation workContinuation = workManager.beginWith(downloadWorker);

        if (country != null) {
            String countryUrl = ScanMyCarManager.getInstance().getParameters().getUrl() + "/countries/manifest_" + country + ".json";
            String countryDestination = "manifest/manifest_" + country + ".json";

            Data.Builder countryDataBuilder = new Data.Builder();
            countryDataBuilder.putString("uuid", uuid);
            countryDataBuilder.putString("url", countryUrl);
            countryDataBuilder.putString("destination", countryDestination);
            countryDataBuilder.putInt("processNumber", 1);
            countryDataBuilder.putBoolean("optionalRequest", true);
            Data countryData = countryDataBuilder.build();

            OneTimeWorkRequest.Builder downloadWorkerCountryBuilder =
                    new OneTimeWorkRequest.Builder(DownloadWorker.class);
            final OneTimeWorkRequest downloadWorkerCountry = downloadWorkerCountryBuilder.addTag(uuid).setInputData(countryData).build();

            workContinuation = workContinuation.then(downloadWorkerCountry);
        }

        // The repository step runs last, after the main manifest and, when a country is set, the
        // country manifest; REPOSITORY_READY is sent only when it succeeds.
        workContinuation.then(vehicleRepositoryWorker).enqueue();
    }

    /**
     * Download user vehicle repository
     */
    public void loadUserVehiclesRepository(final String uuid) {
        // Only uuid and processNumber are passed; the worker gets no URL or destination.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("uuid", uuid);
        dataBuilder.putInt("processNumber", 1);
        Data data = dataBuilder.build();

        OneTimeWorkRequest.Builder userVehicleRepositoryWorkerBuilder =
                new OneTimeWorkRequest.Builder(UserVehicleRepositoryWorker.class);
        // Untagged, so cancel(uuid) does not reach this request.
        final OneTimeWorkRequest userVehicleRepositoryWorker = userVehicleRepositoryWorkerBuilder.setInputData(data).build();

        workManager.getWorkInfoByIdLiveData(userVehicleRepositoryWorker.getId())
                .observeForever(workInfo -> {
                    if (null != workInfo) {
                        WorkInfo.State workInfoState = workInfo.getState();
                        if (workInfoState.isFinished() && workInfoState == WorkInfo.State.SUCCEEDED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.USER_VEHICLE_REPOSITORY_READY, null);
                        } else if (workInfoState == WorkInfo.State.FAILED) {
                            ScanMyCarManager.getInstance().handleEvent(Event.LOAD_USER_VEHICLE_REPOSITORY_FAILED, null);
                        }
                    }
                });

        // A single request, enqueued after its observer is attached.
        workManager.enqueue(userVehicleRepositoryWorker);
    }

    /**
     * Stops the unfinished requests tagged with uuid; untagged requests stop only when they depend
     * on a cancelled one in the same chain.
     */
    public void cancel(String uuid) {
        // Requests that have already finished keep their state, so observers that already reported
        // success or failure are not notified again.
        workManager.cancelAllWorkByTag(uuid);
    }
}
