/*
 * Runs the garage's jobs through ScanMyCar, ScanMyCarManager and DataWorkerManager against the
 * local content server: adding, downloading, language-only downloads, cancelling, deleting, update
 * checks and downloading a single file. Tests wait on events and poll the stored vehicle, because
 * a state change can land after the event that reports it. The helpers download and done return
 * the unpacked folder only once both the completion event and the cleanup event have arrived. Some
 * tests set ContentServer fields to make responses fail, run oversized or arrive slowly.
 */
package fr.cynenex.scanmycar.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.model.VehicleLCDV;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.ScanMyCar;
import fr.cynenex.scanmycar.plugin.VehicleDirection;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;
import fr.cynenex.testing.ContentServer;
import fr.cynenex.testing.Fixture;
import fr.cynenex.testing.FixtureRules;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** The garage's jobs through the app's API, against the content server. */
@RunWith(AppRunner.class)
public class GarageJobsTest {

    /**
     * This is the content server's base address, and the paths in these tests are appended to it.
     */
    static final String URL = "http://127.0.0.1:8787/";

    @Before
    public void rulesAndManifestLoaded() {
        Apps.await(Event.SUCCESS_LOAD_LCDV_RULES);
        Apps.await(Event.REPOSITORY_READY);
    }

    /**
     * Returns null when the uuid is not stored, which the delete and not-found checks rely on.
     */
    static UserVehicle vehicle(String uuid) {
        return ScanMyCar.getInstance().getVehicle(uuid);
    }

    /**
     * Polls up to 400 times with 50 ms of idle, about 20 s of app time, then checks once more so a
     * timeout fails the test.
     */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Apps.idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Downloads the fixture model and edition with direction DAG in the given language.
     */
    static File download(String uuid, String language) {
        ScanMyCarManager.getInstance().downloadVehicle(uuid, Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAG, language);
        return done(uuid);
    }

    /**
     * Waiting for SUCCESS_CLEAN_DATA as well means the cleanup has finished before the folder is
     * listed. The stored location is relative to the files base.
     */
    static File done(String uuid) {
        Apps.await(Event.DOWNLOAD_VEHICLE_COMPLETE, uuid);
        Apps.await(Event.SUCCESS_CLEAN_DATA, uuid);
        return new File(Apps.filesBase(), vehicle(uuid).location);
    }

    /**
     * Sorts the names into natural order, because File.list returns them in no fixed order.
     */
    static List<String> names(File folder) {
        List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
        names.sort(null);
        return names;
    }

    @Test
    public void addStoresNewVehicle() {
        // Adding without downloading stores the vehicle as NEW with the given direction.
        ScanMyCar.getInstance().addVehicle("v1", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAD);
        Apps.await(Event.SUCCESS_ADD_VEHICLE, "v1");
        Apps.await(Event.SUCCESS_CLEAN_DATA, "v1");
        assertEquals("NEW/DAD", vehicle("v1").state + "/" + vehicle("v1").direction);

        // M9 is not in the manifest, so VEHICLE_NOT_FOUND is sent and nothing is stored.
        ScanMyCar.getInstance().addVehicle("v2", "M9", Fixture.EDITION, VehicleDirection.DAG);
        Apps.await(Event.VEHICLE_NOT_FOUND, "v2");
        assertNull(vehicle("v2"));
    }

    @Test
    public void downloadUnpacksWithProgress() throws Exception {
        File location = download("v1", "fr");
        assertEquals("READY", vehicle("v1").state);
        // Progress values are collected in the order the events arrived. Matching their sorted
        // copy means they never go down, and there must be at least seven of them, ending at 100.
        List<Integer> progress = new ArrayList<>();
        for (Apps.Received received : Apps.events()) {
            if (received.event == Event.DOWNLOAD_IN_PROGRESS) {
                progress.add(((JSONObject) received.data.getPayload()).getInt("progress"));
            }
        }
        List<Integer> sorted = new ArrayList<>(progress);
        sorted.sort(null);
        assertEquals(sorted, progress);
        assertTrue(progress.toString(), progress.size() >= 7 && progress.get(progress.size() - 1) == 100);
        // The server's request log shows the icon and the three DAG archives were fetched.
        for (String path : new String[] {"icon.png", "DAG/core.zip", "DAG/fr-FR.zip", "DAG/imagesx1.zip"}) {
            assertTrue(path, ContentServer.requests().contains("/vehicles/M1/E1/" + path));
        }
        // CleanFileWorker keeps the icon and the unpacked folder, and drops the archives.
        assertEquals(Arrays.asList("DAG", "icon.png"), names(location.getParentFile()));
        assertEquals(Arrays.asList("data-images", "ditamap", "fr-FR", "params.json", "version.xml"),
                names(new File(location, "documentation")));
        // The stored image path points to the downloaded icon, whose fixture content is the text
        // icon.
        assertEquals("icon", new String(Files.readAllBytes(new File(Apps.filesBase(), vehicle("v1").image).toPath())));
    }

