package fr.cynenex.scanmycar.workers;

import fr.cynenex.scanmycar.core.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event payload of a download: a JSONObject with the vehicle's "uuid" and the "progress" in
 * percent (-1 on a failure).
 */
public class DataEventDownload implements DataEvent {

    private JSONObject payload = new JSONObject();

    public DataEventDownload(String uuid, int progress) {
        try {
            payload.put("uuid", uuid);
            payload.put("progress", progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getPayload() {
        return payload;
    }
}
