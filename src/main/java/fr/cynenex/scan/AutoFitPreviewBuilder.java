package fr.cynenex.scan;

import android.graphics.Matrix;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;

/**
 * Builds the camera preview shown in a view finder.
 */
public final class AutoFitPreviewBuilder {

    private AutoFitPreviewBuilder() {
    }

    /**
     * Each new output of the preview goes to the view finder, turned back by the display's
     * rotation (Surface.ROTATION_0 to ROTATION_270 are 0 to 3 quarter turns).
     */
    public static Preview build(PreviewConfig config, TextureView viewFinder) {
        Preview preview = new Preview(config);
        preview.setOnPreviewOutputUpdateListener(output -> {
            // A TextureView takes a new SurfaceTexture only once attached again.
            ViewGroup parent = (ViewGroup) viewFinder.getParent();
            int index = parent.indexOfChild(viewFinder);
            parent.removeView(viewFinder);
            parent.addView(viewFinder, index);
            viewFinder.setSurfaceTexture(output.getSurfaceTexture());

            Matrix matrix = new Matrix();
            matrix.postRotate(-90f * viewFinder.getDisplay().getRotation(), viewFinder.getWidth() / 2f, viewFinder.getHeight() / 2f);
            viewFinder.setTransform(matrix);
        });
        return preview;
    }
}
