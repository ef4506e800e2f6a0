package fr.cynenex.scanmycar.lcdv.resolvers;

import fr.cynenex.scanmycar.lcdv.AbstractRuleResolver;
import fr.cynenex.scanmycar.lcdv.LcdvRuleResult;
import fr.cynenex.scanmycar.lcdv.TypeRuleResolver;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

public class TransmissionResolver extends AbstractRuleResolver {

    private TypeRuleResolver typeRuleResolver = TypeRuleResolver.B0G_transmission;

    private boolean isAttribute = false;
    private String attribute = null;

    @Override
    public LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap) {
        LcdvRuleResult result = new LcdvRuleResult();

        // Tests B0G, base[8,9). A shorter base leaves the fresh result.
        String base = lcdvInfo.getLcdvBase();
        if (base.length() >= 9) {
            String value = base.substring(8, 9);
            result = test(lcdvInfo, value, rule, isAttribute, attribute, typeRuleResolver);
        }

        return result;
    }

    @Override
    public TypeRuleResolver getTypeResolve() {
        return typeRuleResolver;
    }
}
