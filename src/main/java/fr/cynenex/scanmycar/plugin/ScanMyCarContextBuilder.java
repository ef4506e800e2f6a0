package fr.cynenex.scanmycar.plugin;

import fr.cynenex.scanmycar.helper.LanguageAvailableHelper;

/**
 * Use to generate ScanMyCarContext object.
 */
public class ScanMyCarContextBuilder {

    // controler de la maj par defaut (2 heures par default)
    private static final int CHECK_TIMER_SECONDS = 7200;

    private static final String DEFAULT_LANGUAGE = "en";

    private String url;
    private String language;
    private String country;
    /**
     * -1 means unset. build() replaces any negative value with 7200 seconds (two hours), and zero
     * is kept.
     */
    private int checkTimer = -1;

    /**
     * Hidden constructor
     */
    private ScanMyCarContextBuilder() {}

    /**
     * Create a new ScanMyCarContextBuilder object.
     * @return ScanMyCarContextBuilder
     */
    public static ScanMyCarContextBuilder newInstance() {
        return new ScanMyCarContextBuilder();
    }

    /**
     * Use to set an url.
     * @param url
     * @return ScanMyCarContextBuilder
     */
    public ScanMyCarContextBuilder withUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Use to set language for ScanMyCar
     * @param language
     * @return ScanMyCarContextBuilder
     */
    public ScanMyCarContextBuilder withLanguage(String language) {
        // A null language is ignored; build() then falls back to "en".
        if (language != null) {
            this.language = language.toLowerCase();
        }
        return this;
    }

    /**
     * Use to set a country.
     * @param country
     * @return ScanMyCarContextBuilder
     */
    public ScanMyCarContextBuilder withCountry(String country) {
        // Null leaves country unset. build() applies no default, so country can reach the
        // parameters as null.
        if (country != null) {
            this.country = country;
        }
        return this;
    }

    /**
     * optional timer on the scanmycar to check version
     * @param timer in Seconds
     * @return ScanMyCarContextBuilder
     */
    public ScanMyCarContextBuilder withCheckTimer(int timer) {
        this.checkTimer = timer;
        return this;
    }

    /**
     * Build ScanMyCarContext with parameters.
     * @return ScanMyCarContext
     */
    public ScanMyCarContext build() throws Exception {

        // An unset or unsupported language both become "en". For example, "FR" stays "fr" and "xx"
        // becomes "en".
        if (this.language == null) {
            this.language = DEFAULT_LANGUAGE;
        }

        // check local
        if (!LanguageAvailableHelper.isAvailable(this.language)) {
            this.language = DEFAULT_LANGUAGE;
        }

        // Only a null url is replaced; an empty string is kept.
        if (url == null) {
            // default url
            url = "https://proxy.example/app/prod";
        }

        // optional timer on the scanmycar to check version
        if (checkTimer < 0) {
            this.checkTimer = CHECK_TIMER_SECONDS;
        }

        return new ScanMyCarContext(new ScanMyCarParameters(url, language, country, checkTimer));
    }

}
