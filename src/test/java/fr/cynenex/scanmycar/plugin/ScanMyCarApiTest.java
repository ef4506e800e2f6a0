/*
 * Calls the manager and the public API directly. It checks the console text for each event, the
 * push of analytics into Tag Manager's data layer, and the language and country rules of the
 * parameters and the builder. It also checks closing a consultation and the mapping from a stored
 * vehicle's state to its status. Vehicles come from GarageTest.vehicle, whose newLanguage is de.
 */
package fr.cynenex.scanmycar.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.tagmanager.TagManager;

import fr.cynenex.scanmycar.R;
import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.workers.DataEventDownload;
import fr.cynenex.scanmycar.workers.DataEventVehicle;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Event messages, analytics, language and country, closing the consultation, the vehicle status. */
@RunWith(AppRunner.class)
public class ScanMyCarApiTest {

    /**
     * All tests share the manager singleton, taken once when the test instance is created.
     */
    private final ScanMyCarManager manager = ScanMyCarManager.getInstance();

    @Test
    public void printsEventMessages() {
        // There are seven events but only six texts, so the last event, SUCCESS_INITIALIZE, must
        // print nothing at all.
        Event[] events = {Event.VEHICLE_NOT_FOUND, Event.DOWNLOAD_VEHICLE_FAILED, Event.DOWNLOAD_VEHICLE_COMPLETE,
                Event.SUCCESS_ADD_VEHICLE, Event.REPOSITORY_READY, Event.INSUFFICIENT_SPACE_ERROR, Event.SUCCESS_INITIALIZE};
        int[] texts = {R.string.vehicle_not_found, R.string.download_failed, R.string.download_vehicle_complete,
                R.string.success_add_vehicle, R.string.repository_ready, R.string.insufficient_space_error};
        // System.out is swapped for an auto-flushing buffer and restored in the finally block, so
        // later tests print to the console even when an assertion fails here.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            for (int i = 0; i < events.length; i++) {
                // Resetting before each event means each comparison sees only that event's output.
                // For example, i = 6 is past the six texts, so the expected output is the empty
                // string.
                printed.reset();
                manager.handleEvent(events[i], new DataEventVehicle("u"));
                assertEquals(i < texts.length ? Apps.app().getString(texts[i]) : "", printed.toString());
            }
            printed.reset();
            // The download event prints its progress value, giving progress: 42.
            manager.handleEvent(Event.DOWNLOAD_IN_PROGRESS, new DataEventDownload("u", 42));
            assertEquals("progress: 42", printed.toString());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void pushesAnalyticsToTagManager() {
        // The analytics map is pushed to the Tag Manager data layer, where its event key can be
        // read back.
        manager.handleEventAnalytics(Map.of("event", "openVehicle"));
        assertEquals("openVehicle", TagManager.getInstance(Apps.app()).getDataLayer().get("event"));
    }

    @Test
    public void setsLanguageAndClearsSelections() throws Exception {
        // A READY vehicle whose newLanguage de is not the consultation language reports
        // UPDATE_DETECTED.
        manager.saveUserVehicle(GarageTest.vehicle("u", "READY"));
        assertEquals(UserVehicleStatus.UPDATE_DETECTED, manager.getUserVehicle("u").getVehicleStatus());
        // DE is stored lowercased, and the parameters hold the content server's address, the
        // language and a 7200 check timer. The READY vehicle now reports READY.
        ScanMyCar.getInstance().setLanguageConsultation("DE");
        assertEquals("de", ScanMyCar.getInstance().getLanguageConsultation());
        assertEquals("http://127.0.0.1:8787 de 7200", manager.getParameters().getUrl() + " "
                + manager.getParameters().getLanguage() + " " + manager.getParameters().getCheckTimer());
        assertEquals(UserVehicleStatus.READY, manager.getUserVehicle("u").getVehicleStatus());
        // An unsupported code such as xx falls back to en.
        ScanMyCar.getInstance().setLanguageConsultation("xx");
        assertEquals("en", ScanMyCar.getInstance().getLanguageConsultation());
    }

    @Test
    public void builderDefaults() throws Exception {
        // Null language and country give the built-in URL, en and 7200, and the country stays
        // null.
        ScanMyCarParameters p = ScanMyCarContextBuilder.newInstance().withLanguage(null).withCountry(null).build().getParameters();
        assertEquals("https://proxy.example/app/prod en 7200", p.getUrl() + " " + p.getLanguage() + " " + p.getCheckTimer());
        assertNull(p.getCountry());
        // An empty URL and a timer of 0 are kept as given. The language IT is lowercased to it,
        // while the country BE keeps its case.
        p = ScanMyCarContextBuilder.newInstance().withUrl("").withLanguage("IT").withCountry("BE").withCheckTimer(0).build().getParameters();
        assertEquals(" it BE 0", p.getUrl() + " " + p.getLanguage() + " " + p.getCountry() + " " + p.getCheckTimer());
    }

    @Test
    public void closesConsultation() {
        manager.saveUserVehicle(GarageTest.vehicle("u", "READY"));
        // Closing turns the consultation flag off and sends CLOSE_CONSULTATION with payload -1.
        // The stored vehicle's isExtractedData becomes false while its newLanguage de is kept.
        manager.setConsultation(true);
        manager.closeConsultation();
        assertFalse(manager.isConsultation());
        assertEquals("-1", Apps.await(Event.CLOSE_CONSULTATION).getPayload());
        UserVehicle vehicle = manager.getUserVehicle("u");
        assertEquals("false de", vehicle.isExtractedData + " " + vehicle.newLanguage);
    }

    @Test
    public void givesStatusOfEachState() {
        // Each VehicleState name is used as both uuid and state, and newLanguage unknown keeps the
        // status equal to the state. UserVehicleStatus.valueOf throws if a state has no status of
        // the same name.
        for (VehicleState state : VehicleState.values()) {
            UserVehicle vehicle = GarageTest.vehicle(state.name(), state.name());
            vehicle.newLanguage = "unknown";
            manager.saveUserVehicle(vehicle);
            assertEquals(UserVehicleStatus.valueOf(state.name()), manager.getVehicleStatus(state.name()));
            assertEquals(UserVehicleStatus.valueOf(state.name()), manager.getUserVehicle(state.name()).getVehicleStatus());
        }
        // An unknown uuid, and a vehicle with an unknown state that was never saved, both report
        // VEHICLE_NOT_FOUND.
        assertEquals(UserVehicleStatus.VEHICLE_NOT_FOUND, manager.getVehicleStatus("none"));
        assertEquals(UserVehicleStatus.VEHICLE_NOT_FOUND, GarageTest.vehicle("u", "GONE").getVehicleStatus());
    }
}
