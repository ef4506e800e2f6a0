/*
 * Adds vehicles from an LCDV base and attribute list through ScanMyCar.addVehicle. Each test then
 * checks both the stored vehicle and the selection line written under the log tag handleLogEvent.
 * The helpers logs and log read those lines from Robolectric's ShadowLog, and ResolverRulesTest
 * reuses them.
 */
package fr.cynenex.scanmycar.lcdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.cynenex.scanmycar.model.UserVehicle;
import fr.cynenex.scanmycar.model.VehicleLCDV;
import fr.cynenex.scanmycar.plugin.Event;
import fr.cynenex.scanmycar.plugin.ScanMyCar;
import fr.cynenex.testing.AppRunner;
import fr.cynenex.testing.Apps;
import fr.cynenex.testing.FixtureRules;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** ScanMyCar.addVehicle(uuid, VehicleLCDV) resolves the LCDV and logs the selection. */
@RunWith(AppRunner.class)
public class LcdvAddVehicleTest {

    @Before
    public void rulesAndManifestLoaded() {
        // The resolver needs the loaded rules and the manifest, so each test waits for both.
        Apps.await(Event.SUCCESS_LOAD_LCDV_RULES);
        Apps.await(Event.REPOSITORY_READY);
    }

    /**
     * Gathers the messages logged under handleLogEvent in the order ShadowLog holds them.
     */
    static List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("handleLogEvent")) {
            logs.add(item.msg);
        }
        return logs;
    }

    /**
     * Returns the first message that starts with the key followed by " : ". When none matches it
     * fails and includes every logged message, to show what was written instead.
     */
    static String log(String key) {
        for (String msg : logs()) {
            if (msg.startsWith(key + " : ")) {
                return msg;
            }
        }
        throw new AssertionError("no " + key + " in " + logs());
    }

    @Test
    public void addsResolvedVehicleAndLogsSuccess() {
        // The fixture base and attributes resolve to M1/E1 with direction DAD.
        ScanMyCar.getInstance().addVehicle("u1", new VehicleLCDV(FixtureRules.BASE, FixtureRules.ATTRIBUTES));
        Apps.await(Event.SUCCESS_ADD_VEHICLE, "u1");

        UserVehicle vehicle = ScanMyCar.getInstance().getVehicle("u1");
        assertEquals("M1/E1/DAD", vehicle.idModel + "/" + vehicle.idEdition + "/" + vehicle.direction);
        // The success line carries code 000 and every resolved family. It also gives lcdvData as
        // the base followed by the attribute, and lists each attribute the rules read as
        // name:value; in the order they were read.
        String msg = log("SCANMY_SUCCESS_SELECTION");
        for (String part : new String[] {"code=000", "type=success", "label=Success selection", "marque=AP",
                "modele=M1", "edition=E1", "direction=DAD", "lcdvData=" + FixtureRules.BASE + "DCX02CD",
                "attributes=B0B_marque:P;B0A_B0B_B0C_famille:1PA0;modele:M1;B0D_silhouette:S1;DCX_direction:02;"}) {
            assertTrue(part + " in " + msg, msg.contains(part));
        }
    }

    @Test
    public void defaultValueWarnsAndUnresolvedFamilyFails() {
        // With an empty attribute list no direction can be read, so the direction family falls
        // back to its default DAG. A 001 warning records direction:null.
        ScanMyCar.getInstance().addVehicle("u2", new VehicleLCDV(FixtureRules.BASE, new ArrayList<>()));
        Apps.await(Event.SUCCESS_ADD_VEHICLE, "u2");
        assertEquals("DAG", ScanMyCar.getInstance().getVehicle("u2").direction);
        String warning = log("SCANMY_WARNING_SELECTION");
        assertTrue(warning, warning.contains("code=001") && warning.contains("groupRulesValue=direction:null;"));

        // With this base the marque family resolves to nothing, so no vehicle is stored and
        // VEHICLE_NOT_FOUND is sent. The 202 error names marque as the failed type.
        ScanMyCar.getInstance().addVehicle("u3", new VehicleLCDV("1XA0S1", new ArrayList<>()));
        Apps.await(Event.VEHICLE_NOT_FOUND, "u3");
        String error = log("SCANMY_ERROR_SELECTION");
        assertTrue(error, error.contains("code=202") && error.contains("type=marque"));
    }
}
