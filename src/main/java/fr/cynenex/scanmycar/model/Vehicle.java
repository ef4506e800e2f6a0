package fr.cynenex.scanmycar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A model of the manifest (its id is the model id) with its editions. Jackson fills the fields.
 */
public class Vehicle {

    public String id;
    public String name;
    public List<Edition> editions = new ArrayList<>();

    /**
     * The edition with this id, or null if the model has none.
     */
    public Edition getEditionByIdEdition(String idEdition) {
        for (Edition edition : editions) {
            if (edition.id.equals(idEdition)) {
                return edition;
            }
        }
        return null;
    }
}
