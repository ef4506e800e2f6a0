// Stand-in for androidx.camera.core.CameraX (CameraX 1.0.0-alpha, not on Maven Central). There is
// no camera device here: binding only records the use cases, and frames reach an ImageAnalysis
// only when they are handed to it (ImageAnalysis.deliver).
package androidx.camera.core;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class CameraX {

    public enum LensFacing {
        BACK
    }

    private static AppConfig appConfig;
    private static final Set<UseCase> boundUseCases = new HashSet<>();

    private CameraX() {
    }

    public static void init(Context context, AppConfig config) {
        appConfig = config;
    }

    public static synchronized void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        if (appConfig == null) {
            throw new IllegalStateException("CameraX not initialized");
        }
        boundUseCases.addAll(Arrays.asList(useCases));
    }

    public static synchronized boolean isBound(UseCase useCase) {
        return boundUseCases.contains(useCase);
    }

    public static synchronized void unbindAll() {
        boundUseCases.clear();
    }
}
