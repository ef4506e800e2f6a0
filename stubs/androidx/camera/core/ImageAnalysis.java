// Stand-in for androidx.camera.core.ImageAnalysis (CameraX 1.0.0-alpha, not on Maven Central).
// No camera produces frames here: a frame handed to deliver reaches the analyzer on the
// configured callback handler, as a camera's frames would, while this use case is bound.
package androidx.camera.core;

import android.os.Handler;

public class ImageAnalysis extends UseCase {

    public enum ImageReaderMode {
        ACQUIRE_LATEST_IMAGE
    }

    private final Handler callbackHandler;
    private Analyzer analyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
        this.callbackHandler = config.callbackHandler;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Hands one camera frame, taken at rotationDegrees from the target rotation, to the analyzer.
     */
    public void deliver(ImageProxy image, int rotationDegrees) {
        if (CameraX.isBound(this) && analyzer != null) {
            callbackHandler.post(() -> analyzer.analyze(image, rotationDegrees));
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }
}
