/*
 * Builds the scan's object detector from the files of the currently selected vehicle. create finds
 * that vehicle's scan folder, checks that the model and labels files exist, and wraps a TensorFlow
 * Lite interpreter and the label lines in a Detector. Each recognizeImage call copies a bitmap's
 * pixels into one reused input buffer, runs the model into four fresh output arrays, and turns
 * each reported detection into a Recognition. The Detector owns its interpreter until close is
 * called.
 */
package fr.cynenex.scan;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;

import fr.cynenex.scanmycar.core.ScanMyCarManager;
import fr.cynenex.scanmycar.model.UserVehicle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.tensorflow.lite.Interpreter;

/**
 * Makes the scan's object detector from the selected vehicle's data: the TensorFlow Lite SSD model
 * "detect.tflite" and its labels "labelmap.txt", in the "scan" folder of the vehicle's
 * documentation ("<data>/<location>/documentation/scan", kept there by the cleaners).
 */
public class ScanDetection {

    private static final String SCAN_DIRECTORY = "documentation/scan";
    private static final String MODEL_FILE = "detect.tflite";
    private static final String LABELS_FILE = "labelmap.txt";

    /**
     * The one shared instance, made by the first getInstance call.
     */
    private static ScanDetection instance;

    public static ScanDetection getInstance() {
        if (instance == null) {
            instance = new ScanDetection();
        }
        return instance;
    }

    /**
     * Throws IllegalStateException when no vehicle is selected, FileNotFoundException when the
     * model or its labels are absent, and UnsatisfiedLinkError when TensorFlow Lite's native
     * library cannot be loaded.
     */
    public Classifier create(int inputSize, boolean isQuantized) throws IOException {
        UserVehicle vehicle = ScanMyCarManager.getInstance().getVehicleSelected();
        if (vehicle == null) {
            throw new IllegalStateException("No vehicle selected: the scan model is read from the selected vehicle's data");
        }
        // The app's files folder is <data>/files, so its parent is <data>, which gives
        // <data>/<location>/documentation/scan.
        File scanDirectory = new File(new File(ScanMyCarManager.getInstance().getContext().getFilesDir().getParentFile(), vehicle.location), SCAN_DIRECTORY);
        File model = new File(scanDirectory, MODEL_FILE);
        File labels = new File(scanDirectory, LABELS_FILE);
        // Both files are checked first, so a missing file raises FileNotFoundException before an
        // interpreter is made.
        for (File file : new File[]{model, labels}) {
            if (!file.isFile()) {
                throw new FileNotFoundException("Scan file not found: " + file);
            }
        }
        // Each line of the labels file, read as UTF-8, is one label; this Vector is what getLabels
        // returns.
        return new Detector(new Interpreter(model), new Vector<>(FileUtils.readLines(labels, StandardCharsets.UTF_8)), inputSize, isQuantized);
    }

    /**
     * Runs an SSD model: one RGB input of inputSize x inputSize (bytes when quantized, floats
     * otherwise), outputs 0 boxes [top, left, bottom, right] from 0 to 1, 1 classes, 2 scores,
     * 3 number of detections.
     */
    private static class Detector implements Classifier {
        private static final float IMAGE_MEAN = 128.0f;
        private static final float IMAGE_STD = 128.0f;
        // The first label is the model's background class, so class 0 is the second label.
        private static final int LABEL_OFFSET = 1;

        private final Interpreter interpreter;
        private final Vector<String> labels;
        private final int inputSize;
        private final boolean isQuantized;
        private final int numDetections;
        private final int[] pixels;
        private final ByteBuffer imgData;
        private long totalLatency;

        Detector(Interpreter interpreter, Vector<String> labels, int inputSize, boolean isQuantized) {
            this.interpreter = interpreter;
            this.labels = labels;
            this.inputSize = inputSize;
            this.isQuantized = isQuantized;
            // Output 0 has the shape [1, N, 4], and N sizes every output array; for example, N =
            // 10 gives ten boxes, classes and scores.
            this.numDetections = interpreter.getOutputTensor(0).shape()[1];
            this.pixels = new int[inputSize * inputSize];
            // Holds inputSize² pixels with 3 channels each, at 1 byte or 4 bytes per channel: at
            // 300 that is 270000 or 1080000 bytes. Native byte order makes putFloat write floats
            // in the layout the interpreter reads.
            this.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (isQuantized ? 1 : 4));
            this.imgData.order(ByteOrder.nativeOrder());
        }

        @Override
        public List<Recognition> recognizeImage(Bitmap bitmap) {
            long start = SystemClock.uptimeMillis();
            // Reads the top-left inputSize square, one row per inputSize ints, so the bitmap must
            // be at least that large.
            bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
            // Rewinding makes every call overwrite the buffer from the start instead of running
            // past its end.
            imgData.rewind();
            for (int pixel : pixels) {
                // Shifts of 16, 8 and 0 take R, G and B from the ARGB int and drop alpha:
                // 0xFF102030 gives 0x10, 0x20, 0x30.
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int channel = (pixel >> shift) & 0xFF;
                    if (isQuantized) {
                        imgData.put((byte) channel);
                    } else {
                        // (c − 128) / 128 maps 0 to −1 and 255 to 0.9921875.
                        imgData.putFloat((channel - IMAGE_MEAN) / IMAGE_STD);
                    }
                }
            }

            float[][][] boxes = new float[1][numDetections][4];
            float[][] classes = new float[1][numDetections];
            float[][] scores = new float[1][numDetections];
            float[] count = new float[1];
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, boxes);
            outputs.put(1, classes);
            outputs.put(2, scores);
            outputs.put(3, count);
            interpreter.runForMultipleInputsOutputs(new Object[]{imgData}, outputs);

            List<Recognition> recognitions = new ArrayList<>();
            // The model reports the count as a float, and it is capped at N: a count of 25.0 with
            // N = 10 reads only 10 rows.
            for (int i = 0; i < Math.min(numDetections, (int) count[0]); i++) {
                float[] box = boxes[0][i];
                // The box is stored as [top, left, bottom, right], while RectF takes left, top,
                // right, bottom: [0.1, 0.2, 0.5, 0.6] at 300 gives (60, 30, 180, 150).
                RectF location = new RectF(box[1] * inputSize, box[0] * inputSize, box[3] * inputSize, box[2] * inputSize);
                // A class of 0.0 maps to labels.get(1), which skips the background label.
                recognitions.add(new Recognition(labels.get((int) classes[0][i] + LABEL_OFFSET), scores[0][i], location));
            }
            // The latency covers the pixel conversion as well as the inference.
            totalLatency = SystemClock.uptimeMillis() - start;
            return recognitions;
        }

        @Override
        public long getTotalLatency() {
            return totalLatency;
        }

        @Override
        public Vector<String> getLabels() {
            return labels;
        }

        @Override
        public void close() {
            // Releases the interpreter. getLabels still answers after this call.
            interpreter.close();
        }
    }
}
