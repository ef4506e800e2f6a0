// Stand-in for org.apache.cordova.ConfigXmlParser: reads the app's res/xml/config.xml, i.e. the
// launch page (<content src>, a file of assets/www), the <preference>s and the <feature> plugins.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigXmlParser {

    private static final String ASSETS_WWW = "file:///android_asset/www/";

    private String launchUrl;
    private final CordovaPreferences prefs = new CordovaPreferences();
    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<>();

    public void parse(Context action) {
        int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
        XmlResourceParser xml = action.getResources().getXml(id);
        try {
            String service = null;
            String pluginClass = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    switch (xml.getName()) {
                        case "content":
                            // Unlike Cordova, which keeps a src with a scheme as it is and
                            // defaults the launch page to index.html, this stub always prefixes
                            // the assets folder, and a config.xml without <content> leaves the URL
                            // null.
                            launchUrl = ASSETS_WWW + xml.getAttributeValue(null, "src");
                            break;
                        case "preference":
                            prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                            break;
                        case "feature":
                            service = xml.getAttributeValue(null, "name");
                            break;
                        case "param":
                            if ("android-package".equals(xml.getAttributeValue(null, "name"))) {
                                pluginClass = xml.getAttributeValue(null, "value");
                            }
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                    pluginEntries.add(new PluginEntry(service, pluginClass));
                    service = null;
                    pluginClass = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("config.xml cannot be read", e);
        } finally {
            xml.close();
        }
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }
}
