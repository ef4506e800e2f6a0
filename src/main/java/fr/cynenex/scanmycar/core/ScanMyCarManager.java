/*
 * Coordinates the SDK as a lazily created singleton. init stores the context and parameters, loads
 * the cached LCDV rules and manifest from files in the app data directory, and queues their
 * downloads and the vehicle repository load through DataWorkerManager. It then reports
 * SUCCESS_INITIALIZE and starts one background thread that periodically asks DataWorkerManager to
 * check vehicles for updates. Vehicle commands go to DataWorkerManager, stored vehicles are read
 * and written through CouchbaseController, and events fan out to a public and an internal
 * listener. Most methods rely on context and scanMyCarContext, so init must run first.
 */
package fr.cynenex.scanmycar.core;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;

import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.data.DataController;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.model.VehicleLCDV;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.ScanMyCar;
import fr.cynenex.scanmycar.plugin.ScanMyCarAnalyticsListener;
import fr.cynenex.scanmycar.plugin.ScanMyCarContext;
import fr.cynenex.scanmycar.plugin.ScanMyCarContextBuilder;
import fr.cynenex.scanmycar.plugin.ScanMyCarListener;
import fr.cynenex.scanmycar.plugin.ScanMyCarLogEventListener;
import fr.cynenex.scanmycar.plugin.ScanMyCarParameters;
import fr.cynenex.scanmycar.plugin.UserVehicleStatus;
import fr.cynenex.scanmycar.plugin.VehicleDirection;
import fr.cynenex.scanmycar.plugin.VehicleState;
import fr.cynenex.scanmycar.workers.DataEventVehicle;
import fr.cynenex.scanmycar.workers.DataWorkerManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScanMyCarManager implements LifecycleObserver {

    /**
     * File names used both for the local copies and, appended to the configured url, for the
     * downloads.
     */
    public static final String LCDV_RULES = "lcdv_rules.json";
    public static final String MANIFEST = "manifest.json";
    /**
     * Prefix of the per-country manifest; country "fr" gives "manifest_fr.json".
     */
    public static final String MANIFEST_COUNTRY = "manifest_";

    public static final String DOWNLOAD_VEHICLE_DIRECTORY = "vehicles";

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static ScanMyCarManager instance;
    private Context context;
    private UserVehicle userVehicleSelected;
    private ScanMyCarCameraView scanMyCarCameraView;
    private ScanMyCarWebView scanMyCarWebView;
    private ScanMyCarContext scanMyCarContext;
    private ScanMyCarListener scanMyCarListener;
    /**
     * Receives every event through handleEvent, right after scanMyCarListener.
     */
    private ScanMyCarListener internalListener;
    private ScanMyCarAnalyticsListener scanMyCarAnalyticsListener;
    private ScanMyCarLogEventListener scanMyCarLogEventListener;
    private boolean isConsultation = false;
    /**
     * Kept only to detect a poller that has already started; nothing here stops it.
     */
    private CheckUpdateVehicleThread checkUpdateVehicleThread;

    public static ScanMyCarManager getInstance() {
        if (instance == null) {
            instance = new ScanMyCarManager();
        }
        return instance;
    }


    /**
     * Each call replaces the stored context and parameters and repeats every loading step. The
     * order matters because loadLcdvRules and loadManifest read the url from the new
     * scanMyCarContext, and handleEvent reaches whichever listeners are already set.
     */
    public void init(Context context, ScanMyCarContext scanMyCarContext) {
        this.context = context;
        this.scanMyCarContext = scanMyCarContext;
        DataWorkerManager
                .getInstance()
                .init(context);

        // Any language choice stored by CouchbaseController is cleared on every init.
        CouchbaseController.getInstance(getContext()).clearLanguageSelection();

        //on charge les règles lcdv
        loadLcdvRules();
        // on initialise le manifest
        try {
            // Exceptions that escape loadManifest, such as those from DataWorkerManager, are
            // printed here, so the repository load, the success event and the poller still happen.
            loadManifest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //on charge le repository des vehicles
        DataWorkerManager
                .getInstance()
                .loadUserVehiclesRepository(UUID.randomUUID().toString());

        // un fois le manifest chargé on renvoie l'évènement de réussie
        handleEvent(Event.SUCCESS_INITIALIZE, null);

        //on lance la tache de fond pour vérifier si une mise a jour est disponéble
        // The polling thread never ends, so only the first init call starts it.
        if (checkUpdateVehicleThread == null) {
            // checkTimer is in seconds: a value of 60 makes the thread sleep 60000 ms between
            // checks. The thread keeps the value from the first init.
            checkUpdateVehicleThread = new CheckUpdateVehicleThread(this.scanMyCarContext.getParameters().getCheckTimer());
            checkUpdateVehicleThread.start();
        }

    }


    /**
     * Reads the cached base manifest and then, if it exists, the country manifest into
     * DataController, and finally queues a download of the base manifest. A failed read is printed
     * and skipped, so it does not stop the download request.
     */
    private void loadManifest() throws Exception  {
        String nameRequest = UUID.randomUUID().toString();
        String manifest = scanMyCarContext.getParameters().getUrl() + "/" + MANIFEST;
        // Files sit beside filesDir, not inside it: with filesDir at <data>/files, the manifest is
        // <data>/manifest/manifest.json.
        File manifestFile = new File(context.getApplicationContext().getFilesDir().getParentFile(), "manifest/" + MANIFEST);

        try {
            DataController.getInstance().loadRepository(manifestFile);
        }catch (IOException e){
            e.printStackTrace();
        }

        //on teste si on a un manifest pays
        String country =  scanMyCarContext.getParameters().getCountry();
        // With no country, only the base manifest is read; with "fr", manifest/manifest_fr.json is
        // read after it when the file is present.
        if(country != null) {
            String pathCountry = "manifest/"+MANIFEST_COUNTRY + country+".json";
            File manifestCountryFile = new File(context.getApplicationContext().getFilesDir().getParentFile(),pathCountry);
            if(manifestCountryFile.exists()) {
                try {
                    DataController.getInstance().loadRepository(manifestCountryFile);
                }catch (IOException e){
                    e.printStackTrace();
                }

            }
        }

        // Only the base manifest is queued for download, using the same relative path as the local
        // copy; the country file is only read locally here.
        DataWorkerManager.getInstance().loadRepository(nameRequest, manifest, "manifest/" + MANIFEST);

    }

    /**
     * Uses the loadManifest pattern for the LCDV rules: read the local copy, print any
     * IOException, then queue the download. Both calls must use the same "lcvdRules" directory
     * name.
     */
    private void loadLcdvRules() {
        String nameRequest = UUID.randomUUID().toString();
        String lcdvRulesUrl = scanMyCarContext.getParameters().getUrl() + "/" + LCDV_RULES;
        File lcdvRulesFile = new File(context.getApplicationContext().getFilesDir().getParentFile(), "lcvdRules/" + LCDV_RULES);
        try {
            DataController.getInstance().loadLcdvRules(lcdvRulesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        DataWorkerManager.getInstance().loadLcdvRules(nameRequest, lcdvRulesUrl, "lcvdRules/" + LCDV_RULES);
    }

    /**
     * The DataWorkerManager call gets null as its last argument. Exceptions are only printed, so
     * the caller never learns of a failure from this method.
     */
    public void addVehicle(String idRequest, String idModel, String idEdition, VehicleDirection direction) {
        try {
            DataWorkerManager
                    .getInstance()
                    .addVehicle(idRequest, idModel, idEdition, direction, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addVehicle(String idRequest, VehicleLCDV vehicleLCDV) {
        try {
            DataWorkerManager
                    .getInstance()
                    .addVehicle(idRequest, vehicleLCDV);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteVehicle(String idVehicle) {
        try {
            DataWorkerManager
                    .getInstance()
                    .deleteVehicle(idVehicle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each vehicle read from Couchbase in turn. Because the loop sits inside a single try,
     * the first exception stops the remaining deletions.
     */
    public void deleteAllVehicles() {
        try {
            for (UserVehicle userVehicle : getAllVehicles()) {
                DataWorkerManager
                        .getInstance()
                        .deleteVehicle(userVehicle.uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes null as the fifth argument, as addVehicle does; errors are only printed.
     */
    public void downloadVehicle(String idVehicle, String idModel, String idEdition, VehicleDirection direction, String language) {
        try {
            DataWorkerManager
                    .getInstance()
                    .downloadVehicle(idVehicle, idModel, idEdition, direction, null, language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadVehicle(String idVehicle, VehicleLCDV vehicleLCDV, String language) {
        try {
            DataWorkerManager
                    .getInstance()
                    .downloadVehicle(idVehicle, vehicleLCDV, language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same argument layout as downloadVehicle, routed to the language-only download in
     * DataWorkerManager.
     */
    public void downloadOnlyLanguageVehicle(String idVehicle, String idModel, String idEdition, VehicleDirection direction, String language) {
        try {
            DataWorkerManager
                    .getInstance()
                    .downloadOnlyLanguageVehicle(idVehicle, idModel, idEdition, direction, null, language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadOnlyLanguageVehicle(String idVehicle, VehicleLCDV vehicleLCDV, String language) {
        try {
            DataWorkerManager
                    .getInstance()
                    .downloadOnlyLanguageVehicle(idVehicle, vehicleLCDV, language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the public listener first and the internal one second. Each is skipped while null, so
     * events sent before any listener is set are dropped.
     */
    public void handleEvent(Event event, DataEvent dataEvent) {
        if (scanMyCarListener != null) {
            scanMyCarListener.handleEvent(event, dataEvent);
        }
        if (internalListener != null) {
            internalListener.handleEvent(event, dataEvent);
        }

    }

    public UserVehicle getVehicleSelected() {
        return userVehicleSelected;
    }

    /**
     * The context argument is ignored; the context stored by init is used instead. On a miss, the
     * previous selection stays and VEHICLE_SELECTED_NOT_FOUND is sent.
     */
    @Deprecated
    public void selectVehicle(Context context, String uuidVehicule) {
        UserVehicle uv = CouchbaseController.getInstance(this.context).getUserVehicle(uuidVehicule);
        if (uv == null) {
            // The lambda is the DataEvent; it returns the uuid that was not found.
            this.handleEvent(Event.VEHICLE_SELECTED_NOT_FOUND, () -> uuidVehicule);
        } else {
            userVehicleSelected = uv;
        }
    }

    /**
     * Same lookup as the deprecated overload, without the ignored context argument.
     */
    public void selectVehicle(String uuidVehicule) {
        UserVehicle uv = CouchbaseController.getInstance(context).getUserVehicle(uuidVehicule);
        if (uv == null) {
            this.handleEvent(Event.VEHICLE_SELECTED_NOT_FOUND, () -> uuidVehicule);
        } else {
            userVehicleSelected = uv;
        }
    }


    public List<UserVehicle> getAllVehicles() {
        return CouchbaseController.getInstance(context).getAllUserVehicles();
    }

    /**
     * Clears the consultation flag and closes the consultation in Couchbase, then sends
     * CLOSE_CONSULTATION with a DataEventVehicle built from the fixed id "-1".
     */
    public void closeConsultation() {
        this.isConsultation = false;
        CouchbaseController.getInstance(getContext()).closeConsultation();
        handleEvent(Event.CLOSE_CONSULTATION, new DataEventVehicle("-1"));
    }

    public void cancelDownloadVehicle(String uuidVehicule) {
        DataWorkerManager
                .getInstance()
                .cancel(uuidVehicule);
    }

    public void setInternalListener(ScanMyCarListener internalListener) {

        this.internalListener = internalListener;
    }

    public UserVehicle getUserVehicle(String uuidVehicle) {
        return CouchbaseController.getInstance(context).getUserVehicle(uuidVehicle);
    }

    /**
     * Stores the vehicle in Couchbase; addSilentUserVehicle makes the same call.
     */
    public void saveUserVehicle(UserVehicle userVehicle) {
        CouchbaseController.getInstance(context).addUserVehicle(userVehicle);
    }

    void setScanMyCarCameraView(ScanMyCarCameraView scanMyCarCameraView) {
        this.scanMyCarCameraView = scanMyCarCameraView;
    }

    /**
     * Called from ScanMyCarWebView.init while that view is being constructed, so the newest web
     * view replaces any earlier one.
     */
    void setScanMyCarWebView(ScanMyCarWebView scanMyCarWebView) {
        this.scanMyCarWebView = scanMyCarWebView;
    }

    public Context getContext() {
        return context;
    }

    public void setScanMyCarListener(ScanMyCarListener scanMyCarListener) {
        this.scanMyCarListener = scanMyCarListener;
    }

    public void setScanMyCarAnalyticsListener(ScanMyCarAnalyticsListener scanMyCarAnalyticsListener) {
        this.scanMyCarAnalyticsListener = scanMyCarAnalyticsListener;
    }

    public void setScanMyCarLogEventListener(ScanMyCarLogEventListener scanMyCarLogEventListener) {
        this.scanMyCarLogEventListener = scanMyCarLogEventListener;
    }

    /**
     * Does nothing before init. Builds a new context from the old url and the given language only;
     * other old parameters, such as the country, are not passed to the builder. If the build
     * throws, the old context is kept, because the field is assigned only after build returns.
     */
    public void setLanguageConsultation(String language) {
        if (this.scanMyCarContext != null) {
            try {
                this.scanMyCarContext = ScanMyCarContextBuilder.newInstance()
                        .withUrl(this.scanMyCarContext.getParameters().getUrl())
                        .withLanguage(language)
                        .build();
                CouchbaseController.getInstance(getContext()).clearLanguageSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires init to have set scanMyCarContext.
     */
    public String getLanguageConsultation() {
        return this.scanMyCarContext.getParameters().getLanguage();
    }

    public ScanMyCarCameraView getScanMyCarCameraView() {
        return scanMyCarCameraView;
    }

    /**
     * Passes the raw Map unchanged to the analytics listener, or drops it while no listener is
     * set.
     */
    public void handleEventAnalytics(Map map) {
        if (scanMyCarAnalyticsListener != null) {
            scanMyCarAnalyticsListener.handleAnalyticsEvent(map);
        }
    }

    public void handleLogEvent(String event, Bundle params) {
        if (scanMyCarLogEventListener != null) {
            scanMyCarLogEventListener.handleLogEvent(event, params);
        }
    }

    /**
     * Returns false when no web view has registered; otherwise returns the web view's own result,
     * which is true when its Cordova view is missing.
     */
    public boolean backHistory() {
        if (this.scanMyCarWebView != null) {
            return this.scanMyCarWebView.backHistory();
        }

        return false;
    }

    public void backHistoryJs() {
        if (this.scanMyCarWebView != null) {
            this.scanMyCarWebView.backHistoryJs();
        }
    }

    /**
     * Reads the vehicle list through ScanMyCar rather than from Couchbase directly and scans every
     * entry, keeping the status of the last vehicle whose uuid matches. Returns VEHICLE_NOT_FOUND
     * when none match.
     */
    public UserVehicleStatus getVehicleStatus(String uuidVehicle) {
        UserVehicleStatus userVehicleStatus = UserVehicleStatus.VEHICLE_NOT_FOUND;
        List<UserVehicle> userVehicles = ScanMyCar
                .getInstance()
                .getAllVehicles();

        for (UserVehicle uv : userVehicles) {
            if (uv.uuid.equals(uuidVehicle)) {
                userVehicleStatus = VehicleState
                        .READY
                        .getUserVehicleStatusFromType(uv.state);
            }
        }
        return userVehicleStatus;
    }

    /**
     * Returns the first vehicle with this uuid, or null when none matches.
     */
    public UserVehicle getVehicle(String uuidVehicle) {
        List<UserVehicle> userVehicles = ScanMyCar
                .getInstance()
                .getAllVehicles();

        for (UserVehicle uv : userVehicles) {
            if (uv.uuid.equals(uuidVehicle)) {
                return uv;
            }
        }
        return null;
    }

    public boolean isConsultation() {
        return isConsultation;
    }

    public void setConsultation(boolean consultation) {
        isConsultation = consultation;
    }

    /**
     * Through the web view, unregisters the Cordova services and destroys the engine; the web view
     * stays registered here.
     */
    public void destroyConsultation() {
        if (this.scanMyCarWebView != null) {
            this.scanMyCarWebView.destroy();
        }
    }

    /**
     * Resume and pause reach the web view only when one is registered.
     */
    public void resumeConsultation() {
        if(this.scanMyCarWebView != null) {
            this.scanMyCarWebView.onResume();
        }
    }

    public void pauseConsultation() {
        if(this.scanMyCarWebView != null) {
            this.scanMyCarWebView.onPause();
        }
    }

    public ScanMyCarParameters getParameters() throws Exception {
        if(this.scanMyCarContext == null){
            throw new Exception("Error the ScanMyCar Context is not initialized");
        }
        return this.scanMyCarContext.getParameters();
    }

    public void addSilentUserVehicle(UserVehicle userVehicle) {
        CouchbaseController.getInstance(context).addUserVehicle(userVehicle);
    }

    /**
     * Does nothing before init. Rebuilds the context with the old url and language plus the new
     * country, then reloads the manifests so that manifest_<country>.json is read. Unlike in init,
     * exceptions from loadManifest reach the caller here.
     */
    public void setCountry(String country) throws Exception {
        if (this.scanMyCarContext != null) {
            this.scanMyCarContext = ScanMyCarContextBuilder.newInstance()
                    .withUrl(this.scanMyCarContext.getParameters().getUrl())
                    .withLanguage(this.scanMyCarContext.getParameters().getLanguage())
                    .withCountry(country)
                    .build();

            loadManifest();
        }
    }

    /**
     * Static nested class, so it holds no reference to the manager and works only with the
     * DataWorkerManager singleton.
     */
    static class CheckUpdateVehicleThread extends Thread {

        private int checkTimer;

        public CheckUpdateVehicleThread(int checkTimer) {
            this.checkTimer = checkTimer;
        }

        @Override
        public void run() {
            // Exceptions are caught inside the loop, so one failed check does not end the thread.
            while (true) {
                try {
                    DataWorkerManager
                            .getInstance()
                            .checkUpdateVehicle();
                    // Converts seconds to milliseconds: 300 gives 300000, and 0 gives no pause
                    // between checks.
                    Thread.sleep(checkTimer*1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