    @Test
    public void missingArchiveFailsDownload() {
        // Removing one archive from the server makes its fetch fail, so the whole download fails.
        // The FAILED state is polled because it may be stored after the event.
        assertTrue(new File(ContentServer.root(), "vehicles/M1/E1/DAG/fr-FR.zip").delete());
        ScanMyCarManager.getInstance().downloadVehicle("v1", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAG, "fr");
        Apps.await(Event.DOWNLOAD_VEHICLE_FAILED, "v1");
        until(() -> "FAILED".equals(vehicle("v1").state));
    }

    @Test
    public void firstStepFailingForANewVehicleSendsFailure() throws Exception {
        // A date out of the stored pattern: the chain's first step can't store the new vehicle.
        Fixture.manifest(ContentServer.root(), "2026-06-01");
        // The manifest is reloaded so DataController holds the date that cannot be stored.
        DataWorkerManager.getInstance().loadRepository("r1", URL + "manifest.json", "manifest/manifest.json");
        Apps.await(Event.REPOSITORY_READY);
        ScanMyCarManager.getInstance().downloadVehicle("v1", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAG, "fr");
        Apps.await(Event.DOWNLOAD_VEHICLE_FAILED, "v1");
        // The idle gives any later work time to run, so the null below shows nothing was stored
        // afterwards.
        Apps.idle(300);
        assertNull(vehicle("v1"));
    }

    @Test
    public void noRoomFailsOnlyTheNewVehicle() {
        File first = download("v1", "fr");
        // v1's DAG download has already finished. Only v2's DAD core archive is too large.
        ContentServer.tooLargePath = "/vehicles/M1/E1/DAD/core.zip";
        ScanMyCarManager.getInstance().downloadVehicle("v2", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAD, "fr");
        Apps.await(Event.INSUFFICIENT_SPACE_ERROR, "v2");
        until(() -> "FAILED_INSUFFICIENT_SPACE".equals(vehicle("v2").state));
        Apps.idle(300);
        // v1's unpacked files and the user_vehicles.json file in the app's files dir are still
        // there after v2 fails.
        assertTrue(new File(first, "documentation/params.json").isFile());
        assertTrue(new File(Apps.app().getFilesDir(), "user_vehicles.json").isFile());
    }

    @Test
    public void languageDownloadReplacesOtherLanguages() {
        download("v1", "fr");
        // This downloads only en into the same vehicle, and done waits for the same two events.
        ScanMyCarManager.getInstance().downloadOnlyLanguageVehicle("v1", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAG, "en");
        File location = done("v1");
        // CleanDownloadLanguageWorker keeps the core's and images' entries and the new language.
        assertEquals(Arrays.asList("data-images", "ditamap", "en-GB", "params.json", "version.xml"),
                names(new File(location, "documentation")));
        // The vehicle is READY again and its language is now en.
        assertEquals("READY/en", vehicle("v1").state + "/" + vehicle("v1").language);
    }

    @Test
    public void cancelResetsToNew() {
        // The delay slows every server response, so the cancel arrives while the download is still
        // running.
        ContentServer.delayMs = 3000;
        ScanMyCarManager.getInstance().downloadVehicle("v1", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAG, "fr");
        Apps.await(Event.START_DOWNLOAD_VEHICLE, "v1");
        ScanMyCarManager.getInstance().cancelDownloadVehicle("v1");
        Apps.await(Event.STOP_DOWNLOAD_VEHICLE, "v1");
        // After the stop event the state returns to NEW rather than FAILED.
        until(() -> "NEW".equals(vehicle("v1").state));
    }

