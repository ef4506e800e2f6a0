package fr.cynenex.scanmycar.plugin;

/**
 * Steering side of a vehicle: DAG, left-hand drive, or DAD, right-hand drive.
 */
public enum VehicleDirection {

    DAG("DAG"),
    DAD("DAD");

    private String direction;

    VehicleDirection(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Matches the direction text whatever its case; any other text gives DAG.
     */
    public static VehicleDirection getEnumByString(String text) {
        for (VehicleDirection vehicleDirection : values()) {
            if (vehicleDirection.direction.equalsIgnoreCase(text)) {
                return vehicleDirection;
            }
        }
        return DAG;
    }
}
