/*
 * Application entry point that sets up tag analytics and the ScanMyCar library when the process
 * starts, then imports vehicles saved by an earlier app version. onCreate reads two JSON assets
 * and the MyPrefsAPP preferences to build the library context. It registers this object as all
 * three library listeners, initialises the library and only then runs the restore. After that, the
 * library calls back into this class: status events are printed as localised strings, analytics
 * data layers go to TagController and log events go to Logcat.
 */
package fr.cynenex.scanmy.sdl

import android.app.Application
import android.os.Bundle
import android.util.Log
import fr.cynenex.scanmy.sdl.taggage.TagController
import fr.cynenex.scanmycar.R
import fr.cynenex.scanmycar.core.DataEvent
import fr.cynenex.scanmycar.plugin.Event
import fr.cynenex.scanmycar.plugin.ScanMyCar
import fr.cynenex.scanmycar.plugin.ScanMyCarAnalyticsListener
import fr.cynenex.scanmycar.plugin.ScanMyCarContextBuilder
import fr.cynenex.scanmycar.plugin.ScanMyCarListener
import fr.cynenex.scanmycar.plugin.ScanMyCarLogEventListener
import java.util.Locale
import org.apache.commons.io.IOUtils
import org.json.JSONObject

class AppContext : Application(), ScanMyCarListener, ScanMyCarAnalyticsListener, ScanMyCarLogEventListener {

    override fun onCreate() {
        super.onCreate()
        // The asset is read whole into a string and must contain containerIdAndroid, otherwise
        // getString throws a JSONException and startup fails.
        val json = JSONObject(assets.open("www/tagManager.json").use { IOUtils.toString(it) })
        TagController.getInstance().init(this, json.getString("containerIdAndroid"))

        val preferences = getSharedPreferences("MyPrefsAPP",MODE_PRIVATE)

        // A saved language choice takes priority; the device locale is used only when langue was
        // never stored.
        val language = preferences.getString("langue", Locale.getDefault().language)

        val jsonServeur = JSONObject(assets.open("www/psa_params.json").use { IOUtils.toString(it) })
        // dropLast(1) removes the final character of the configured URL, so a value ending in a
        // slash reaches the builder without it.
        val serverUrl = jsonServeur.getString("url_serveur").dropLast(1)
        val country = preferences.getString("userCountry", Locale.getDefault().country)

        val scanMyCarContext = ScanMyCarContextBuilder.newInstance()
                .withUrl(serverUrl)
                .withLanguage(language)
                .withCountry(country).build()
        // All three listeners are set before init so they are in place from the moment the library
        // starts.
        ScanMyCar.getInstance().setScanMyCarListener(this)
        ScanMyCar.getInstance().setScanMyCarAnalyticsListener(this)
        ScanMyCar.getInstance().setScanMyCarLogEventListener(this)
        ScanMyCar.getInstance().init(this, scanMyCarContext)

        // Runs after init because the restore reads the library's consultation language and adds
        // vehicles through its manager.
        val restoreOldVersion = RestoreOldVersion()
        restoreOldVersion.restore(this)
    }

    /**
     * A null event is ignored, and events not listed below fall through to the empty else branch.
     */
    override fun handleEvent(event: Event?, dataEvent: DataEvent?) {
        if (event != null) {
            when (event) {

                Event.VEHICLE_NOT_FOUND -> {
                    val stringError = this.getString(R.string.vehicle_not_found)
                    print(stringError)
                }

                Event.DOWNLOAD_VEHICLE_FAILED -> {
                    val stringError = this.getString(R.string.download_failed)
                    print(stringError)
                }

                Event.DOWNLOAD_IN_PROGRESS -> {
                    val payload: JSONObject = dataEvent?.payload as JSONObject
                    // The progress field is read as a string and converted to Int, so a payload
                    // with progress "42" prints progress: 42.
                    val progress: String = "progress: " + payload.getString("progress").toInt()
                    print(progress)
                }
                Event.DOWNLOAD_VEHICLE_COMPLETE -> {
                    val stringSuccess = this.getString(R.string.download_vehicle_complete)
                    print(stringSuccess)
                }

                Event.SUCCESS_ADD_VEHICLE -> {
                    val stringSuccess = this.getString(R.string.success_add_vehicle)
                    print(stringSuccess)
                }
                Event.REPOSITORY_READY -> {
                    val stringSuccess = this.getString(R.string.repository_ready)
                    print(stringSuccess)
                }

                Event.INSUFFICIENT_SPACE_ERROR -> {
                    val stringError = this.getString(R.string.insufficient_space_error)
                    print(stringError)
                }

                else -> {
                }
            }
        }

    }

    override fun handleAnalyticsEvent(dataLayer: MutableMap<Any,Any>) {
        TagController.getInstance().push(this, dataLayer)
    }

    override fun handleLogEvent(key: String, parameters: Bundle?) {
        Log.d("handleLogEvent",key + " : " + parameters)
    }


}
