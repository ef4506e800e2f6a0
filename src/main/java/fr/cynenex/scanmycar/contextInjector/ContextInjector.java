/*
 * Holds the content server's base address as one shared constant.
 */
package fr.cynenex.scanmycar.contextInjector;

public class ContextInjector {

    public static final String SCANMY_BASE_URL = "https://content-host.example/scanmy/prod";

}
