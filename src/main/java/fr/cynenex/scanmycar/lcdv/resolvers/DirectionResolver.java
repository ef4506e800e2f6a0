/*
 * Resolves the direction rule. It finds the first vehicle attribute shaped as DCX, two characters,
 * then CD, and hands those two middle characters to the base class test.
 */
package fr.cynenex.scanmycar.lcdv.resolvers;

import fr.cynenex.scanmycar.lcdv.AbstractRuleResolver;
import fr.cynenex.scanmycar.lcdv.LcdvRuleResult;
import fr.cynenex.scanmycar.lcdv.TypeRuleResolver;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

public class DirectionResolver extends AbstractRuleResolver {

    private TypeRuleResolver typeRuleResolver = TypeRuleResolver.DCX_direction;

    private boolean isAttribute = true;
    private String attribute = null;

    @Override
    public LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap) {
        LcdvRuleResult result = new LcdvRuleResult();

        for (String s: lcdvInfo.getAttributs()) {
            // Taking substring(5,7) requires each attribute scanned to be at least seven
            // characters long; a shorter one throws before the check.
            String leftStart = s.substring(0,3);
            String rightEnd = s.substring(5,7);
            if("DCX".equals(leftStart) && "CD".equals(rightEnd)){
                // For "DCX01CD" the tested value is "01"; if no attribute matches, the empty
                // default result is returned.
                String value =  s.substring(3,5);
                result = test(lcdvInfo, value, rule, isAttribute, attribute, typeRuleResolver);
                break;
            }
        }

        return result;
    }

    @Override
    public TypeRuleResolver getTypeResolve() {
        return typeRuleResolver;
    }
}
