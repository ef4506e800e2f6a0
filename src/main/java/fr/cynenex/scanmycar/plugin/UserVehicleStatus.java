package fr.cynenex.scanmycar.plugin;

/**
 * Status of a vehicle of the garage, as given to the host app.
 */
public enum UserVehicleStatus {

    NEW,
    DOWNLOAD_IN_PROGRESS,
    READY,
    UPDATE,
    FAILED,
    FAILED_INSUFFICIENT_SPACE,
    UPDATE_DETECTED,
    VEHICLE_NOT_FOUND
}
