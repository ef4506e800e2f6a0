package fr.cynenex.scanmycar.model.lcdv;

import java.util.List;

/**
 * The LCDV base and attributes that the rule resolvers read.
 */
public class LcdvInfo {

    private String lcdvBase;
    private List<String> attributs;

    public String getLcdvBase() {
        return lcdvBase;
    }

    public void setLcdvBase(String lcdvBase) {
        this.lcdvBase = lcdvBase;
    }

    public List<String> getAttributs() {
        return attributs;
    }

    public void setAttributs(List<String> attributs) {
        this.attributs = attributs;
    }
}
