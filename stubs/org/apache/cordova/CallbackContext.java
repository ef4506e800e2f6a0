// Stand-in for org.apache.cordova.CallbackContext: the page-side callback of one plugin call;
// each result is sent through the web view to that callback.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /**
     * Every result reaches the web view here. Cordova instead drops, with a warning, any result
     * sent after one without keepCallback.
     */
    public void sendPluginResult(PluginResult pluginResult) {
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
