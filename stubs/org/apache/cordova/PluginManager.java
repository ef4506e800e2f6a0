// Stand-in for org.apache.cordova.PluginManager: creates each plugin from its config.xml entry on
// first use, calls it by service and action for the page, and passes on pause/resume/destroy.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {

    private static final String TAG = "PluginManager";

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, PluginEntry> entries = new LinkedHashMap<>();
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();

    PluginManager(CordovaWebView webView, CordovaInterface cordova, Collection<PluginEntry> pluginEntries) {
        this.webView = webView;
        this.cordova = cordova;
        for (PluginEntry entry : pluginEntries) {
            entries.put(entry.service, entry);
        }
    }

    /**
     * The plugin of the service, created and initialized on first use; null for a service that
     * config.xml does not name.
     */
    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && entries.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(entries.get(service).pluginClass)
                        .getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + service + " cannot be created", e);
            }
            plugin.initialize(cordova, webView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /**
     * A call of the page: rawArgs is the JSON array of the arguments. The plugin answers through
     * the callback; an unknown service or action, or bad arguments, get an error result.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        LOG.d(TAG, "exec " + service + "." + action + " " + callbackId);
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            LOG.e(TAG, "exec: unknown service " + service);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                LOG.e(TAG, "exec: unknown action " + service + "." + action);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            LOG.e(TAG, "exec: " + e.getMessage());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    synchronized void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(multitasking);
        }
    }

    synchronized void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onResume(multitasking);
        }
    }

    /**
     * Destroys the plugins created so far and drops them.
     */
    synchronized void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        plugins.clear();
    }
}
