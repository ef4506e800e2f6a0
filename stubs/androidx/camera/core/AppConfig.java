// Stand-in for androidx.camera.core.AppConfig (CameraX 1.0.0-alpha, not on Maven Central): what
// CameraX.init takes. With no camera behind it, it carries nothing.
package androidx.camera.core;

public final class AppConfig {
}
