package fr.cynenex.scan;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;
import java.util.Vector;

/**
 * An object detector run on camera frames.
 */
public interface Classifier {

    /**
     * Detects the objects of a bitmap of the detector's input size.
     */
    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * Milliseconds taken by the last recognizeImage, input preparation included.
     */
    long getTotalLatency();

    Vector<String> getLabels();

    void close();

    /**
     * One detected object: its label, its score from 0 to 1 and its box in the input's pixels.
     */
    class Recognition {
        private final String title;
        private final float confidence;
        private final RectF location;

        public Recognition(String title, float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
