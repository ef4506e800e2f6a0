// Stand-in for org.apache.cordova.CordovaInterfaceImpl: the host activity and a thread pool for
// plugins' background work.
package org.apache.cordova;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaInterfaceImpl implements CordovaInterface {

    private final AppCompatActivity activity;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public CordovaInterfaceImpl(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * No message has a handler here; hosts override this.
     */
    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Called once the web view's plugin manager exists. This stand-in keeps no state from before
     * that point (no saved activity results to hand to a plugin), so there is nothing to do.
     */
    public void onCordovaInit(PluginManager pluginManager) {
    }
}
