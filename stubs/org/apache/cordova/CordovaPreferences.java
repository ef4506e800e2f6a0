// Stand-in for org.apache.cordova.CordovaPreferences: the <preference>s of config.xml, names
// case-insensitive, which the extras of the activity's intent override.
package org.apache.cordova;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CordovaPreferences {

    private final Map<String, String> prefs = new HashMap<>();

    void set(String name, String value) {
        prefs.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    /**
     * Every extra of the bundle (null when the intent has none) replaces the preference of the same name.
     */
    public void setPreferencesBundle(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                set(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public boolean contains(String name) {
        return prefs.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    public String getString(String name, String defaultValue) {
        String value = prefs.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }

    /**
     * Decimal, hex (0x, #) or octal; read as a long so that colours such as 0xffffffff fit.
     *
     * @throws NumberFormatException when the value is not a number
     */
    public int getInteger(String name, int defaultValue) {
        String value = prefs.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? (int) Long.decode(value).longValue() : defaultValue;
    }
}
