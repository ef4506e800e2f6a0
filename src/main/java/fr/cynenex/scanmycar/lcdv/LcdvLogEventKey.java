/*
 * Names the five selection outcomes used as keys when pushing log events; each constant's value
 * string is exactly its own name.
 */
package fr.cynenex.scanmycar.lcdv;

public enum LcdvLogEventKey {

    SCANMY_SUCCESS_SELECTION ("SCANMY_SUCCESS_SELECTION"),
    SCANMY_UPDATE_SELECTION ("SCANMY_UPDATE_SELECTION"),
    SCANMY_DELETE_SELECTION ("SCANMY_DELETE_SELECTION"),
    SCANMY_WARNING_SELECTION ("SCANMY_WARNING_SELECTION"),
    SCANMY_ERROR_SELECTION ("SCANMY_ERROR_SELECTION");

    private String value;

    LcdvLogEventKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
