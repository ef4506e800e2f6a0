package fr.cynenex.scanmycar.lcdv;

import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

/**
 * Tests one kind of rule (the TypeRuleResolver it names) against an LCDV. Each resolver reads its
 * value from the LCDV, or from the values already resolved, then hands it to the shared test.
 */
public abstract class AbstractRuleResolver {

    /**
     * registerMap holds the values resolved so far, keyed by family type. A resolver that finds
     * nothing to read returns a fresh result, which does not pass.
     */
    public abstract LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap);

    public abstract TypeRuleResolver getTypeResolve();

    /**
     * The rule passes when the value read equals rule.value; the result keeps the value read.
     * isAttribute tells that the value came from an LCDV attribute code rather than the base, and
     * attribute, when not null, is the registerMap key it was read from.
     */
    protected LcdvRuleResult test(LcdvInfo lcdvInfo, String value, Rule rule, boolean isAttribute, String attribute, TypeRuleResolver typeRuleResolver) {
        LcdvRuleResult result = new LcdvRuleResult();
        result.value = value;
        result.result = value.equals(rule.value);
        return result;
    }

    /**
     * Tests the characters [from, to) of the LCDV base. A shorter base leaves a fresh result,
     * which does not pass.
     */
    protected LcdvRuleResult testBase(LcdvInfo lcdvInfo, Rule rule, int from, int to) {
        String base = lcdvInfo.getLcdvBase();
        if (base.length() < to) {
            return new LcdvRuleResult();
        }
        return test(lcdvInfo, base.substring(from, to), rule, false, null, getTypeResolve());
    }
}
