package fr.cynenex.scanmycar.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.cynenex.scanmycar.model.Edition;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.model.Vehicle;
import fr.cynenex.scanmycar.model.lcdvrule.LcdvRule;
import fr.cynenex.scanmycar.plugin.VehicleDirection;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what was read from the manifest files and lcdv_rules.json, and the stored vehicles.
 * Workers and the main thread use it at the same time, so every member is synchronized.
 */
public class DataController {

    private static DataController instance;

    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // Vehicles of every loaded manifest, keyed by model id.
    private Map<String, Vehicle> vehicles = new HashMap<>();
    private LcdvRule lcdvRule;
    private List<UserVehicle> userVehicles = new ArrayList<>();

    public static synchronized DataController getInstance() {
        if (instance == null) {
            instance = new DataController();
        }
        return instance;
    }

    /**
     * Root of manifest.json and of the country manifests.
     */
    static class Manifest {

        public List<Vehicle> vehicles = new ArrayList<>();
    }

    /**
     * Adds the vehicles of a manifest file, replacing those with the same id, so a country
     * manifest loaded after the main one overrides it. A file that cannot be read or parsed
     * throws and changes nothing.
     */
    public synchronized void loadRepository(File file) throws IOException {
        Manifest manifest = objectMapper.readValue(file, Manifest.class);
        for (Vehicle vehicle : manifest.vehicles) {
            vehicles.put(vehicle.id, vehicle);
        }
    }

    /**
     * Replaces the rules with those of the file. A file that cannot be read or parsed throws and
     * keeps the previous rules.
     */
    public synchronized void loadLcdvRules(File file) throws IOException {
        lcdvRule = objectMapper.readValue(file, LcdvRule.class);
    }

    /**
     * Null until rules were loaded.
     */
    public synchronized LcdvRule getLcdvRule() {
        return lcdvRule;
    }

    /**
     * Null for an unknown model.
     */
    public synchronized Vehicle getVehicle(String idModel) {
        return vehicles.get(idModel);
    }

    /**
     * The lookups below expect a model and edition that exist.
     */
    public synchronized String getDateVehicle(String idModel, String idEdition, VehicleDirection direction) {
        return vehicles.get(idModel).getEditionByIdEdition(idEdition).getDate(direction);
    }

    public synchronized String getUrlVehicle(String idModel, String idEdition, VehicleDirection direction) {
        return vehicles.get(idModel).getEditionByIdEdition(idEdition).getZipFile(direction);
    }

    public synchronized List<String> getAvailableLanguages(String idModel, String idEdition, VehicleDirection direction) {
        return vehicles.get(idModel).getEditionByIdEdition(idEdition).languages;
    }

    /**
     * True when the manifest's date for this vehicle is after date. The update check calls it for
     * every stored vehicle, so a vehicle missing from the manifest, a stored vehicle without a
     * date (restored from the old version) or an unreadable date gives false.
     */
    public synchronized boolean checkUpdateVehicle(String idModel, String idEdition, VehicleDirection direction, Date date) {
        Vehicle vehicle = vehicles.get(idModel);
        if (vehicle == null || date == null) {
            return false;
        }
        Edition edition = vehicle.getEditionByIdEdition(idEdition);
        if (edition == null) {
            return false;
        }
        try {
            Date dateVehicle = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(edition.getDate(direction));
            return dateVehicle.after(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void addAllUserVehicles(List<UserVehicle> userVehicleList) {
        userVehicles = new ArrayList<>(userVehicleList);
    }
}
