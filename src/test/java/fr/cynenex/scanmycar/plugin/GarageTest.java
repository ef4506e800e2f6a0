/*
 * Saves vehicles through ScanMyCarManager and then drops CouchbaseController's singleton by
 * reflection, so the reads that follow go through a new controller. Each vehicle read back is
 * compared field by field with the one saved. The test then checks the vehicle list and what
 * happens when selecting a known uuid followed by an unknown one.
 */
package fr.cynenex.scanmycar.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;
import fr.cynenex.testing.FixtureRules;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Vehicles stored, read back (also by a new controller) and selected. */
@RunWith(AppRunner.class)
public class GarageTest {

    /** A vehicle that the update check at app start leaves alone: it resolves as stored, with newer data. */
    static UserVehicle vehicle(String uuid, String state) {
        UserVehicle vehicle = new UserVehicle();
        vehicle.uuid = uuid;
        vehicle.state = state;
        vehicle.date = new Date(1798797600000L);
        vehicle.language = "fr";
        vehicle.destination = "v/x.zip";
        vehicle.location = "v/x";
        vehicle.image = "v/i.png";
        vehicle.idModel = "M1";
        vehicle.idEdition = "E1";
        vehicle.direction = "DAD";
        vehicle.documentId = "doc";
        // The configuration field is an array, which is why assertSame compares with deepEquals.
        vehicle.configuration = new String[] {"c"};
        vehicle.progress = 50;
        vehicle.lcdvBase = FixtureRules.BASE;
        vehicle.attributes = "DCX02CD";
        vehicle.newLanguage = "de";
        vehicle.isExtractedData = true;
        vehicle.version = 410;
        return vehicle;
    }

    /**
     * Compares every public field of UserVehicle with Objects.deepEquals, so arrays are compared
     * by content. The failing field's name is the assertion message, and fields that are not
     * public are not compared.
     */
    static void assertSame(UserVehicle expected, UserVehicle actual) throws Exception {
        for (Field field : UserVehicle.class.getFields()) {
            assertTrue(field.getName(), Objects.deepEquals(field.get(expected), field.get(actual)));
        }
    }

    @Test
    public void storesReadsBackAndSelectsVehicles() throws Exception {
        UserVehicle saved = vehicle("u1", "NEW");
        // u1 is saved twice and the second save, with state NEW, is the one read back, so a later
        // save replaces an earlier one for the same uuid.
        ScanMyCarManager.getInstance().saveUserVehicle(vehicle("u1", "READY"));
        ScanMyCarManager.getInstance().saveUserVehicle(saved);
        // The silent add also stores u2, which makes two vehicles, with u2 second in the list.
        ScanMyCarManager.getInstance().addSilentUserVehicle(vehicle("u2", "READY"));

        // Setting the static instance field to null discards the controller that handled the
        // saves.
        Field instance = CouchbaseController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        assertSame(saved, ScanMyCarManager.getInstance().getUserVehicle("u1"));
        assertSame(saved, ScanMyCar.getInstance().getVehicle("u1"));
        assertEquals(2, ScanMyCar.getInstance().getAllVehicles().size());
        assertSame(vehicle("u2", "READY"), ScanMyCar.getInstance().getAllVehicles().get(1));

        // The unknown uuid sends VEHICLE_SELECTED_NOT_FOUND with that uuid as payload and leaves
        // u2 selected.
        ScanMyCar.getInstance().selectVehicle("u2");
        ScanMyCar.getInstance().selectVehicle("none");
        assertEquals("none", Apps.await(Event.VEHICLE_SELECTED_NOT_FOUND).getPayload());
        assertEquals("u2", ScanMyCar.getInstance().getVehicleSelected().uuid);
    }
}
