package fr.cynenex.scanmycar.plugin;

import android.content.Context;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.model.VehicleLCDV;

import java.util.List;

/**
 * Public entry point of the plugin. It holds no state of its own. Every method forwards to the
 * ScanMyCarManager singleton, so all callers share the same state.
 */
public class ScanMyCar {

    private static ScanMyCar instance;

    /**
     * Get unique instance
     */
    public static ScanMyCar getInstance() {
        if(instance == null ){
            instance = new ScanMyCar();
        }
        return instance;
    }

    /**
     * Init ScanMyCar
     * @param context
     * @param scanMyCarContext
     */
    public void init(final Context context, ScanMyCarContext scanMyCarContext) {
        ScanMyCarManager.getInstance().init(context, scanMyCarContext);
    }

    /**
     * Select vehicle.
     * @param uuidVehicleSelected
     */
    @Deprecated
    public void selectVehicle(final Context context, String uuidVehicleSelected) {
        ScanMyCarManager.getInstance().selectVehicle(context, uuidVehicleSelected);
    }

    /**
     * Select vehicle to consult it.
     * @param uuidVehicleSelected
     */
    public void selectVehicle(String uuidVehicleSelected) {
        ScanMyCarManager.getInstance().selectVehicle(uuidVehicleSelected);
    }

    /**
     * Get selected vehicle with consultation.
     * @return UserVehicle selected
     */
    public UserVehicle getVehicleSelected() {
        return ScanMyCarManager.getInstance().getVehicleSelected();
    }

    /**
     * Add a vehicle in a user's garage for concerned customer.
     *
     * Create VehicleLCDV with id brand (IdModel), model id (IdEdition) and direction.
     *
     * @param uuidVehicle
     * @param brandId
     * @param modelId
     * @param direction
     */
    public void addVehicle(String uuidVehicle, String brandId, String modelId, VehicleDirection direction) {
        ScanMyCarManager.getInstance().addVehicle(uuidVehicle, brandId, modelId, direction);
    }

    /**
     * Add a vehicle in a user's garage for concerned customer.
     *
     * @param uuidVehicle
     * @param vehicleLCDV
     */
    public void addVehicle(String uuidVehicle, VehicleLCDV vehicleLCDV) {
        ScanMyCarManager.getInstance().addVehicle(uuidVehicle, vehicleLCDV);
    }

    /**
     * Delete vehicle in a user's garage for concerned customer.
     *
     * @param uuidVehicle
     */
    public void deleteVehicle(String uuidVehicle) {
        ScanMyCarManager.getInstance().deleteVehicle(uuidVehicle);
    }

    /**
     * Get All user's  vehicles.
     * @return List of UserVehicle
     */
    @Deprecated
    public List<UserVehicle> getAllVehicles(final Context context) {
        return ScanMyCarManager.getInstance().getAllVehicles();
    }

    /**
     * Get All user's  vehicles.
     * @return List of UserVehicle
     */
    public List<UserVehicle> getAllVehicles() {
        return ScanMyCarManager.getInstance().getAllVehicles();
    }

    /**
     * Get vehicle with its uuid.
     * @param uuid
     * @return UserVehicle
     */
    public UserVehicle getVehicle(String uuid) {
        return ScanMyCarManager.getInstance().getVehicle(uuid);
    }

    /**
     * Setup a scanmycar listener.
     * @param listener
     */
    public void setScanMyCarListener(final ScanMyCarListener listener) {
        // Each listener kind has its own setter and is handed straight to the manager.
        ScanMyCarManager.getInstance().setScanMyCarListener(listener);
    }

    /**
     * Setup a scanmycar analytics listener.
     * @param listener
     */
    public void setScanMyCarAnalyticsListener(final ScanMyCarAnalyticsListener listener) {
        ScanMyCarManager.getInstance().setScanMyCarAnalyticsListener(listener);
    }

    /**
     * Setup a scanmycar log events listener.
     * @param listener
     */
    public void setScanMyCarLogEventListener(final ScanMyCarLogEventListener listener) {
        ScanMyCarManager.getInstance().setScanMyCarLogEventListener(listener);
    }

    /**
     * Change language for consultations.
     * @param language
     */
    public void setLanguageConsultation(String language) {
        // Unlike ScanMyCarContextBuilder, nothing here lower-cases the language or checks it
        // against LanguageAvailableHelper; the manager receives it as given.
        ScanMyCarManager.getInstance().setLanguageConsultation(language);
    }

    /**
     * Get current language for consultations.
     * @return string language
     */
    public String getLanguageConsultation() {
        return ScanMyCarManager.getInstance().getLanguageConsultation();
    }

    /**
     * Move back to the previous page.
     * @return true if it's ok, false if there is nothing to back.
     */
    public boolean backHistory() {
        return ScanMyCarManager.getInstance().backHistory();
    }

    /**
     * Move back to the previous page from JS
     */
    public void backHistoryJs() {
        // Unlike backHistory, this gives the caller no result.
        ScanMyCarManager.getInstance().backHistoryJs();
    }

    /**
     * Destroy consultation fragment.
     */
    public void destroyConsultation() {
        ScanMyCarManager.getInstance().destroyConsultation();
    }

    /**
     * Resume consultation fragment.
     */
    public void resumeConsultation() {
        ScanMyCarManager.getInstance().resumeConsultation();
    }

    /**
     * Pause consultation fragment.
     */
    public void pauseConsultation() {
        ScanMyCarManager.getInstance().pauseConsultation();
    }
}
