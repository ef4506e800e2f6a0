// Stand-in for androidx.camera.camera2.Camera2AppConfig (CameraX 1.0.0-alpha, not on Maven
// Central): the configuration that sets CameraX to the Camera2 implementation.
package androidx.camera.camera2;

import android.content.Context;

import androidx.camera.core.AppConfig;

public final class Camera2AppConfig {

    private Camera2AppConfig() {
    }

    public static AppConfig create(Context context) {
        return new AppConfig();
    }
}
