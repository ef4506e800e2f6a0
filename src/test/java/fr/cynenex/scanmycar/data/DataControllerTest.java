/*
 * Checks DataController once the main manifest is loaded at start-up. It covers a country manifest
 * layered over the main one and the date comparison that decides whether a stored vehicle has an
 * update. It also checks that malformed repository or rules files raise IOException while the data
 * already loaded stays available.
 */
package fr.cynenex.scanmycar.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.VehicleDirection;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;
import fr.cynenex.testing.Fixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class DataControllerTest {

    /**
     * Every test starts only after the start-up load has sent REPOSITORY_READY, so M1 from the
     * main manifest is always present.
     */
    @Before
    public void manifestLoaded() {
        Apps.await(Event.REPOSITORY_READY);
    }

    /** setCountry loads the country manifest over the main one. */
    @Test
    public void countryOverlayAddsItsVehicles() throws Exception {
        // M2 exists only in the country manifest, so it is absent before setCountry. M1, which
        // comes from the main manifest, is still there afterwards, which shows the country data is
        // added rather than swapped in.
        assertNull(DataController.getInstance().getVehicle("M2"));
        ScanMyCarManager.getInstance().setCountry("FR");
        Apps.await(Event.REPOSITORY_READY);
        assertNotNull(DataController.getInstance().getVehicle("M2").getEditionByIdEdition("E2"));
        assertNotNull(DataController.getInstance().getVehicle("M1"));
    }

    @Test
    public void updateOnlyWhenManifestDateIsNewer() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataController data = DataController.getInstance();
        // A date equal to the manifest's gives false and a later one gives true, so only a
        // strictly newer date counts. An unknown model such as M9 and a null date both give false
        // instead of throwing.
        assertFalse(data.checkUpdateVehicle("M1", "E1", VehicleDirection.DAG, format.parse(Fixture.DATE)));
        assertTrue(data.checkUpdateVehicle("M1", "E1", VehicleDirection.DAG, format.parse("2025-12-31 23:59:59")));
        assertFalse(data.checkUpdateVehicle("M9", "E1", VehicleDirection.DAG, format.parse("2025-12-31 23:59:59")));
        assertFalse(data.checkUpdateVehicle("M1", "E1", VehicleDirection.DAG, null));
    }

    @Test
    public void malformedFileThrowsAndKeepsLoadedData() throws Exception {
        File bad = new File(Apps.filesBase(), "bad.json");
        // A truncated JSON array is written under the app's files base, so both parsers fail
        // partway through the input.
        Files.write(bad.toPath(), "{\"vehicles\": [".getBytes());
        DataController data = DataController.getInstance();
        assertThrows(IOException.class, () -> data.loadRepository(bad));
        assertThrows(IOException.class, () -> data.loadLcdvRules(bad));
        // After both failures M1 can still be looked up, so a failed load does not clear what was
        // loaded before.
        assertNotNull(data.getVehicle("M1"));
    }
}
