package fr.cynenex.scanmycar.lcdv;

import java.util.Map;

/**
 * What LcdvRulesResolverService resolved, keyed by family type, with its log texts.
 */
public class LcdvResult {

    public Map<String, String> lcdvResolverResult;
    public String logEventAttributes;
    public String logEventGroupRulesValue;
}
