package fr.cynenex.scanmycar.workers;

import fr.cynenex.scanmycar.core.DataEvent;

/**
 * Event payload naming a vehicle: the payload is its uuid.
 */
public class DataEventVehicle implements DataEvent {

    private String uuid;

    public DataEventVehicle(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Object getPayload() {
        return uuid;
    }
}
