// Stand-in for androidx.camera.core.ImageProxy (CameraX 1.0.0-alpha, not on Maven Central): a
// camera frame as ImageAnalysis hands it to its analyzer.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy {

    Image getImage();
}
