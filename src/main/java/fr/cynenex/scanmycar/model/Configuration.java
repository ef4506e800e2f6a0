/*
 * Holds a configuration's date, origin and zip file name, which Jackson maps from JSON keys of the
 * same names.
 */
package fr.cynenex.scanmycar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Configuration {

    @JsonProperty("date")
    String date;
    @JsonProperty("origin")
    String origin;
    @JsonProperty("zipFile")
    String zipFile;

}
