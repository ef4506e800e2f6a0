package fr.cynenex.scanmycar.plugin;

import fr.cynenex.scanmycar.core.DataEvent;

/**
 * Receives every event that ScanMyCar sends.
 */
public interface ScanMyCarListener {

    void handleEvent(Event event, DataEvent dataEvent);
}
