package fr.cynenex.scanmycar.model.lcdvrule;

import java.util.ArrayList;
import java.util.List;

/**
 * One resolved value ("marque", "modele", "edition", "direction"...): the value of the first
 * group whose rules all pass, else defaultValue.
 */
public class FamilyRule {

    public String type;
    public String defaultValue;
    public List<GroupRules> groupRules = new ArrayList<>();
}
