// Stand-in for androidx.camera.core.ImageAnalysisConfig (CameraX 1.0.0-alpha, not on Maven
// Central): the analysis settings, kept as given.
package androidx.camera.core;

import android.os.Handler;

public final class ImageAnalysisConfig {

    final Handler callbackHandler;
    final ImageAnalysis.ImageReaderMode imageReaderMode;

    private ImageAnalysisConfig(Builder builder) {
        this.callbackHandler = builder.callbackHandler;
        this.imageReaderMode = builder.imageReaderMode;
    }

    public static final class Builder {
        private Handler callbackHandler;
        private ImageAnalysis.ImageReaderMode imageReaderMode = ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE;

        public Builder setCallbackHandler(Handler handler) {
            this.callbackHandler = handler;
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            this.imageReaderMode = mode;
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig(this);
        }
    }
}
