package fr.cynenex.scanmycar.plugin;

/**
 * ScanMyCarParameters for ScanMyCarContext.
 */
public class ScanMyCarParameters {

    private String url;
    private String language;
    private String country;
    private int checkTimer;

    /**
     * Hidden constructor.
     * @param url
     * @param language
     * @param country
     * @param timer
     */
    ScanMyCarParameters(String url, String language, String country, int timer) {
        // Package-private, so instances are built in this package, as by
        // ScanMyCarContextBuilder.build(). country may be null.
        this.url = url;
        this.language  = language;
        this.country = country;
        this.checkTimer = timer;
    }

    /**
     * Get Url.
     * @return string
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get language.
     * @return string
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Get time for making verification
     * @return int
     */
    public int getCheckTimer() {
        // In seconds. The value is 7200 when the builder received no non-negative timer.
        return checkTimer;
    }

    /**
     * Get country.
     * @return string
     */
    public String getCountry() {
        return country;
    }
}
