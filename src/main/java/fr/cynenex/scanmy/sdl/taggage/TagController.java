/*
 * Thin singleton entry point for tagging: init forwards to GoogleAnalyticsManager, and push sends
 * key-value data to the Tag Manager data layer.
 */
package fr.cynenex.scanmy.sdl.taggage;

import android.content.Context;

import com.google.tagmanager.TagManager;

import java.util.Map;

public class TagController {

    private static TagController singleton;

    public static TagController getInstance() {
        if (singleton == null) {
            singleton = new TagController();
        }
        return singleton;
    }


    public void init(Context context, String containerId) {

        // Adds the prefix, so "ABC123" becomes "GTM-ABC123".
        GoogleAnalyticsManager.getInstance().initTagManager(context, "GTM-" + containerId);

    }

    /**
     * Goes straight to TagManager for the given context, without checking that init ran.
     */
    public void push(Context context, Map<Object, Object> data) {
        TagManager
                .getInstance(context)
                .getDataLayer()
                .push(data);
    }

}
