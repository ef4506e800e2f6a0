// Stand-in for org.apache.cordova.CordovaWebViewImpl of the modified Cordova this code was written
// against: the CordovaWebView on an android.webkit.WebView engine.
package org.apache.cordova;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {

    private final CordovaWebViewEngine engine;
    private CordovaInterface cordova;
    private PluginManager pluginManager;

    public CordovaWebViewImpl(CordovaWebViewEngine engine) {
        this.engine = engine;
    }

    /**
     * The preferences choose nothing here: the system WebView is the only engine.
     */
    public static CordovaWebViewEngine createEngine(Context context, CordovaPreferences preferences) {
        return new CordovaWebViewEngine(new WebView(context));
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        // A second call here just builds a new plugin manager, unlike Cordova's
        // CordovaWebViewImpl, which throws IllegalStateException when init is called again.
        this.cordova = cordova;
        this.pluginManager = new PluginManager(this, cordova, pluginEntries);
        engine.init(this, pluginManager);
    }

    @Override
    public boolean isInitialized() {
        return pluginManager != null;
    }

    @Override
    public void loadUrl(String url) {
        engine.webView.loadUrl(url);
    }

    @Override
    public View getView() {
        return engine.webView;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    @Override
    public boolean backHistory() {
        if (engine.webView.canGoBack()) {
            engine.webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void backHistoryJs() {
        engine.webView.evaluateJavascript("history.back();", null);
    }

    @Override
    public void handlePause(boolean keepRunning) {
        // The page gets no pause event here, and the WebView is paused whatever keepRunning is,
        // unlike Cordova, which sends the page a pause event and pauses the engine only when
        // keepRunning is false.
        pluginManager.onPause(keepRunning);
        engine.webView.onPause();
    }

    @Override
    public void handleResume(boolean keepRunning) {
        engine.webView.onResume();
        pluginManager.onResume(keepRunning);
    }

    @Override
    public void unregisterServices() {
        pluginManager.onDestroy();
    }

    /**
     * Evaluates cordova.callbackFromNative(callbackId, isSuccess, status, [message], keepCallback)
     * in the page, on the UI thread (plugins may answer from any thread).
     */
    @Override
    public void sendPluginResult(PluginResult pluginResult, String callbackId) {
        String message = pluginResult.getMessage();
        String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId)
                + ", " + (pluginResult.getStatus() == PluginResult.Status.OK)
                + ", " + pluginResult.getStatus().ordinal()
                + ", [" + (message != null ? message : "") + "]"
                + ", " + pluginResult.getKeepCallback() + ");";
        cordova.getActivity().runOnUiThread(() -> engine.webView.evaluateJavascript(js, null));
    }
}
