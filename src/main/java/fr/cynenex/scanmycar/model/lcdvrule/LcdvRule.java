package fr.cynenex.scanmycar.model.lcdvrule;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of lcdv_rules.json: the families resolved in order.
 */
public class LcdvRule {

    public List<FamilyRule> familyRules = new ArrayList<>();
}
