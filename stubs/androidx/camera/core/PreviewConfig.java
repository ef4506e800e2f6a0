// Stand-in for androidx.camera.core.PreviewConfig (CameraX 1.0.0-alpha, not on Maven Central):
// the preview's settings, kept as given.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {

    final CameraX.LensFacing lensFacing;
    final int targetRotation;
    final Rational targetAspectRatio;
    final Size targetResolution;

    private PreviewConfig(Builder builder) {
        this.lensFacing = builder.lensFacing;
        this.targetRotation = builder.targetRotation;
        this.targetAspectRatio = builder.targetAspectRatio;
        this.targetResolution = builder.targetResolution;
    }

    public static final class Builder {
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private int targetRotation;
        private Rational targetAspectRatio;
        private Size targetResolution;

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            this.targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}
