/*
 * A public, mutable record of one user vehicle, holding identifiers, language, lcdv data, progress
 * and extraction flags. Its status is derived from state and newLanguage.
 */
package fr.cynenex.scanmycar.model;

import fr.cynenex.scanmycar.plugin.UserVehicleStatus;
import fr.cynenex.scanmycar.plugin.VehicleState;

import java.util.Date;

public class UserVehicle {

    public Date date;
    public String state;
    public String language;

    public String destination;
    public String idModel;
    // edition
    public String idEdition;
    public String documentId = null;
    public String image;

    public String[] configuration;

    // reference on vehicle
    public String uuid;

    public String location;

    public int progress;
    public String lcdvBase = "unknown";
    public String attributes = "";
    public String direction;
    // flag updated vehicle
    public String newLanguage = "unknown";
    // info if extracted data succeed or fail
    public boolean isExtractedData = false;
    public int version = 0;
    /**
     * A READY vehicle whose newLanguage is no longer "unknown" reports UPDATE_DETECTED; every
     * other case is mapped from the state string by VehicleState. A null state or newLanguage
     * throws here.
     */
    public UserVehicleStatus getVehicleStatus() {

        if(state.equals(VehicleState.READY.name()) && !newLanguage.equals("unknown")) {
            return UserVehicleStatus.UPDATE_DETECTED;

        } else {
            return VehicleState.READY.getUserVehicleStatusFromType(state);

        }
    }

}
