package fr.cynenex.scanmycar.lcdv.resolvers;

import fr.cynenex.scanmycar.lcdv.AbstractRuleResolver;
import fr.cynenex.scanmycar.lcdv.LcdvRuleResult;
import fr.cynenex.scanmycar.lcdv.TypeRuleResolver;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

public class ModelResolver extends AbstractRuleResolver {

    private TypeRuleResolver typeRuleResolver = TypeRuleResolver.modele;

    private boolean isAttribute = false;
    private String attribute = "modele";

    @Override
    public LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap) {
        LcdvRuleResult result = new LcdvRuleResult();

        // Tests the value already resolved for the family "modele", so that family must come
        // earlier in the rules. While it is unresolved, the fresh result is returned.
        String value = registerMap.get(attribute);
        if (value != null) {
            result = test(lcdvInfo, value, rule, isAttribute, attribute, typeRuleResolver);
        }

        return result;
    }

    @Override
    public TypeRuleResolver getTypeResolve() {
        return typeRuleResolver;
    }
}
