package fr.cynenex.scanmycar.couchbase;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.cynenex.scanmycar.model.UserVehicle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Store of the user's garage: one UserVehicle document per uuid. Couchbase Lite is not available,
 * so the documents are kept as JSON (Jackson) in one file of the app's private storage,
 * <files dir>/user_vehicles.json, an object keyed by uuid that is written again after every
 * change, so the garage survives a restart of the app. Every read returns a fresh copy of the
 * document, which the caller changes and saves back through addUserVehicle.
 * Workers and the main thread use it at once, so every access is synchronized.
 */
public class CouchbaseController {

    private static final String DATABASE_FILE = "user_vehicles.json";

    private static CouchbaseController instance;

    private final File databaseFile;
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
    private ObjectNode documents;

    public static synchronized CouchbaseController getInstance(Context context) {
        if (instance == null) {
            instance = new CouchbaseController(context);
        }
        return instance;
    }

    private CouchbaseController(Context context) {
        databaseFile = new File(context.getFilesDir(), DATABASE_FILE);
        documents = mapper.createObjectNode();
        if (databaseFile.exists()) {
            try {
                documents = (ObjectNode) mapper.readTree(databaseFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stored vehicle with this uuid, or null when there is none.
     */
    public synchronized UserVehicle getUserVehicle(String uuid) {
        JsonNode document = documents.get(uuid);
        if (document == null) {
            return null;
        }
        return mapper.convertValue(document, UserVehicle.class);
    }

    /**
     * Every stored vehicle, in the order they were first added.
     */
    public synchronized List<UserVehicle> getAllUserVehicles() {
        List<UserVehicle> userVehicles = new ArrayList<>();
        Iterator<JsonNode> iterator = documents.elements();
        while (iterator.hasNext()) {
            userVehicles.add(mapper.convertValue(iterator.next(), UserVehicle.class));
        }
        return userVehicles;
    }

    /**
     * Creates the document of this vehicle, or replaces the one with the same uuid.
     */
    public synchronized void addUserVehicle(UserVehicle userVehicle) {
        documents.set(userVehicle.uuid, mapper.valueToTree(userVehicle));
        save();
    }

    public synchronized void removeUserVehicle(String uuid) {
        documents.remove(uuid);
        save();
    }

    /**
     * A language chosen for a vehicle is kept in its newLanguage (the "flag updated vehicle",
     * "unknown" when none): a READY vehicle with one reports UPDATE_DETECTED until the download of
     * that language stores it READY again with newLanguage back to "unknown". ScanMyCarManager
     * clears these selections when the consultation language is set (init,
     * setLanguageConsultation), so every vehicle's newLanguage goes back to "unknown".
     */
    public synchronized void clearLanguageSelection() {
        Iterator<Map.Entry<String, JsonNode>> iterator = documents.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> document = iterator.next();
            UserVehicle userVehicle = mapper.convertValue(document.getValue(), UserVehicle.class);
            userVehicle.newLanguage = "unknown";
            document.setValue(mapper.valueToTree(userVehicle));
        }
        save();
    }

    /**
     * Of a vehicle's fields, isExtractedData ("info if extracted data succeed or fail") is the one
     * state kept for its consultation: no worker ever sets it, every persist and the READY step of
     * a download write it false, so it tells whether the data was extracted for a consultation.
     * ScanMyCarManager.closeConsultation turns its consultation flag off and calls this: the
     * consultation is over, so no vehicle keeps its data marked as extracted. The language
     * selections (newLanguage) are kept: the host app still has to download them.
     */
    public synchronized void closeConsultation() {
        Iterator<Map.Entry<String, JsonNode>> iterator = documents.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> document = iterator.next();
            UserVehicle userVehicle = mapper.convertValue(document.getValue(), UserVehicle.class);
            userVehicle.isExtractedData = false;
            document.setValue(mapper.valueToTree(userVehicle));
        }
        save();
    }

    private void save() {
        try {
            mapper.writeValue(databaseFile, documents);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
