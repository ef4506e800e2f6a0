/*
 * Waits for the start-up load, then exercises two rules of the download work through
 * DataWorkerManager. A response larger than the free space fails with both a download error and a
 * space error and leaves no file behind. A repository fetch that fails keeps the cached manifest
 * byte for byte, and the repository is still reported ready.
 */
package fr.cynenex.scanmycar.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import fr.cynenex.scanmycar.data.DataController;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;
import fr.cynenex.testing.ContentServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** DownloadWorker's rules: the space check, and an optional fetch that keeps the cached file. */
@RunWith(AppRunner.class)
public class DownloadRulesTest {

    @Before
    public void rulesAndManifestLoaded() {
        Apps.await(Event.SUCCESS_LOAD_LCDV_RULES);
        Apps.await(Event.REPOSITORY_READY);
    }

    @Test
    public void bodyLargerThanFreeSpaceFailsWithSpaceError() throws Exception {
        // The content server answers this path with a body too large for the free space.
        ContentServer.tooLargePath = "/big.zip";
        DataWorkerManager.getInstance().downloadFile("f1", "http://127.0.0.1:8787/big.zip", "files/big.zip");
        Apps.await(Event.DOWNLOAD_FAILED, "f1");
        Apps.await(Event.INSUFFICIENT_SPACE_ERROR, "f1");
        // No file, partial or complete, is left at the destination.
        assertFalse(new File(Apps.filesBase(), "files/big.zip").exists());
    }

    @Test
    public void failedOptionalFetchKeepsCachedManifest() throws Exception {
        File cached = new File(Apps.filesBase(), "manifest/manifest.json");
        byte[] before = Files.readAllBytes(cached.toPath());
        // Deleting the file from the server root makes the fetch fail.
        new File(ContentServer.root(), "manifest.json").delete();
        DataWorkerManager.getInstance().loadRepository("r1", "http://127.0.0.1:8787/manifest.json", "manifest/manifest.json");
        // REPOSITORY_READY still arrives, loaded from the cached file whose bytes are checked
        // next.
        Apps.await(Event.REPOSITORY_READY);
        assertArrayEquals(before, Files.readAllBytes(cached.toPath()));
        assertNotNull(DataController.getInstance().getVehicle("M1"));
    }
}
