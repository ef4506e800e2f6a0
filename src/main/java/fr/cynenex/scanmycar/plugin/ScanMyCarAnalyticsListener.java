package fr.cynenex.scanmycar.plugin;

import java.util.Map;

/**
 * Receives the analytics data layers that ScanMyCar sends.
 */
public interface ScanMyCarAnalyticsListener {

    void handleAnalyticsEvent(Map<Object, Object> dataLayer);
}
