/*
 * Copies vehicles that an earlier app version stored as JSON strings in the MyPrefsAPP preferences
 * into the ScanMyCar vehicle list, guarded by a flag in the same preferences.
 */
package fr.cynenex.scanmy.sdl

import android.content.Context
import fr.cynenex.scanmycar.core.ScanMyCarManager
import fr.cynenex.scanmycar.model.UserVehicle
import fr.cynenex.scanmycar.plugin.ScanMyCar
import fr.cynenex.scanmycar.plugin.VehicleDirection
import fr.cynenex.scanmycar.plugin.VehicleState
import org.json.JSONException
import org.json.JSONObject

class RestoreOldVersion {
    // Imports the vehicles stored under "version_" keys by the previous app version, only once.
    @Throws(JSONException::class)
    fun restore(context: Context) {
        val preferences = context.getSharedPreferences("MyPrefsAPP", Context.MODE_PRIVATE)
        val isRestoredOldVersion = preferences.getBoolean("isRestoredOldVersion", false)

        if (!isRestoredOldVersion) {
            val allKeys: Set<String> = preferences.all.keys

            for (key in allKeys) {
                // Matches the substring anywhere in the key, not only at its start.
                if (key.contains("version_")) {
                    val preferenceString = preferences.getString(key, "")
                    if (preferenceString != null) {
                        if (preferenceString.isNotEmpty()) {
                            val element = JSONObject(preferenceString)
                            // Only entries whose estTelecharge field is present and not null are
                            // imported; the rest are skipped silently.
                            if (!element.isNull("estTelecharge")) {
                                val vehicle = UserVehicle()
                                vehicle.uuid = element.getString("uuid")
                                vehicle.idModel = element.getString("idVehicle")
                                vehicle.idEdition = element.getString("idVersion")
                                // Every imported vehicle is marked READY regardless of the stored
                                // data.
                                vehicle.state = VehicleState.READY.name
                                vehicle.direction =
                                    VehicleDirection.getEnumByString(element.getString("direction"))
                                        .name
                                if (!element.isNull("userLanguageSelected")) {
                                    vehicle.language = element.getString("userLanguageSelected")
                                } else {
                                    // Without a stored userLanguageSelected, the library's current
                                    // consultation language is used.
                                    vehicle.language = ScanMyCar.getInstance().languageConsultation
                                }
                                ScanMyCarManager.getInstance().addSilentUserVehicle(vehicle)
                            }
                        }
                    }
                }
            }
            // The flag is written only after the loop finishes; if any entry throws a
            // JSONException the flag stays false and the whole import runs again on the next
            // launch.
            preferences.edit().putBoolean("isRestoredOldVersion", true).apply()
        }
    }
}
