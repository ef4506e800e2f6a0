package fr.cynenex.scanmycar.helper;

import java.util.Arrays;
import java.util.List;

/**
 * Permet de determine si une langue est disponible
 */
public class LanguageAvailableHelper {

    /**
     * Entries must stay lowercase, because lookups are lower-cased before comparing.
     */
    private static List<String> languagesAvailable = Arrays.asList(
            "fr", "en", "de", "es", "it", "nl", "pt", "pl", "ru", "tr",
            "ar", "bg", "hr", "da", "et", "fi", "el", "hu", "lv", "lt", "nb",
            "ro", "sr", "sk", "sl", "sv", "cs", "mk", "uk", "ja", "ko", "zh"
    );

    /**
     * Test si la langue demande est disponible
     */
    public static boolean isAvailable(String language) {
        // Null is never available. Lower-casing first lets "FR" or "Fr" match the "fr" entry.
        if (language == null) return false;
        return languagesAvailable.contains(language.toLowerCase());
    }

}
