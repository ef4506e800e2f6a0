/*
 * Tests a rule of type B0K_B0L_anneemodele against the two characters base[11,13) of the LCDV. The
 * shared test passes when they equal rule.value, and a base shorter than 13 characters does not
 * pass.
 */
package fr.cynenex.scanmycar.lcdv.resolvers;

import fr.cynenex.scanmycar.lcdv.AbstractRuleResolver;
import fr.cynenex.scanmycar.lcdv.LcdvRuleResult;
import fr.cynenex.scanmycar.lcdv.TypeRuleResolver;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

public class DateModelResolver extends AbstractRuleResolver {

    /**
     * testBase hands this type on to the shared test.
     */
    private TypeRuleResolver typeRuleResolver = TypeRuleResolver.B0K_B0L_anneemodele;

    @Override
    public LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap) {
        // Tests B0K and B0L, the model year, base[11,13).
        return testBase(lcdvInfo, rule, 11, 13);
    }

    @Override
    public TypeRuleResolver getTypeResolve() {
        return typeRuleResolver;
    }
}
