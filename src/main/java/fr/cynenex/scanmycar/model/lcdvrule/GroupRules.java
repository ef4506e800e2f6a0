package fr.cynenex.scanmycar.model.lcdvrule;

import java.util.ArrayList;
import java.util.List;

/**
 * A value and the rules that must all pass for it.
 */
public class GroupRules {

    public String value;
    public List<Rule> rules = new ArrayList<>();
}
