package fr.cynenex.scanmycar.workers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State shared by the observers of one download chain.
 */
public class WorkerInfoState {

    public final AtomicBoolean isInsufficientSpaceFound = new AtomicBoolean(false);
}
