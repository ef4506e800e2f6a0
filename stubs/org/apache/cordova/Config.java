// Stand-in for org.apache.cordova.Config of the modified Cordova this code was written against
// (its public static `parser` field is not in published cordova-android). Holds the config.xml
// parser of the most recent web view.
package org.apache.cordova;

public class Config {

    public static ConfigXmlParser parser;
}
