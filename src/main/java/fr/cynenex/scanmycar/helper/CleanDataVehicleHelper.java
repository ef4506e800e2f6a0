package fr.cynenex.scanmycar.helper;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Removes the files of a vehicle from the app's storage.
 */
public class CleanDataVehicleHelper {

    /**
     * Deletes a file, or a folder with everything under it. A null or missing file is left as is.
     */
    public static void removeData(File file) {
        FileUtils.deleteQuietly(file);
    }
}
