package fr.cynenex.scanmycar.plugin;

/**
 * State of a stored vehicle; UserVehicle.state holds its name.
 */
public enum VehicleState {

    NEW,
    DOWNLOAD_IN_PROGRESS,
    READY,
    UPDATE,
    FAILED,
    FAILED_INSUFFICIENT_SPACE;

    /**
     * The status of the state whose name is given; an unknown state gives VEHICLE_NOT_FOUND.
     */
    public UserVehicleStatus getUserVehicleStatusFromType(String state) {
        for (VehicleState vehicleState : values()) {
            if (vehicleState.name().equals(state)) {
                return UserVehicleStatus.valueOf(vehicleState.name());
            }
        }
        return UserVehicleStatus.VEHICLE_NOT_FOUND;
    }
}
