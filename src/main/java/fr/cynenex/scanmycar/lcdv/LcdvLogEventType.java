/*
 * Selection log event kinds, each with a three-digit code, a short type name and a label; the
 * error kinds are looked up by the type of the family rule they report on.
 */
package fr.cynenex.scanmycar.lcdv;

/**
 * les informations qui seront envoyer dans le flux de log dans le cas d'une definition du vehicule.
 */
public enum  LcdvLogEventType {

    SCANMY_TYPE_SUCCESS_SELECTION("000", "success",  "Success selection"),
    SCANMY_TYPE_WARNING_SELECTION("001", "warning",  "Warning selection"),
    SCANMY_TYPE_UPDATE_SELECTION("002", "update",  "Update selection"),
    SCANMY_TYPE_DELETE_SELECTION("003", "delete",  "Delete selection"),
    SCANMY_TYPE_ERROR_SELECTION_MARQUE("202", "marque", "Caracteristique marque non résolue"),
    SCANMY_TYPE_ERROR_SELECTION_MODEL("203", "modele", "Caracteristique modele non résolue"),
    SCANMY_TYPE_ERROR_SELECTION_EDITION("204", "edition", "Caracteristique edition non résolue");

    private String code;
    private String type;
    private String label;

    LcdvLogEventType(String code, String type, String label){
        this.code = code;
        this.type = type;
        this.label = label;
    }

    /**
     * Returns the first constant whose type equals typeName; a null or unmatched name falls back
     * to the success type, so "marque" gives code 202 but "direction" gives 000.
     */
    public static LcdvLogEventType getLogEventTypeByType(String typeName){
        for (LcdvLogEventType log : LcdvLogEventType.values()) {
            if(log.type.equals(typeName)){
                return log;
            }
        }
        return SCANMY_TYPE_SUCCESS_SELECTION;
    }

    public String getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }

    public String getType() {
        return this.type;
    }
}
