/*
 * Single screen that hosts the ScanMyCar layout, passes its lifecycle to the library's
 * consultation and routes the Back key to the library's history.
 */
package fr.cynenex.scanmy.sdl

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import fr.cynenex.scanmycar.R
import fr.cynenex.scanmycar.plugin.ScanMyCar

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                ScanMyCar.getInstance().backHistoryJs()
            }
        }
        // Returning true for every key stops Back from finishing the activity, and no key gets
        // default handling; only Back's key-down calls backHistoryJs, so each press navigates
        // once.
        return true // Consume the event for all keys
    }

    override fun onResume() {
        ScanMyCar.getInstance().resumeConsultation()
        super.onResume()
    }

    override fun onPause() {
        ScanMyCar.getInstance().pauseConsultation()
        super.onPause()
    }

    override fun onDestroy() {
        ScanMyCar.getInstance().destroyConsultation()
        super.onDestroy()
    }
}
