/*
 * Tests the import of the previous version's vehicles from the MyPrefsAPP preferences, where each
 * entry holds one vehicle as JSON. entry builds such JSON and oldPrefs starts from empty prefs.
 * The tests run the import either through onCreate or through RestoreOldVersion.restore directly.
 */
package fr.cynenex.scanmy.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.plugin.ScanMyCar;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The previous version's vehicles (prefs MyPrefsAPP) are imported at start. */
@RunWith(AppRunner.class)
public class RestoreOldVersionTest {

    /** The prefs as the previous version left them: not restored yet. */
    static SharedPreferences.Editor oldPrefs() {
        return Apps.app().getSharedPreferences("MyPrefsAPP", Context.MODE_PRIVATE).edit().clear();
    }

    /**
     * Every entry names model M1, edition E1 and the lower-case direction dad. extra adds more
     * fields, each with a leading comma.
     */
    static String entry(String uuid, String extra) {
        return "{\"uuid\":\"" + uuid + "\",\"idVehicle\":\"M1\",\"idVersion\":\"E1\",\"direction\":\"dad\"" + extra + "}";
    }

    @Test
    public void importsOldVehiclesOnceAtStart() {
        oldPrefs().putString("version_1", entry("o1", ",\"estTelecharge\":true,\"userLanguageSelected\":\"de\"")).commit();
        Apps.app().onCreate();
        UserVehicle vehicle = ScanMyCar.getInstance().getVehicle("o1");
        // estTelecharge true gives READY, dad becomes DAD, and userLanguageSelected becomes the
        // vehicle's language.
        assertEquals("READY M1 E1 DAD de", vehicle.state + " " + vehicle.idModel + " " + vehicle.idEdition
                + " " + vehicle.direction + " " + vehicle.language);

        // There is no clear here, so the prefs left by the first import stay. The second start
        // imports nothing, and only o1 remains.
        Apps.app().getSharedPreferences("MyPrefsAPP", Context.MODE_PRIVATE).edit()
                .putString("version_2", entry("o2", ",\"estTelecharge\":true")).commit();
        Apps.app().onCreate();
        assertNull(ScanMyCar.getInstance().getVehicle("o2"));
        assertEquals(1, ScanMyCar.getInstance().getAllVehicles().size());
    }

    @Test
    public void takesConsultationLanguageAndSkipsEntriesNotDownloaded() throws Exception {
        oldPrefs().putString("version_1", entry("o1", ",\"estTelecharge\":false"))
                .putString("version_2", entry("o2", ""))
                .putString("version_3", entry("o3", ",\"estTelecharge\":null"))
                .putString("version_4", "").commit();
        new RestoreOldVersion().restore(Apps.app());
        // Of the four entries, only o1, with estTelecharge false, is stored. It was given no
        // language, so it takes the consultation language.
        assertEquals(ScanMyCar.getInstance().getLanguageConsultation(), ScanMyCar.getInstance().getVehicle("o1").language);
        assertEquals(1, ScanMyCar.getInstance().getAllVehicles().size());
    }
}
