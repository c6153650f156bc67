/*
 * Checks how MainActivity starts and how it handles the back key. It covers which plugins and
 * JavaScript interfaces are registered, which URL is loaded, and the script a back press sends to
 * the page. It also covers the timing of the exit confirmation driven through
 * NativeBridge.exitApp.
 */
package cn.evrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startLoadsThePageWithBothPluginsAndTheNativeBridge() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("UpdatePlugin"));
        assertNotNull(activity.getBridge().getPlugin("SaveImagePlugin"));
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") instanceof MainActivity.NativeBridge);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // read() returns -1 for an empty asset, so a positive first byte shows the bundled page
        // exists and has content.
        assertTrue(activity.getAssets().open("public/index.html").read() > 0);
    }

    @Test
    public void backKeyGoesToThePageHandlerElseToExitApp() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back press shows up only in the script the activity then evaluates: the page's own
        // handler runs first, and only when that handler is absent does the script call exitApp.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js.contains("if(typeof window.dshHandleBack==='function'){  window.dshHandleBack();  return;}"));
        assertTrue(js.endsWith("try{NativeBridge.exitApp();}catch(e){}})()"));
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        MainActivity.NativeBridge bridge = (MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the device has been up for a while
        bridge.exitApp();
        idle();
        assertEquals("再按一次返回退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // At 2001 ms after the first press this one is past the window, so it counts as a new
        // first press and shows the toast again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        // Clears the earlier toast so the next assertion can only see one shown by this press.
        ShadowToast.reset();
        bridge.exitApp();
        idle();
        assertEquals("再按一次返回退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // At exactly 2000 ms after the previous press it is still inside the window, so the
        // activity finishes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        bridge.exitApp();
        idle();
        assertTrue(activity.isFinishing());
    }
}
