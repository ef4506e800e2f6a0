// Stand-in for org.apache.cordova.CordovaWebView of the modified Cordova this code was written
// against (backHistoryJs and unregisterServices are not in published cordova-android): the
// Cordova web view as its host and plugins see it.
package org.apache.cordova;

import android.view.View;

import java.util.List;

public interface CordovaWebView {

    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    boolean isInitialized();

    void loadUrl(String url);

    View getView();

    PluginManager getPluginManager();

    CordovaWebViewEngine getEngine();

    /**
     * Goes back in the web view's history; false when there is no previous page.
     */
    boolean backHistory();

    /**
     * Steps the page's JavaScript history back once.
     */
    void backHistoryJs();

    void handlePause(boolean keepRunning);

    void handleResume(boolean keepRunning);

    /**
     * Destroys the plugins (the services the page called).
     */
    void unregisterServices();

    /**
     * Hands a plugin result to the page's callback of that id.
     */
    void sendPluginResult(PluginResult pluginResult, String callbackId);
}
