package fr.cynenex.scanmycar.model.lcdvrule;

/**
 * A test on one part of the LCDV, named by attribut (a TypeRuleResolver name), against value.
 */
public class Rule {

    public String attribut;
    public String value;
}
