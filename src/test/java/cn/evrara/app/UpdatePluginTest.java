/*
 * Exercises UpdatePlugin's downloadAndInstall through the bridge against Robolectric's
 * DownloadManager. Requests are validated, and a missing install permission sends the user to
 * settings. A pending download is reused rather than queued again. The page hears progress on its
 * downloadProgress listener every 500 ms until the download succeeds, fails or vanishes. Tests set
 * a request's status and byte counts by hand, then advance the main looper to let one poll run.
 * The completion receiver and the poll must both stop once the download ends or the activity is
 * destroyed.
 */
package cn.evrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;

public class UpdatePluginTest extends BridgeTest {
    private static final String URL = "https://evrara.cn/update/app.apk";
    private ShadowDownloadManager downloads;

    @Before
    public void allowInstalls() {
        // Installs are allowed up front so most tests reach the download; the permission test
        // turns this off itself.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private JSONObject download(String options) throws Exception {
        return call("UpdatePlugin", "downloadAndInstall", options);
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(downloads.getRequest(id));
    }

    /** Starts a download with the default file name, the page listening to its progress. */
    private ShadowDownloadManager.ShadowRequest start() throws Exception {
        // The listener is added after the download starts, so progress events arrive on the
        // addListener call's callback, which progressAfter500ms checks.
        long id = download("{\"url\":\"" + URL + "\"}").getJSONObject("data").getLong("downloadId");
        post("UpdatePlugin", "addListener", "{\"eventName\":\"downloadProgress\"}");
        return request(id);
    }

    @Test
    public void badCallsAreRejectedAndMissingPermissionOpensSettings() throws Exception {
        assertEquals("缺少 url", download("{}").getJSONObject("error").getString("message"));
        assertEquals("更新地址必须是 https", download("{\"url\":\"http://evrara.cn/app.apk\"}").getJSONObject("error").getString("message"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject data = download("{\"url\":\"" + URL + "\"}").getJSONObject("data");
        assertFalse(data.getBoolean("started"));
        assertTrue(data.getBoolean("needPermission"));
        // Without the permission the plugin opens the unknown-sources settings page for this
        // package and queues no download.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.evrara.app", settings.getDataString());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void downloadIsEnqueuedOnceWhileItRuns() throws Exception {
        JSONObject data = download("{\"url\":\"" + URL + "\",\"fileName\":\"v2.apk\"}").getJSONObject("data");
        assertTrue(data.getBoolean("started"));
        ShadowDownloadManager.ShadowRequest request = request(data.getLong("downloadId"));
        assertEquals(URL, request.getUri().toString());
        assertEquals("Love日记 新版本", request.getTitle().toString());
        assertEquals("application/vnd.android.package-archive", request.getMimeType().toString());
        assertEquals("v2.apk", request.getDestination().getLastPathSegment());

        // A pending request counts as still running, so the next call returns its id with reused
        // set and enqueues nothing.
        request.setStatus(DownloadManager.STATUS_PENDING);
        data = download("{\"url\":\"" + URL + "\"}").getJSONObject("data");
        assertTrue(data.getBoolean("reused"));
        assertEquals(request.getId(), data.getLong("downloadId"));
        assertEquals(1, downloads.getRequestCount());

        // A failed request is not reused: start() queues a new one, and with no fileName the
        // default name is used.
        request.setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("Love日记.apk", start().getDestination().getLastPathSegment());
    }

    @Test
    public void progressReachesThePageUntilTheDownloadEnds() throws Exception {
        ShadowDownloadManager.ShadowRequest request = start();
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        // 512 of 2048 bytes is 25 percent.
        assertEquals(25, progressAfter500ms().getInt("percent"));

        request.setBytesSoFar(2047);
        JSONObject event = progressAfter500ms();
        // 2047 of 2048 is 99.95 percent, reported as 99, so the figure is cut down rather than
        // rounded and reaches 100 only on success.
        assertEquals(99, event.getInt("percent"));
        assertEquals(2047, event.getLong("downloaded"));
        assertEquals(2048, event.getLong("total"));
        assertFalse(event.getBoolean("done"));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        event = progressAfter500ms();
        assertEquals(100, event.getInt("percent"));
        assertTrue(event.getBoolean("done"));
        assertNoMoreProgress();
    }

    @Test
    public void failedDownloadEndsProgress() throws Exception {
        start().setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(progressAfter500ms().getBoolean("failed"));
        assertNoMoreProgress();
    }

    @Test
    public void downloadRemovedFromTheNotificationEndsProgress() throws Exception {
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(start().getId());
        assertTrue(progressAfter500ms().getBoolean("failed"));
        assertNoMoreProgress();
    }

    @Test
    public void completionOfAnApkThatIsNotThisAppsStartsNoInstaller() throws Exception {
        ShadowDownloadManager.ShadowRequest request = start();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion broadcast for another id is ignored and leaves the receiver registered;
        // only the matching id removes it.
        complete(request.getId() + 1);
        assertTrue(hasCompletionReceiver());
        complete(request.getId());
        assertFalse(hasCompletionReceiver());
        // The completed download is not this app's package, so no installer activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void destroyStopsReceiverAndPolling() throws Exception {
        start();
        assertTrue(hasCompletionReceiver());
        // Destroying the activity must both unregister the receiver and cancel the scheduled poll.
        controller.pause().stop().destroy();
        assertFalse(hasCompletionReceiver());
        assertNoMoreProgress();
    }

    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private boolean hasCompletionReceiver() {
        // The completion receiver is looked for among those registered on the application.
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private JSONObject progressAfter500ms() throws Exception {
        // Advancing the main looper's clock by 500 ms runs one scheduled progress poll and
        // delivers the answer it sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JSONObject answer = lastAnswer();
        assertEquals("addListener", answer.getString("methodName"));
        return answer.getJSONObject("data");
    }

    /**
     * Proves no poll is still scheduled: a marker script is evaluated, five seconds of main-looper
     * time pass, and the marker must still be the last script, since any progress event would
     * replace it.
     */
    private void assertNoMoreProgress() {
        // Pending work is flushed first so an answer already queued cannot land after the marker.
        idle();
        webView.evaluateJavascript("marker", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("marker", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
