/*
 * Robolectric tests of the scan object detector as the web page and the camera use it. The first
 * test drives Cordova's JavaScript bridge by reflection and reads the error callback from the
 * JavaScript evaluated on the WebView. It relies on the ScanMyCarManager singleton holding the
 * selected vehicle, whose location gives the model folder. The second test checks box scaling in
 * toJsonObject on its own. The third feeds a fake frame to a stub classifier after the activity is
 * recreated.
 */
package fr.cynenex.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.media.Image;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import fr.cynenex.scanmy.sdl.MainActivity;
import fr.cynenex.scanmycar.R;
import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;

import androidx.camera.core.ImageAnalysis;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppRunner.class)
public class ScanObjectDetectorPluginTest {

    /**
     * The page starts a scan through its bridge; the detector cannot be made, first for want of a
     * model, then because TensorFlow Lite's native library is Android's.
     */
    @Test
    public void startAnswersAnErrorAndShowsNothingWhenNoDetectorCanBeMade() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.scan_my_car_web_view)).getChildAt(0);
        // Cordova registers its bridge under this name. exec takes the service, action, callback
        // id and JSON arguments, as the page's cordova.exec sends them.
        Object bridge = shadowOf(page).getJavascriptInterface("_cordovaNative");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);

        // With a READY selected vehicle, the plugin looks for its model under the vehicle's
        // location plus documentation/scan, which is the path the expected message names.
        UserVehicle vehicle = new UserVehicle();
        vehicle.uuid = "v1";
        vehicle.state = "READY";
        vehicle.location = "vehicles/i1/DAG";
        ScanMyCarManager.getInstance().saveUserVehicle(vehicle);
        ScanMyCarManager.getInstance().selectVehicle("v1");
        File scan = new File(Apps.filesBase(), "vehicles/i1/DAG/documentation/scan");

        exec.invoke(bridge, "ScanObjectDetector", "start", "Scan1", "[360,640]");
        // The arguments of callbackFromNative are: the callback id, false for a failure, the
        // status, the message array, and false to drop the callback.
        assertError(activity, page, "\"Scan1\", false, 4, [\"Scan detector unavailable: Scan file not found: " + scan + "/detect.tflite\"], false);");

        // With a model file and a label file present, the first check passes and start gets as far
        // as loading TensorFlow Lite's native methods, which fails here.
        scan.mkdirs();
        Files.write(new File(scan, "detect.tflite").toPath(), new byte[16]);
        Files.write(new File(scan, "labelmap.txt").toPath(), "???\ncar\n".getBytes(StandardCharsets.UTF_8));
        exec.invoke(bridge, "ScanObjectDetector", "start", "Scan2", "[360,640]");
        assertError(activity, page, "\"Scan2\", false, 4, [\"Scan detector unavailable: Failed to load native TensorFlow Lite methods.");
    }

    private static void assertError(MainActivity activity, WebView page, String expected) {
        // Runs the main looper's pending work, so the callback's evaluateJavascript and any
        // fragment change are done before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The message's JSON escapes slashes as \/, so they are put back before the file path is
        // compared.
        String js = shadowOf(page).getLastEvaluatedJavascript().replace("\\/", "/");
        assertTrue(js, js.startsWith("cordova.callbackFromNative(" + expected));
        // A failed start must leave no fragment and an empty camera container.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.scan_my_car_camera_view)).getChildCount());
    }

    /** Boxes go from the model's 300x300 space to the web view's size, whatever the rotation. */
    @Test
    public void toJsonObjectScalesTheBoxToTheWebView() throws Exception {
        CameraXFragment fragment = new CameraXFragment();
        fragment.setWidthWebView(360);
        fragment.setHeightWebView(640);
        Classifier.Recognition car = new Classifier.Recognition("car", 0.9f, new RectF(150, 60, 225, 150));
        // With a 360x640 web view and a 300x300 model space, x scales by 1.2 and y by 640/300. So
        // x goes from 150 to 180, width from 75 to 90, y from 60 to 128 and height from 90 to 192,
        // for both rotations of the 640x480 image.
        for (int rotation : new int[] {0, 90}) {
            // toJsonObject is internal: this is its JVM name.
            JSONObject json = fragment.toJsonObject$scanmycar_app(car, 640, 480, rotation);
            JSONObject box = json.getJSONObject("boundingBox");
            assertEquals(180, box.getDouble("x"), 0.01);
            assertEquals(128, box.getDouble("y"), 0.01);
            assertEquals(90, box.getDouble("width"), 0.01);
            assertEquals(192, box.getDouble("height"), 0.01);
            assertEquals("car", json.getString("categoryName"));
            assertEquals(0.9, json.getDouble("categoryScore"), 0.001);
        }
    }

    /** The retained fragment keeps its thread and detector when its view is made again (rotation). */
    @Test
    public void framesStillFindObjectsAfterTheViewIsMadeAgain() throws Exception {
        shadowOf(Apps.app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // onFoundObjects is called from the fragment's analysis thread while the test polls, hence
        // a thread-safe list.
        List<JSONObject> found = new CopyOnWriteArrayList<>();
        // An array lets the anonymous classifier record a call to close, which must not happen
        // when the view is made again.
        boolean[] closed = {false};
        CameraXFragment fragment = new CameraXFragment();
        // The stub finds one car in any frame, so one delivered frame should give exactly one
        // result.
        fragment.setDetector$scanmycar_app(new Classifier() {
            public List<Recognition> recognizeImage(Bitmap bitmap) {
                return Collections.singletonList(new Recognition("car", 0.9f, new RectF(0, 0, 150, 150)));
            }
            public long getTotalLatency() {
                return 5;
            }
            public Vector<String> getLabels() {
                return new Vector<>();
            }
            public void close() {
                closed[0] = true;
            }
        });
        fragment.setScanObjectDetector(new ScanObjectDetectorPlugin() {
            @Override
            public void onFoundObjects(JSONObject objects) {
                found.add(objects);
            }
        });
        controller.get().getSupportFragmentManager().beginTransaction().add(R.id.scan_my_car_camera_view, fragment).commitNow();
        // commitNow added the fragment at once. recreate then destroys and rebuilds the activity
        // and its views, and the retained fragment instance is kept.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The private analyzer is reached by reflection so a frame can be delivered without a
        // camera.
        Field analysis = CameraXFragment.class.getDeclaredField("recognizeImageAnalyzer");
        analysis.setAccessible(true);
        ((ImageAnalysis) analysis.get(fragment)).deliver(() -> new Frame(), 0);
        // Analysis runs on another thread, so the test waits up to 200 x 10 ms = 2 s for a result.
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).getJSONArray("detectedObjects").length());
        assertTrue(!closed[0]);
    }

    /** A 4x4 YUV frame, as the camera hands it over. */
    private static final class Frame extends Image {
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }
        public int getWidth() {
            return 4;
        }
        public int getHeight() {
            return 4;
        }
        public long getTimestamp() {
            return 0;
        }
        public int getTransform() {
            return 0;
        }
        public int getScalingMode() {
            return 0;
        }
        /**
         * YUV 4:2:0 at 4x4 is a 16-byte luma plane plus two 4-byte chroma planes for the 2x2
         * half-resolution samples, all zero.
         */
        public Plane[] getPlanes() {
            return new Plane[] {plane(16), plane(4), plane(4)};
        }
        public void close() {
        }
        private static Plane plane(int size) {
            ByteBuffer buffer = ByteBuffer.allocate(size);
            return new Plane() {
                public int getRowStride() {
                    return 4;
                }
                public int getPixelStride() {
                    return 1;
                }
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }
}
