// Stand-in for androidx.camera.core.Preview (CameraX 1.0.0-alpha, not on Maven Central). With no
// camera device there is no output to show and no torch to light: the torch state is only kept.
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public class Preview extends UseCase {

    private OnPreviewOutputUpdateListener listener;
    private boolean torch;

    public Preview(PreviewConfig config) {
        this.targetRotation = config.targetRotation;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    public void enableTorch(boolean torch) {
        this.torch = torch;
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public interface PreviewOutput {
        SurfaceTexture getSurfaceTexture();
    }
}
