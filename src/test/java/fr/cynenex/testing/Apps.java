/*
 * Resets the app's process-wide state before each test and records what the app reports.
 * beforeStart nulls the singleton fields of a fixed list of classes and clears the record. It can
 * also write a fresh fixture folder and serve it, then hooks a listener onto the new
 * ScanMyCarManager that appends each event it sends. Tests read that record with events, or wait
 * on it with await, which idles the Robolectric main looper between scans so that work the app has
 * queued keeps running. AppRunner calls beforeStart before the app is created and afterTest once
 * the test ends.
 */
package fr.cynenex.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import fr.cynenex.scanmy.sdl.AppContext;
import fr.cynenex.scanmy.sdl.taggage.GoogleAnalyticsManager;
import fr.cynenex.scanmy.sdl.taggage.TagController;
import fr.cynenex.scanmycar.core.DataEvent;
import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.couchbase.CouchbaseController;
import fr.cynenex.scanmycar.data.DataController;
import fr.cynenex.scanmycar.lcdv.LcdvLogEventService;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.ScanMyCar;
import fr.cynenex.scanmycar.workers.DataWorkerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests see of the running app: the events it sent, and the main looper to idle.
 */
public final class Apps {

    /** An event that ScanMyCarManager sent. */
    public static final class Received {
        public final Event event;
        public final DataEvent data;
        /**
         * Set by await under the list's lock, so each received event is returned by await at most
         * once.
         */
        boolean consumed;

        Received(Event event, DataEvent data) {
            this.event = event;
            this.data = data;
        }
    }

    /**
     * Kept in arrival order; every access locks this list, since the listener adds to it while
     * tests read it.
     */
    private static final List<Received> events = new ArrayList<>();

    /**
     * Only fields declared with the class's own type are reset, so each getInstance afterwards
     * builds a new instance.
     */
    private static final Class<?>[] SINGLETONS = {
            ScanMyCar.class, ScanMyCarManager.class, DataWorkerManager.class, DataController.class,
            CouchbaseController.class, LcdvLogEventService.class, TagController.class,
            GoogleAnalyticsManager.class, WorkManagerImpl.class, AppInitializer.class,
            com.google.tagmanager.TagManager.class, fr.cynenex.scan.ScanDetection.class};

    public static void beforeStart(boolean serveFixture) throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                // Final fields are left alone because Field.set cannot change a static final
                // field.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        synchronized (events) {
            events.clear();
        }
        if (serveFixture) {
            // A new temporary folder each test; ContentServer.start keeps a running server but
            // points it at this folder.
            File root = Files.createTempDirectory("content").toFile();
            Fixture.write(root);
            ContentServer.start(root);
        }
        // Must come after the reset above: before it, getInstance would return the old manager,
        // and the listener would sit on an instance the app no longer uses.
        ScanMyCarManager.getInstance().setInternalListener((event, data) -> {
            synchronized (events) {
                events.add(new Received(event, data));
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static void afterTest() {
        // Threads are picked by the suffix of their class name, so a class in any package whose
        // name ends this way is stopped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("CheckUpdateVehicleThread")) {
                try {
                    thread.stop();
                } catch (UnsupportedOperationException e) {
                    // Java 20+: the thread sleeps out its two hours instead.
                }
            }
        }
    }

    public static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    public static File filesBase() {
        // The parent of the files folder, so tests can reach the app's other private folders
        // beside it.
        return app().getFilesDir().getParentFile();
    }

    public static List<Received> events() {
        synchronized (events) {
            // A copy, so the caller can iterate while the listener keeps adding.
            return new ArrayList<>(events);
        }
    }

    public static DataEvent await(Event event) {
        // With no uuid, the oldest unreturned event of that kind matches whatever its payload.
        return await(event, null);
    }

    /** The oldest event not yet returned, for that uuid when one is given; fails after 20 s. */
    public static DataEvent await(Event event, String uuid) {
        // Scans oldest first. For example, with two unreturned events of one kind for uuids x then
        // y, await(event, "y") returns the second, and a later await(event) returns the first.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (Received received : events) {
                    if (!received.consumed && received.event == event && (uuid == null || uuid.equals(uuidOf(received.data)))) {
                        received.consumed = true;
                        return received.data;
                    }
                }
            }
            idle(10);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("no " + event + " received; got " + names());
        return null;
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so the looper is idled at least once even when ms is 0.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private static String uuidOf(DataEvent data) {
        Object payload = data == null ? null : data.getPayload();
        // A JSON payload without uuid gives an empty string. Any other payload is turned into
        // text, so a null payload gives "null".
        return payload instanceof JSONObject ? ((JSONObject) payload).optString("uuid") : String.valueOf(payload);
    }

    private static List<Event> names() {
        List<Event> names = new ArrayList<>();
        for (Received received : events()) {
            names.add(received.event);
        }
        return names;
    }
}
