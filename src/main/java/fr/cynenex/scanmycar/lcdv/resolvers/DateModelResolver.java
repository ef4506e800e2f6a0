package fr.cynenex.scanmycar.lcdv.resolvers;

import fr.cynenex.scanmycar.lcdv.AbstractRuleResolver;
import fr.cynenex.scanmycar.lcdv.LcdvRuleResult;
import fr.cynenex.scanmycar.lcdv.TypeRuleResolver;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.Map;

public class DateModelResolver extends AbstractRuleResolver {

    private TypeRuleResolver typeRuleResolver = TypeRuleResolver.B0K_B0L_anneemodele;

    private boolean isAttribute = false;
    private String attribute = null;

    @Override
    public LcdvRuleResult test(LcdvInfo lcdvInfo, Rule rule, Map<String, String> registerMap) {
        LcdvRuleResult result = new LcdvRuleResult();

        // Tests B0K and B0L, base[11,13), the model year. A shorter base leaves the fresh result.
        String base = lcdvInfo.getLcdvBase();
        if (base.length() >= 13) {
            String value = base.substring(11, 13);
            result = test(lcdvInfo, value, rule, isAttribute, attribute, typeRuleResolver);
        }

        return result;
    }

    @Override
    public TypeRuleResolver getTypeResolve() {
        return typeRuleResolver;
    }
}
