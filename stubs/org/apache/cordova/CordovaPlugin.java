// Stand-in for org.apache.cordova.CordovaPlugin: base class of a plugin named by a <feature> of
// config.xml. The plugin manager creates it, initializes it, then calls execute for each call of
// the page; the lifecycle hooks do nothing unless overridden.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    protected CordovaInterface cordova;
    protected CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
        pluginInitialize();
    }

    protected void pluginInitialize() {
    }

    /**
     * @return false when the action is unknown to this plugin
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onDestroy() {
    }
}
