/*
 * A content provider kept for its onCreate hook, which Android runs at app start before
 * Application.onCreate, so CameraX gets the Camera2 configuration early. Its query and change
 * methods do nothing and return null or 0.
 */
package fr.cynenex.scanmycar.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.camera.camera2.Camera2AppConfig;
import androidx.camera.core.CameraX;

import java.util.Objects;

/**
 * Change camera mode to camera2
 */
public final class Camera2Initializer extends ContentProvider {
    private static final String TAG = "Camera2Initializer";

    @Override
    public boolean onCreate() {
        Log.d(TAG, "CameraX initializing with Camera2 ...");
        // Camera2 APIs exist only from Lollipop on; on older devices CameraX is left
        // uninitialized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // requireNonNull makes a missing context fail here rather than inside the CameraX
            // config setup.
            CameraX.init(getContext(), Camera2AppConfig.create(Objects.requireNonNull(getContext())));
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
