package fr.cynenex.scanmycar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A vehicle described by its LCDV code: the base and its attribute codes (such as "DCX01CD").
 */
public class VehicleLCDV {

    private String base;
    private List<String> attributes;

    public VehicleLCDV(String base, List<String> attributes) {
        this.base = base;
        this.attributes = attributes != null ? attributes : new ArrayList<>();
    }

    public String getBase() {
        return base;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    /**
     * The whole LCDV code: the base followed by the attributes.
     */
    public String getLcdvData() {
        return base + String.join("", attributes);
    }
}
