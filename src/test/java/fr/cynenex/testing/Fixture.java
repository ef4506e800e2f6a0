/*
 * Writes the standard fixture folder that ContentServer serves. write lays down the base manifest,
 * the FR and US country overlays, the LCDV rules, an icon, and five zips under each of the DAG and
 * DAD folders. Manifests come from a JSON template filled by plain string concatenation. Each zip
 * entry holds its own name as content, so a test can tell files apart by what they contain.
 * manifest can be called again after write to re-date the vehicle.
 */
package fr.cynenex.testing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The standard content folder: manifest.json with vehicle M1 / edition E1 (DAG and DAD, languages
 * fr-FR and en-GB), the country overlays (FR adds M2 / E2, US is empty), lcdv_rules.json
 * (FixtureRules) and, for each direction, vehicles/M1/E1/<direction>/ with core.zip, fr-FR.zip,
 * en-GB.zip, imagesx1.zip and imagesx2.zip, plus the icon vehicles/M1/E1/icon.png.
 */
public final class Fixture {

    public static final String MODEL = "M1";
    public static final String EDITION = "E1";
    /**
     * Used for both directions and for the FR overlay. A test passes another date to manifest to
     * make the vehicle look changed.
     */
    public static final String DATE = "2026-01-01 10:00:00";

    public static void write(File root) throws IOException {
        manifest(root, DATE);
        // Only files for M1/E1 are written, so requests for files of M2/E2 get a 404 from
        // ContentServer.
        text(new File(root, "countries/manifest_FR.json"), vehicles("M2", "E2", DATE));
        text(new File(root, "countries/manifest_US.json"), "{\"vehicles\": []}");
        text(new File(root, "lcdv_rules.json"), FixtureRules.RULES);
        // The icon holds the text "icon", not image data.
        text(new File(root, "vehicles/M1/E1/icon.png"), "icon");
        for (String direction : new String[] {"DAG", "DAD"}) {
            File dir = new File(root, "vehicles/M1/E1/" + direction);
            zip(new File(dir, "core.zip"), "params.json", "version.xml", "ditamap/map.xml");
            zip(new File(dir, "fr-FR.zip"), "fr-FR/index.html");
            zip(new File(dir, "en-GB.zip"), "en-GB/index.html");
            zip(new File(dir, "imagesx1.zip"), "data-images/a.png");
            zip(new File(dir, "imagesx2.zip"), "data-images-2x/a.png");
        }
    }

    /** Writes manifest.json with vehicle M1 / E1 dated date. */
    public static void manifest(File root, String date) throws IOException {
        text(new File(root, "manifest.json"), vehicles(MODEL, EDITION, date));
    }

    /**
     * Nothing is escaped, so arguments must not contain quotes or backslashes. With M1, E1 and
     * DATE, base is vehicles/M1/E1, the image src is vehicles/M1/E1/icon.png, and DAG's zipFile is
     * vehicles/M1/E1/DAG.zip.
     */
    private static String vehicles(String model, String edition, String date) {
        String base = "vehicles/" + model + "/" + edition;
        return "{\"vehicles\": [{\"id\": \"" + model + "\", \"name\": \"Model\", \"editions\": [{\"id\": \"" + edition
                + "\", \"name\": \"Edition\", \"image\": {\"src\": \"" + base + "/icon.png\"}, \"languages\": [\"fr-FR\", \"en-GB\"],"
                + " \"configurations\": {\"DAG\": {\"date\": \"" + date + "\", \"origin\": \"DAG\", \"zipFile\": \"" + base + "/DAG.zip\"},"
                + " \"DAD\": {\"date\": \"" + date + "\", \"origin\": \"DAD\", \"zipFile\": \"" + base + "/DAD.zip\"}}}]}]}";
    }

    private static void text(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Creates the file or replaces what is there.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Names with slashes become nested paths when unzipped. For example, fr-FR.zip holds
     * fr-FR/index.html, whose content is the text fr-FR/index.html. No directory entries are
     * written.
     */
    private static void zip(File file, String... names) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }
}
