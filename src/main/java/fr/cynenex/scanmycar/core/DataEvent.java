package fr.cynenex.scanmycar.core;

/**
 * Payload that goes with an {@link fr.cynenex.scanmycar.plugin.Event}.
 */
public interface DataEvent {

    Object getPayload();
}