    @Test
    public void deleteRemovesRecordAndFiles() {
        // The folder is the vehicle's own folder, the parent of its documentation location.
        File folder = download("v1", "fr").getParentFile();
        ScanMyCar.getInstance().deleteVehicle("v1");
        Apps.await(Event.SUCCESS_DELETE_VEHICLE, "v1");
        assertNull(vehicle("v1"));
        // The record is gone once the event arrives, while removal of the files is polled.
        until(() -> !folder.exists());

        // Deleting the same uuid again finds no record.
        ScanMyCar.getInstance().deleteVehicle("v1");
        Apps.await(Event.VEHICLE_NOT_FOUND, "v1");
    }

    @Test
    public void newerManifestMarksUpdate() throws Exception {
        // The vehicle is added without a download, then the server's manifest gets a date newer
        // than the fixture's.
        ScanMyCar.getInstance().addVehicle("v1", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAG);
        Apps.await(Event.SUCCESS_CLEAN_DATA, "v1");
        Fixture.manifest(ContentServer.root(), "2026-06-01 10:00:00");
        DataWorkerManager.getInstance().checkUpdateVehicle();
        Apps.await(Event.VEHICLE_UPDATE_DETECTED, "v1");
        // The update check stores the state UPDATE as well as sending the event.
        assertEquals("UPDATE", vehicle("v1").state);
    }

    @Test
    public void unresolvedLcdvIsDeletedUnlessConsulting() throws Exception {
        // v1 is added from an LCDV and v2 by model and edition.
        ScanMyCar.getInstance().addVehicle("v1", new VehicleLCDV(FixtureRules.BASE, FixtureRules.ATTRIBUTES));
        Apps.await(Event.SUCCESS_CLEAN_DATA, "v1");
        ScanMyCar.getInstance().addVehicle("v2", Fixture.MODEL, Fixture.EDITION, VehicleDirection.DAG);
        Apps.await(Event.SUCCESS_CLEAN_DATA, "v2");
        // Rewriting the rules so "P" values become "X" means v1's LCDV no longer resolves. The
        // newer manifest gives v2 an update to detect.
        Files.write(new File(ContentServer.root(), "lcdv_rules.json").toPath(), FixtureRules.RULES.replace("\"P\"", "\"X\"").getBytes());
        Fixture.manifest(ContentServer.root(), "2026-06-01 10:00:00");
        ScanMyCarManager.getInstance().setConsultation(true);
        DataWorkerManager.getInstance().checkUpdateVehicle();
        // The worker looks at v1 before v2: v1 was kept while the consultation is open.
        Apps.await(Event.VEHICLE_UPDATE_DETECTED, "v2");
        // While the consultation is open no SCANMY_DELETE line is logged and v1 keeps its record.
        assertTrue(ShadowLog.getLogsForTag("handleLogEvent").stream().noneMatch(l -> l.msg.startsWith("SCANMY_DELETE")));
        assertNotNull(vehicle("v1"));

        // Once the consultation is closed, the next check deletes v1.
        ScanMyCarManager.getInstance().closeConsultation();
        DataWorkerManager.getInstance().checkUpdateVehicle();
        Apps.await(Event.SUCCESS_DELETE_VEHICLE, "v1");
        assertNull(vehicle("v1"));
    }

    @Test
    public void downloadFileCompletesOrFails() throws Exception {
        // A single file is fetched and written under the files base with the server's content.
        DataWorkerManager.getInstance().downloadFile("f1", URL + "vehicles/M1/E1/icon.png", "files/icon.png");
        Apps.await(Event.DOWNLOAD_COMPLETE, "f1");
        assertEquals("icon", new String(Files.readAllBytes(new File(Apps.filesBase(), "files/icon.png").toPath())));

        // A missing file sends DOWNLOAD_FAILED once.
        DataWorkerManager.getInstance().downloadFile("f2", URL + "missing.png", "files/missing.png");
        Apps.await(Event.DOWNLOAD_FAILED, "f2");
        Apps.idle(300);
        // After the idle, exactly one DOWNLOAD_FAILED has been received and no file was created.
        long failed = Apps.events().stream().filter(r -> r.event == Event.DOWNLOAD_FAILED).count();
        assertEquals(1, failed);
        assertTrue(!new File(Apps.filesBase(), "files/missing.png").exists());
    }
}
