// Stand-in for com.google.tagmanager.DataLayer of the legacy Google Tag Manager SDK (v3), which is
// not served by any public repository: it keeps what is pushed, each push merged over the earlier
// ones, and sends nothing anywhere.
package com.google.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    private final Map<Object, Object> model = new HashMap<>();

    public synchronized void push(Map<Object, Object> update) {
        model.putAll(update);
    }

    /**
     * The value last pushed under this key, or null.
     */
    public synchronized Object get(String key) {
        return model.get(key);
    }
}
