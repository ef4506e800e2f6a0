package fr.cynenex.scanmycar.lcdv.resolvers;

import fr.cynenex.scanmycar.lcdv.AbstractRuleResolver;
import fr.cynenex.scanmycar.lcdv.LcdvRuleResult;
import fr.cynenex.scanmycar.lcdv.TypeRuleResolver;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

public class MarqueResolver extends AbstractRuleResolver {

    private TypeRuleResolver typeRuleResolver = TypeRuleResolver.B0B_marque;

    private boolean isAttribute = false;
    private String attribute = null;

    @Override
    public LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap) {
        LcdvRuleResult result = new LcdvRuleResult();

        // Tests B0B, base[1,2). A shorter base leaves the fresh result.
        String base = lcdvInfo.getLcdvBase();
        if (base.length() >= 2) {
            String value = base.substring(1, 2);
            result = test(lcdvInfo, value, rule, isAttribute, attribute, typeRuleResolver);
        }

        return result;
    }

    @Override
    public TypeRuleResolver getTypeResolve() {
        return typeRuleResolver;
    }
}
