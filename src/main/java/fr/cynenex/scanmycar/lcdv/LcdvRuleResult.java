package fr.cynenex.scanmycar.lcdv;

/**
 * Outcome of one rule: whether it passed, and the LCDV value it read.
 */
public class LcdvRuleResult {

    public boolean result = false;
    public String value;
}
