/*
 * Tests a rule of type B0A_B0B_B0C_famille against the first four characters of the LCDV base. The
 * shared test passes when they equal rule.value, and a base shorter than 4 characters does not
 * pass.
 */
package fr.cynenex.scanmycar.lcdv.resolvers;

import fr.cynenex.scanmycar.lcdv.AbstractRuleResolver;
import fr.cynenex.scanmycar.lcdv.LcdvRuleResult;
import fr.cynenex.scanmycar.lcdv.TypeRuleResolver;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

public class FamilyResolver extends AbstractRuleResolver {

    /**
     * testBase hands this type on to the shared test.
     */
    private TypeRuleResolver typeRuleResolver = TypeRuleResolver.B0A_B0B_B0C_famille;

    @Override
    public LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap) {
        // Tests B0A, B0B and B0C, base[0,4).
        return testBase(lcdvInfo, rule, 0, 4);
    }

    @Override
    public TypeRuleResolver getTypeResolve() {
        return typeRuleResolver;
    }
}
