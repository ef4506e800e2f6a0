package fr.cynenex.scanmycar.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Container of the scan's camera fragment, placed by the layout. Every construction registers
 * this view with the manager, replacing the previous one.
 */
public class ScanMyCarCameraView extends FrameLayout {

    public ScanMyCarCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ScanMyCarManager.getInstance().setScanMyCarCameraView(this);
    }
}
