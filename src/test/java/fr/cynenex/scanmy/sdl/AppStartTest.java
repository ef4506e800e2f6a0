/*
 * Checks the app's start on the AppRunner-made app. It covers the Tag Manager container named in
 * the bundled tagManager.json, the library's parameters, the log listener, and how a second
 * onCreate takes the saved language and country.
 */
package fr.cynenex.scanmy.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.google.tagmanager.TagManager;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** The app's start opens the Tag Manager container, sets the listeners, inits the library. */
@RunWith(AppRunner.class)
public class AppStartTest {

    @Test
    public void startsTagManagerListenersAndLibrary() throws Exception {
        AppContext app = Apps.app();
        // The container id is the asset's containerIdAndroid, with a GTM- prefix.
        String id = new JSONObject(IOUtils.toString(app.getAssets().open("www/tagManager.json"), StandardCharsets.UTF_8))
                .getString("containerIdAndroid");
        assertNotNull(TagManager.getInstance(app).getContainer("GTM-" + id));
        assertEquals("http://127.0.0.1:8787", ScanMyCarManager.getInstance().getParameters().getUrl());

        // The log listener writes "key : parameters" under the tag handleLogEvent, and a null
        // Bundle prints as null. The last entry is read because others may come before it.
        ScanMyCarManager.getInstance().handleLogEvent("key", null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("handleLogEvent");
        assertEquals("key : null", logs.get(logs.size() - 1).msg);

        // commit writes at once, so the onCreate that follows reads DE and FR. DE comes back
        // lower-cased as the consultation language.
        app.getSharedPreferences("MyPrefsAPP", Context.MODE_PRIVATE).edit()
                .putString("langue", "DE").putString("userCountry", "FR").commit();
        app.onCreate();
        assertEquals("de", ScanMyCarManager.getInstance().getLanguageConsultation());
        assertEquals("FR", ScanMyCarManager.getInstance().getParameters().getCountry());
    }
}
