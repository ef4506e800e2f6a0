/*
 * Drives MainActivity under Robolectric and checks the embedded WebView through its shadow. The
 * first test covers the page the WebView loads, its background colour and how a back key press and
 * backHistory step through its history. It then checks that the activity's pause, stop and destroy
 * reach the WebView. The second test builds activities from one Intent whose BackgroundColor extra
 * is changed between builds, showing that a parsable colour is applied and an unparsable one is
 * not.
 */
package fr.cynenex.scanmycar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import fr.cynenex.scanmy.sdl.MainActivity;
import fr.cynenex.scanmycar.R;
import fr.cynenex.scanmycar.plugin.ScanMyCar;
import fr.cynenex.testing.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppRunner.class)
public class ConsultationScreenTest {

    /**
     * Looks up the ScanMyCarWebView host by its id and casts its first child, so every assertion
     * here depends on the host holding the WebView at index 0.
     */
    private static WebView webView(Activity activity) {
        ScanMyCarWebView host = activity.findViewById(R.id.scan_my_car_web_view);
        return (WebView) host.getChildAt(0);
    }

    @Test
    public void consultationScreenLoadsGoesBackAndFollowsTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        // With no Intent extras, the page and the opaque white colour come from the app's
        // configuration.
        assertEquals("file:///android_asset/www/index.html", shadow.getLastLoadedUrl());
        assertEquals(0xffffffff, shadow.getBackgroundColor());
        assertTrue(shadow.wasOnResumeCalled());

        // A back press steps the JS history back on key down only.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("history.back();", shadow.getLastEvaluatedJavascript());
        // Evaluating an empty script overwrites the shadow's last evaluated script, so the next
        // assertion can show that the key-up event evaluates nothing.
        webView.evaluateJavascript("", null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("", shadow.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        // With no history pushed into the shadow, backHistory reports false; after two entries it
        // returns true and calls goBack once, and after that one step it reports false again.
        assertFalse(ScanMyCar.getInstance().backHistory());
        shadow.pushEntryToHistory("file:///android_asset/www/index.html");
        shadow.pushEntryToHistory("file:///android_asset/www/index.html#1");
        assertTrue(ScanMyCar.getInstance().backHistory());
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(ScanMyCar.getInstance().backHistory());

        // Pause reaches the WebView's onPause but does not destroy it; only stop followed by
        // destroy does.
        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        assertFalse(shadow.wasDestroyCalled());
        controller.stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void intentExtrasOverrideConfigAndABadBackgroundColorIsIgnored() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("BackgroundColor", "0xff00ff00");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(0xff00ff00, shadowOf(webView(activity)).getBackgroundColor());

        // The same Intent is reused, so only the colour extra differs between the two activities.
        intent.putExtra("BackgroundColor", "green");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The result is 0 rather than the 0xffffffff seen without the extra, so the unparsable
        // value leads to no colour being applied at all.
        assertEquals(0, shadowOf(webView(activity)).getBackgroundColor());
    }
}
