package fr.cynenex.scanmycar.plugin;

/**
 * Context given to ScanMyCar.init, built by ScanMyCarContextBuilder.
 */
public class ScanMyCarContext {

    private ScanMyCarParameters parameters;

    ScanMyCarContext(ScanMyCarParameters parameters) {
        this.parameters = parameters;
    }

    public ScanMyCarParameters getParameters() {
        return parameters;
    }
}
