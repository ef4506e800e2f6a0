/*
 * Builds LcdvRule objects by hand, runs LcdvRulesResolverService.resolve on them and compares the
 * map from family type to resolved value. The first test shows which part of the base or
 * attributes each rule attribute reads, and that a later family can test a value resolved by an
 * earlier one. The second test shows that a base too short for a part, or a modele that was never
 * resolved, fails a rule. The third test fixes the order of choices: the first passing group, then
 * the default, then no entry plus an error log.
 */
package fr.cynenex.scanmycar.lcdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.cynenex.scanmycar.model.VehicleLCDV;
import fr.cynenex.scanmycar.model.lcdvrule.FamilyRule;
import fr.cynenex.scanmycar.model.lcdvrule.GroupRules;
import fr.cynenex.scanmycar.model.lcdvrule.LcdvRule;
import fr.cynenex.scanmycar.model.lcdvrule.Rule;
import fr.cynenex.testing.AppRunner;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Each resolver's part of the LCDV, and the group, default and error branches of a family. */
@RunWith(AppRunner.class)
public class ResolverRulesTest {

    /** A group that gives value when every "attribut=value" rule passes. */
    static GroupRules group(String value, String... rules) {
        // Each text is split on its first '=' into the attribute name and the expected value, and
        // the rules are kept in the given order. A text without '=' throws
        // ArrayIndexOutOfBoundsException.
        GroupRules group = new GroupRules();
        group.value = value;
        for (String text : rules) {
            Rule rule = new Rule();
            rule.attribut = text.split("=")[0];
            rule.value = text.split("=")[1];
            group.rules.add(rule);
        }
        return group;
    }

    /**
     * A null defaultValue means the family has no fallback, so a family with no passing group is
     * left out of the result.
     */
    static FamilyRule family(String type, String defaultValue, GroupRules... groups) {
        FamilyRule family = new FamilyRule();
        family.type = type;
        family.defaultValue = defaultValue;
        family.groupRules.addAll(List.of(groups));
        return family;
    }

    /**
     * The expected strings compare the map's toString, so they rely on the result listing families
     * in the order they were passed.
     */
    static Map<String, String> resolve(String base, List<String> attributes, FamilyRule... families) {
        LcdvRule rule = new LcdvRule();
        rule.familyRules.addAll(List.of(families));
        return new LcdvRulesResolverService().resolve(new VehicleLCDV(base, attributes), rule).lcdvResolverResult;
    }

    @Test
    public void eachResolverReadsItsPart() {
        // Base 1PA0S1G0M0A26 and attribute DCX02CD yield marque P, famille 1PA0, silhouette S1,
        // transmission M, year 26 and direction 02. The edition group also tests modele=b, which
        // matches the value the modele family resolved just before.
        Map<String, String> result = resolve("1PA0S1G0M0A26", List.of("DCX02CD"),
                family("marque", null, group("a", "B0B_marque=P")),
                family("modele", null, group("b", "B0A_B0B_B0C_famille=1PA0")),
                family("edition", null, group("c", "modele=b", "B0D_silhouette=S1")),
                family("transmission", null, group("d", "B0G_transmission=M")),
                family("annee", null, group("e", "B0K_B0L_anneemodele=26")),
                family("direction", null, group("f", "DCX_direction=02")));
        assertEquals("{marque=a, modele=b, edition=c, transmission=d, annee=e, direction=f}", result.toString());
    }

    @Test
    public void shortBaseOrUnresolvedModeleDoesNotPass() {
        // The two-character base still yields marque P, but every longer part fails, so those
        // families fall back to none. The m family tests modele=b, and no modele family exists
        // here, so it also falls back.
        Map<String, String> result = resolve("1P", List.of(),
                family("marque", null, group("a", "B0B_marque=P")),
                family("f", "none", group("b", "B0A_B0B_B0C_famille=1PA0")),
                family("s", "none", group("c", "B0D_silhouette=S1")),
                family("t", "none", group("d", "B0G_transmission=M")),
                family("y", "none", group("e", "B0K_B0L_anneemodele=26")),
                family("m", "none", group("g", "modele=b")));
        assertEquals("{marque=a, f=none, s=none, t=none, y=none, m=none}", result.toString());
    }

    @Test
    public void firstPassingGroupThenDefaultThenError() {
        // Only the second and third modele groups pass, and second is taken because it comes
        // first. Direction has no attribute, so its default DAG is used with a 001 warning.
        // Edition requires S2 but the base has S1, and it has no default, so it is left out and a
        // 204 error is logged.
        Map<String, String> result = resolve("1PA0S1", List.of(),
                family("modele", null, group("first", "B0B_marque=X"),
                        group("second", "B0B_marque=P", "B0D_silhouette=S1"), group("third", "B0B_marque=P")),
                family("direction", "DAG", group("DAD", "DCX_direction=02")),
                family("edition", null, group("E1", "B0D_silhouette=S2")));
        assertEquals("{modele=second, direction=DAG}", result.toString());
        String warning = LcdvAddVehicleTest.log("SCANMY_WARNING_SELECTION");
        // The warning also lists the values already resolved at that point, here modele=second.
        assertTrue(warning, warning.contains("code=001") && warning.contains("modele=second"));
        String error = LcdvAddVehicleTest.log("SCANMY_ERROR_SELECTION");
        assertTrue(error, error.contains("code=204") && error.contains("type=edition")
                && error.contains("lcdvData=1PA0S1"));
    }
}
