// Stand-in for androidx.camera.core.UseCase (CameraX 1.0.0-alpha, not on Maven Central): what
// CameraX binds, here keeping the target rotation it is given.
package androidx.camera.core;

public abstract class UseCase {

    protected int targetRotation;

    public void setTargetRotation(int rotation) {
        this.targetRotation = rotation;
    }
}
