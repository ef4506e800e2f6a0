/*
 * Resolves vehicle characteristics from lcdv data. For each family rule in order, it takes the
 * value of the first group whose rules all pass their resolvers, or else the family's default, and
 * stores it under the family type. Resolvers are found by rule attribute, and the growing result
 * map is handed to each of them. Default fallbacks push warning events and unresolved families
 * push error events to the log event service. The text for these events is built in two shared
 * builders. The result map and the builders are instance fields, so they carry over between
 * resolve calls on the same instance.
 */
package fr.cynenex.scanmycar.lcdv;

import fr.cynenex.scanmycar.lcdv.resolvers.DateModelResolver;
import fr.cynenex.scanmycar.lcdv.resolvers.DirectionResolver;
import fr.cynenex.scanmycar.lcdv.resolvers.FamilyResolver;
import fr.cynenex.scanmycar.lcdv.resolvers.MarqueResolver;
import fr.cynenex.scanmycar.lcdv.resolvers.ModelResolver;
import fr.cynenex.scanmycar.lcdv.resolvers.SilhouetteResolver;
import fr.cynenex.scanmycar.lcdv.resolvers.TransmissionResolver;
import fr.cynenex.scanmycar.model.VehicleLCDV;
import fr.cynenex.scanmycar.model.lcdv.LcdvInfo;
import fr.cynenex.scanmycar.model.lcdvrule.FamilyRule;
import fr.cynenex.scanmycar.model.lcdvrule.GroupRules;
import fr.cynenex.scanmycar.model.lcdvrule.LcdvRule;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LcdvRulesResolverService {

    /**
     * Keyed by TypeRuleResolver constant name, so a rule's attribut must match such a name exactly
     * to reach a resolver.
     */
    private Map<String, AbstractRuleResolver> resolversMap;
    /**
     * Insertion-ordered map from family type to resolved value; it is kept across resolve calls
     * and returned by reference in each result.
     */
    private Map<String, String> lcdvResolverResult;
    /**
     * Group rule text for log events; testResolvers appends to it, and a default fallback replaces
     * it with that family's entry alone.
     */
    private StringBuilder logEventGroupRulesValue = new StringBuilder();
    /**
     * Attribute text for log events; it is only ever appended to, so it grows across families and
     * across calls.
     */
    private StringBuilder logEventAttributes = new StringBuilder();

    public LcdvRulesResolverService(){
        resolversMap = new HashMap<>();
        lcdvResolverResult = new LinkedHashMap<>();

        MarqueResolver marqueResolver = new MarqueResolver();
        DateModelResolver dateModelResolver = new DateModelResolver();
        DirectionResolver directionResolver = new DirectionResolver();
        FamilyResolver familyResolver = new FamilyResolver();
        ModelResolver modelResolver = new ModelResolver();
        TransmissionResolver transmissionResolver = new TransmissionResolver();
        SilhouetteResolver silhouetteResolver = new SilhouetteResolver();

        resolversMap.put(marqueResolver.getTypeResolve().name(), marqueResolver);
        resolversMap.put(dateModelResolver.getTypeResolve().name(), dateModelResolver);
        resolversMap.put(directionResolver.getTypeResolve().name(), directionResolver);
        resolversMap.put(familyResolver.getTypeResolve().name(), familyResolver);
        resolversMap.put(modelResolver.getTypeResolve().name(), modelResolver);
        resolversMap.put(transmissionResolver.getTypeResolve().name(), transmissionResolver);
        resolversMap.put(silhouetteResolver.getTypeResolve().name(), silhouetteResolver);
    }

    public LcdvResult resolve(VehicleLCDV vehicleLCDV, LcdvRule lcdvRule) {

        // Création du lcdvInfo avec la base et les attributs contenu dans le vehicleLCDV
        LcdvInfo lcdvInfo = new LcdvInfo();
        lcdvInfo.setLcdvBase(vehicleLCDV.getBase());
        lcdvInfo.setAttributs(vehicleLCDV.getAttributes());

        String lcdvData = vehicleLCDV.getLcdvData();
        // Parcours de chaque rule
        for (FamilyRule familyRule : lcdvRule.familyRules) {
            String value = null;
            boolean resolved = false;
            LcdvRuleResult lcdvRuleResult = new LcdvRuleResult();
            // Pour chaque familyRules, parcourir tous les groupRules afin de trouver zeux qui correspond à sont calcul
            for (GroupRules groupRules : familyRule.groupRules) {
                // Each group reassigns lcdvRuleResult, so once the loop ends it holds the last
                // group tested, and the default branch logs its value; with no groups it stays the
                // fresh empty result.
                lcdvRuleResult = testResolvers(lcdvInfo, groupRules, lcdvResolverResult);
                if (lcdvRuleResult.result) {
                    // get value
                    value = groupRules.value;
                    resolved = true;
                    break;
                }
            }
            // s'il n'y a pas de valeur resolu, prendre la defautValue comme valeur resolu
            if (!resolved && familyRule.defaultValue!=null) {
                // get defaultValue
                value = familyRule.defaultValue;
                resolved = true;
                // push Event
                logEventAttributes.append(familyRule.type).append(":").append(lcdvRuleResult.value).append(";");
                // A fresh builder drops whatever earlier families appended, so the warning carries
                // only this family's fallback entry.
                logEventGroupRulesValue = new StringBuilder();
                logEventGroupRulesValue.append(familyRule.type).append(":").append(lcdvRuleResult.value).append(";");
                LcdvLogEventService.getInstance().pushEvent(LcdvLogEventKey.SCANMY_WARNING_SELECTION,
                        LcdvLogEventType.SCANMY_TYPE_WARNING_SELECTION,
                        lcdvResolverResult,
                        logEventGroupRulesValue.toString(),
                        logEventAttributes.toString(),
                        lcdvData);
            }
            //Mettre les value dans le map lcdvResolverResult
            // avec le type de la familyRules comme key
            if (resolved && value != null) {
                // A matched group whose value is null leaves value null, so that case also falls
                // to the error branch.
                lcdvResolverResult.put(familyRule.type, value);
            }
            // les erreurs
            else{
                // Families typed marque, modele or edition get codes 202 to 204; any other type is
                // logged under the success type 000.
                LcdvLogEventType logEventType = LcdvLogEventType.getLogEventTypeByType(familyRule.type);

                // No group passed here, so testResolvers appended nothing for this family and the
                // event shows text left by earlier families only.
                LcdvLogEventService.getInstance().pushEvent(LcdvLogEventKey.SCANMY_ERROR_SELECTION,
                        logEventType,
                        lcdvResolverResult,
                        logEventGroupRulesValue.toString(),
                        logEventAttributes.toString(),
                        lcdvData);
            }
        }
        // The strings are snapshots taken now, but the map is the live field that later calls keep
        // filling.
        LcdvResult lcdvResult = new LcdvResult();
        lcdvResult.lcdvResolverResult = lcdvResolverResult;
        lcdvResult.logEventAttributes = logEventAttributes.toString();
        lcdvResult.logEventGroupRulesValue = logEventGroupRulesValue.toString();

        return lcdvResult;
    }

    /**
     * A group passes only when each rule has a registered resolver and that resolver returns true.
     */
    private LcdvRuleResult testResolvers(LcdvInfo lcdvInfo, GroupRules groupRules, Map<String,String> lcdvResolverResultMap){
        LcdvRuleResult lcdvRuleResult = new LcdvRuleResult();
        AbstractRuleResolver ruleResolver;
        StringBuilder paramUsed = new StringBuilder();
        // Rules with no resolver still count in this total, so one unknown attribute sinks the
        // group: three rules with one unknown and two passing give 3 != 2. An empty group gives 0
        // == 0 and passes.
        int rulesSize = groupRules.rules.size();
        int rulesTrue = 0;

        for (Rule  rule :groupRules.rules) {
            if (resolversMap.containsKey(rule.attribut)) {
                ruleResolver = resolversMap.get(rule.attribut);
                lcdvRuleResult =  ruleResolver.test(lcdvInfo, rule,lcdvResolverResultMap);
                if(lcdvRuleResult.result){
                    rulesTrue ++;
                }
                paramUsed.append(rule.attribut);
                paramUsed.append(":");
                paramUsed.append(lcdvRuleResult.value);
                paramUsed.append(";");
            }
        }
        // Text is logged only for a fully passing group; partial matches leave no trace.
        if(rulesSize == rulesTrue){
            logEventAttributes.append(paramUsed);
            logEventGroupRulesValue.append(paramUsed);
        }

        // The returned object is the last resolver's result with its flag overwritten, so its
        // value comes from the group's last resolved rule.
        lcdvRuleResult.result = rulesSize == rulesTrue;
        return lcdvRuleResult;
    }
}
