// Stand-in for org.apache.cordova.PluginResult: the status and message of a plugin call, in the
// form that goes back to the page's callback.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this.status = status;
        this.message = null;
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.message = message.toString();
    }

    /**
     * Keeps the page's callback registered for further results (e.g. one per camera frame).
     */
    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The message as a JavaScript literal (a quoted string, or JSON text), null when there is none.
     */
    public String getMessage() {
        return message;
    }
}
