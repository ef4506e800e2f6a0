package fr.cynenex.scanmycar.plugin;

import android.os.Bundle;

/**
 * Receives the log events of the LCDV resolution.
 */
public interface ScanMyCarLogEventListener {

    void handleLogEvent(String key, Bundle parameters);
}
