/*
 * Downloads a new APK through the system DownloadManager and pushes progress events to the page.
 * When the download finishes, it opens the installer only if the file's package name and signing
 * certificates match this app. downloadAndInstall checks the input, the install permission and the
 * https scheme, and reuses a download that is still active. Otherwise it enqueues the file,
 * registers a completion receiver and starts polling. downloadId, the receiver and the polling
 * handler are shared across calls, and handleOnDestroy removes the receiver and the polling.
 */
package cn.evrara.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 通过系统 DownloadManager 下载新版本 APK，推送下载进度，下载完成后弹出安装。
 */
@CapacitorPlugin(name = "UpdatePlugin")
public class UpdatePlugin extends Plugin {

    private static final String ACTION_DONE = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * -1 means nothing has been enqueued. The value stays set after completion, and both the
     * receiver and the polling filter rows and broadcasts by it.
     */
    private long downloadId = -1;
    private BroadcastReceiver doneReceiver;
    private Handler progressHandler;
    private Runnable progressTask;

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("缺少 url");
            return;
        }
        String fileName = call.getString("fileName", "Love日记.apk");

        Activity activity = getActivity();

        // 检查未知来源权限（Android 8+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without permission, the settings screen is opened and the call resolves rather than
            // rejects, so the page must call again after the grant. This runs before the https
            // check, so a non-https URL still gets needPermission here.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception ignored) {}
                JSObject ret = new JSObject();
                ret.put("started", false);
                ret.put("needPermission", true);
                call.resolve(ret);
                return;
            }
        }

        // https 强制
        if (!url.startsWith("https://")) {
            call.reject("更新地址必须是 https");
            return;
        }

        try {
            final DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                call.reject("系统下载服务不可用");
                return;
            }

            // 如果上一次的下载仍在进行，不要重复触发
            if (downloadId >= 0) {
                // Only pending or running counts as active. The caller gets the same id with
                // reused set, and polling restarts. The receiver from the earlier enqueue is left
                // as it is.
                if (isDownloadActive(dm, downloadId)) {
                    JSObject ret = new JSObject();
                    ret.put("started", true);
                    ret.put("downloadId", downloadId);
                    ret.put("reused", true);
                    startProgressPolling(dm);
                    call.resolve(ret);
                    return;
                }
            }

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("Love日记 新版本");
            req.setDescription("下载完成后会自动弹出安装");
            req.setMimeType("application/vnd.android.package-archive");
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.addRequestHeader("Accept", "application/vnd.android.package-archive");

            // Overwriting downloadId makes the receiver and the poller ignore any older download.
            downloadId = dm.enqueue(req);
            registerDoneReceiver(dm);
            startProgressPolling(dm);

            JSObject ret = new JSObject();
            ret.put("started", true);
            ret.put("downloadId", downloadId);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure while building or enqueueing the request, for example an unparsable URI,
            // ends here with the exception message.
            call.reject("下载启动失败：" + e.getMessage());
        }
    }

    /**
     * The previous receiver is removed first, so at most one receiver is registered at a time.
     */
    private void registerDoneReceiver(final DownloadManager dm) {
        unregisterDoneReceiver();
        doneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for other ids, including -1 when the extra is absent, are ignored,
                // and the receiver stays registered.
                if (id != downloadId) return;
                // The receiver is unregistered before installing, so the install step runs at most
                // once per download.
                unregisterDoneReceiver();
                installDownloaded(dm, id);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_DONE);
        // API 33 added the overload that takes an export flag. The completion broadcast comes from
        // the download service outside this process, so the receiver is marked exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(doneReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(doneReceiver, filter);
        }
    }

    private void unregisterDoneReceiver() {
        if (doneReceiver == null) return;
        try {
            getContext().unregisterReceiver(doneReceiver);
        } catch (IllegalArgumentException ignored) {}
        doneReceiver = null;
    }

    /**
     * Each failed check returns without telling the page: no row, a status other than successful,
     * a null URI, a signature mismatch or any exception. Progress events report completion
     * separately.
     */
    private void installDownloaded(final DownloadManager dm, final long id) {
        Cursor cursor = null;
        try {
            DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
            cursor = dm.query(q);
            if (cursor == null || !cursor.moveToFirst()) return;
            int statusCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusCol);
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;

            Uri localUri = dm.getUriForDownloadedFile(id);
            if (localUri == null) return;
            if (!isSignedLikeThisApp(dm, id)) return;

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(localUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the activity is started from the plugin context.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(installIntent);
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The download is copied to a temporary cache file because getPackageArchiveInfo takes a file
     * path. The temporary file is deleted in finally, whatever the result.
     */
    private boolean isSignedLikeThisApp(final DownloadManager dm, final long id) {
        File copy = null;
        try {
            copy = File.createTempFile("update", ".apk", getContext().getCacheDir());
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(dm.openDownloadedFile(id));
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            PackageInfo apk = pm.getPackageArchiveInfo(copy.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (apk == null || !pkg.equals(apk.packageName) || apk.signatures == null || apk.signatures.length == 0) {
                return false;
            }
            PackageInfo self = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (self.signatures == null) return false;
            // Compared as sets, so order does not matter. For example, an APK signed with {A}
            // matches an app signed with {A}, while {A, B} against {A} does not.
            return new HashSet<>(Arrays.asList(apk.signatures)).equals(new HashSet<>(Arrays.asList(self.signatures)));
        } catch (Exception e) {
            return false;
        } finally {
            if (copy != null) copy.delete();
        }
    }

    /**
     * Paused, failed, successful, missing rows and query errors all return false, which lets the
     * caller enqueue a fresh download.
     */
    private boolean isDownloadActive(final DownloadManager dm, final long id) {
        Cursor cursor = null;
        try {
            DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
            cursor = dm.query(q);
            if (cursor == null || !cursor.moveToFirst()) return false;
            int col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(col);
            return status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void startProgressPolling(final DownloadManager dm) {
        stopProgressPolling();
        // The handler is bound to the main looper, so the task runs on the UI thread.
        progressHandler = new Handler(Looper.getMainLooper());
        progressTask = new Runnable() {
            @Override
            public void run() {
                if (downloadId < 0) {
                    stopProgressPolling();
                    return;
                }
                Cursor cursor = null;
                try {
                    DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
                    cursor = dm.query(q);
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        boolean done = status == DownloadManager.STATUS_SUCCESSFUL;
                        boolean failed = status == DownloadManager.STATUS_FAILED;
                        // Only a successful status yields 100. For example, 512 of 1024 bytes
                        // gives 50. 1023 of 1024 rounds to 100 and is capped at 99. An unknown
                        // total (not positive) gives 0.
                        int percent = done ? 100 : (total > 0 ? (int) Math.min(99, Math.round(soFar * 100.0 / total)) : 0);
                        JSObject data = new JSObject();
                        data.put("downloaded", soFar);
                        data.put("total", total);
                        data.put("percent", percent);
                        data.put("done", done);
                        data.put("failed", failed);
                        notifyListeners("downloadProgress", data);
                        if (done || failed) {
                            stopProgressPolling();
                            return;
                        }
                    } else if (cursor != null) {
                        // No row: the user cancelled or removed the download, so it ends as failed.
                        JSObject data = new JSObject();
                        data.put("done", false);
                        data.put("failed", true);
                        notifyListeners("downloadProgress", data);
                        stopProgressPolling();
                        return;
                    }
                } catch (Exception e) {
                    // 查询失败时下一轮继续尝试
                } finally {
                    if (cursor != null) cursor.close();
                }
                // Reached for pending, running or paused rows, for a null cursor, or after a query
                // error. stopProgressPolling nulls the handler, so a stopped task is never posted
                // again.
                if (progressHandler != null) {
                    progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
                }
            }
        };
        // The first poll runs right away, and later polls run every PROGRESS_INTERVAL_MS.
        progressHandler.post(progressTask);
    }

    private void stopProgressPolling() {
        if (progressHandler != null && progressTask != null) {
            // removeCallbacks drops any delayed run that is already queued.
            progressHandler.removeCallbacks(progressTask);
        }
        progressHandler = null;
        progressTask = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Only the receiver and the polling stop here. The enqueued download itself is left with
        // the system DownloadManager.
        unregisterDoneReceiver();
        stopProgressPolling();
        super.handleOnDestroy();
    }
}
