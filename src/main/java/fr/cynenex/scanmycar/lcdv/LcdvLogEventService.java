package fr.cynenex.scanmycar.lcdv;

import android.os.Bundle;

import fr.cynenex.scanmycar.core.ScanMyCarManager;

import java.util.Map;

/**
 * Sends the log events of the LCDV resolution to the app's ScanMyCarLogEventListener, through
 * ScanMyCarManager.
 */
public class LcdvLogEventService {

    private static LcdvLogEventService instance;

    public static LcdvLogEventService getInstance() {
        if (instance == null) {
            instance = new LcdvLogEventService();
        }
        return instance;
    }

    /**
     * The Bundle holds each resolved value under its family type, then the event type's "code",
     * "type" and "label", and the texts "groupRulesValue", "attributes" and "lcdvData".
     */
    public void pushEvent(LcdvLogEventKey key, LcdvLogEventType type, Map<String, String> lcdvResolverResult,
                          String logEventGroupRulesValue, String logEventAttributes, String lcdvData) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : lcdvResolverResult.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putString("code", type.getCode());
        bundle.putString("type", type.getType());
        bundle.putString("label", type.getLabel());
        bundle.putString("groupRulesValue", logEventGroupRulesValue);
        bundle.putString("attributes", logEventAttributes);
        bundle.putString("lcdvData", lcdvData);

        ScanMyCarManager.getInstance().handleLogEvent(key.getValue(), bundle);
    }
}
