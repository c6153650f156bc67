/*
 * Base class for tests that run MainActivity with its Capacitor bridge under Robolectric. Before
 * each test it installs a shadow WebView package and builds and starts the activity. It keeps the
 * controller, the activity and its WebView for subclasses. Subclasses send a plugin call as a JSON
 * message to the androidBridge interface and run the loopers so the plugin and the main thread
 * finish. They then read the reply out of the last script the WebView evaluated. Each message
 * takes the next id from a counter held by the test instance.
 */
package cn.evrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and talks to its bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {
    /** Robolectric's WebView has no provider, so the host's ServiceWorkerController is answered here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A fresh stub is returned on every call; it has no settings and ignores any client
            // set on it.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    private int callbackId;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Gives the shadow a current WebView package with a version name in place of none.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist before a test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call to the androidBridge interface as the page does; returns the answer it gets. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        post(pluginId, method, options);
        return lastAnswer();
    }

    protected void post(String pluginId, String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The options text is spliced in unquoted, so it must be a JSON object literal; pluginId
        // and method are quoted without escaping. Pre-increment makes the first message's
        // callbackId "1".
        handler.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
    }

    /** The message of the last window.Capacitor.fromNative(...) script that the WebView was given. */
    protected JSONObject lastAnswer() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // For window.Capacitor.fromNative({...}) the text after the first '(' up to, but not
        // including, the final character is the JSON message {...}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    /** Runs the plugins' thread, then the main thread that carries the answer to the page. */
    protected void idle() {
        // One pass might idle the main looper before the plugin thread posts its answer there; the
        // second pass delivers that answer.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }
}
