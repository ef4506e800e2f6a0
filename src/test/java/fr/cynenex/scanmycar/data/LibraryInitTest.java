/*
 * Follows the library's start-up chain through its events, then checks the files it caches under
 * lcvdRules and manifest and the values parsed from them. The second test waits for the update
 * check's second rules request and then stops the content server. It rewrites both cached files
 * with recognisable contents and runs onCreate again. The values then seen must come from the
 * cache rather than the server.
 */
package fr.cynenex.scanmycar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.VehicleDirection;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;
import fr.cynenex.testing.ContentServer;
import fr.cynenex.testing.Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The library init downloads lcdv_rules.json and manifest.json, then loads them. */
@RunWith(AppRunner.class)
public class LibraryInitTest {

    @Test
    public void downloadsAndLoadsRulesAndManifest() {
        // These are the four events of the start-up chain: initialisation, rules loaded, manifest
        // loaded and user vehicles loaded.
        Apps.await(Event.SUCCESS_INITIALIZE);
        Apps.await(Event.SUCCESS_LOAD_LCDV_RULES);
        Apps.await(Event.REPOSITORY_READY);
        Apps.await(Event.USER_VEHICLE_REPOSITORY_READY);
        assertTrue(new File(Apps.filesBase(), "lcvdRules/lcdv_rules.json").isFile());
        assertTrue(new File(Apps.filesBase(), "manifest/manifest.json").isFile());
        DataController data = DataController.getInstance();
        // The fixture rules hold four families, and the manifest entry for M1/E1 gives a relative
        // archive path per direction, a date and a language list whose second entry is en-GB.
        assertEquals(4, data.getLcdvRule().familyRules.size());
        assertEquals("vehicles/M1/E1/DAD.zip", data.getUrlVehicle("M1", "E1", VehicleDirection.DAD));
        assertEquals(Fixture.DATE, data.getDateVehicle("M1", "E1", VehicleDirection.DAG));
        assertEquals("en-GB", data.getAvailableLanguages("M1", "E1", VehicleDirection.DAG).get(1));
        assertNull(data.getVehicle("M9"));
    }

    @Test
    public void serverDownLoadsCachedFiles() throws Exception {
        Apps.await(Event.SUCCESS_LOAD_LCDV_RULES);
        Apps.await(Event.REPOSITORY_READY);
        // the update check fetched the rules again: let it end before the cache is changed
        while (Collections.frequency(ContentServer.requests(), "/lcdv_rules.json") < 2) {
            Apps.idle(10);
        }
        ContentServer.stop();
        // The idle lets any work still running against the stopped server settle before the cache
        // files are rewritten.
        Apps.idle(300);
        // The 2030 date and the empty family list differ from the server's data, so the assertions
        // below can tell a load from cache apart from a download.
        Fixture.manifest(new File(Apps.filesBase(), "manifest"), "2030-01-01 00:00:00");
        Files.write(new File(Apps.filesBase(), "lcvdRules/lcdv_rules.json").toPath(), "{\"familyRules\": []}".getBytes());

        // Running onCreate again restarts the chain. The rules download now fails, yet both the
        // date and the empty families show that the cached files were loaded.
        Apps.app().onCreate();
        Apps.await(Event.LOAD_LCDV_RULES_FAILED);
        DataController data = DataController.getInstance();
        assertEquals("2030-01-01 00:00:00", data.getDateVehicle("M1", "E1", VehicleDirection.DAG));
        assertTrue(data.getLcdvRule().familyRules.isEmpty());
    }
}
