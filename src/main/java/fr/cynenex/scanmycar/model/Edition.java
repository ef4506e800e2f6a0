package fr.cynenex.scanmycar.model;

import fr.cynenex.scanmycar.plugin.VehicleDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An edition of a model: its icon, its documentation languages and one configuration per
 * direction, keyed by VehicleDirection.getDirection() ("DAG", "DAD"). Jackson fills the fields.
 */
public class Edition {

    public String id;
    public String name;
    public Image image;
    public List<String> languages = new ArrayList<>();
    public Map<String, Configuration> configurations = new HashMap<>();

    /**
     * Date of the data for this direction, "yyyy-MM-dd HH:mm:ss".
     */
    public String getDate(VehicleDirection direction) {
        return configurations.get(direction.getDirection()).date;
    }

    /**
     * Archive path for this direction, relative to the server URL.
     */
    public String getZipFile(VehicleDirection direction) {
        return configurations.get(direction.getDirection()).zipFile;
    }

    /**
     * Icon of the edition; src is relative to the server URL.
     */
    public static class Image {

        public String src;
    }
}
