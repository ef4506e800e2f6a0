// Stand-in for com.google.tagmanager.TagManager of the legacy Google Tag Manager SDK (v3), which is
// not served by any public repository. It keeps, per process, the logger, the opened containers
// and one data layer; nothing is sent over the network.
package com.google.tagmanager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TagManager {

    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();
    private final Map<String, Container> containers = new HashMap<>();
    private Logger logger;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Opens the container at once from the device: the callback sees a refresh of the saved
     * container begin and succeed.
     */
    public synchronized Container openContainer(String containerId, Container.Callback callback) {
        Container container = new Container(this, containerId);
        containers.put(containerId, container);
        callback.containerRefreshBegin(container, Container.RefreshType.SAVED);
        callback.containerRefreshSuccess(container, Container.RefreshType.SAVED);
        return container;
    }

    /**
     * The open container with this id, or null if none was opened (or it was closed).
     */
    public synchronized Container getContainer(String containerId) {
        return containers.get(containerId);
    }

    synchronized void closeContainer(String containerId) {
        containers.remove(containerId);
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }
}
