package fr.cynenex.testing;

import java.util.List;

/**
 * The standard lcdv_rules.json of the fixture, and an LCDV that resolves with it to
 * marque AP, modele M1, edition E1, direction DAD (the manifest's vehicle M1/E1).
 */
public final class FixtureRules {

    public static final String RULES = """
            {"familyRules": [
              {"type": "marque", "defaultValue": null, "groupRules": [
                {"value": "AP", "rules": [{"attribut": "B0B_marque", "value": "P"}]}]},
              {"type": "modele", "defaultValue": null, "groupRules": [
                {"value": "M1", "rules": [{"attribut": "B0A_B0B_B0C_famille", "value": "1PA0"}]}]},
              {"type": "edition", "defaultValue": null, "groupRules": [
                {"value": "E1", "rules": [{"attribut": "modele", "value": "M1"},
                                          {"attribut": "B0D_silhouette", "value": "S1"}]}]},
              {"type": "direction", "defaultValue": "DAG", "groupRules": [
                {"value": "DAD", "rules": [{"attribut": "DCX_direction", "value": "02"}]}]}
            ]}
            """;

    public static final String BASE = "1PA0S1G0M0A26";

    public static final List<String> ATTRIBUTES = List.of("DCX02CD");
}
