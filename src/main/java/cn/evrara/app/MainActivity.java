/*
 * Hosts the Capacitor web page, registers the update and image-saving plugins, and sends the back
 * button through the page. If the page defines dshHandleBack, the page handles back. Otherwise the
 * script calls NativeBridge.exitApp, which exits only on a second press within two seconds.
 */
package cn.evrara.app;

import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Elapsed-realtime timestamp of the last press that only showed the toast. It is read and
     * written only inside the UI-thread runnable.
     */
    private long lastBackAt = 0;
    private static final long EXIT_WINDOW_MS = 2000;
    private static final String JS_BACK_HANDLER = "dshHandleBack";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册下载升级和保存图片两个插件
        // Plugins are registered before super.onCreate so the bridge it creates includes them.
        registerPlugin(UpdatePlugin.class);
        registerPlugin(SaveImagePlugin.class);
        super.onCreate(savedInstanceState);

        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().addJavascriptInterface(new NativeBridge(), "NativeBridge");
        }
    }

    @Override
    public void onBackPressed() {
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv == null) {
            super.onBackPressed();
            return;
        }
        // 页面定义了返回处理函数就交给页面处理，否则走原生的“再按一次退出”
        String js = "(function(){"
                + "try{"
                + "if(typeof window." + JS_BACK_HANDLER + "==='function'){"
                + "  window." + JS_BACK_HANDLER + "();"
                + "  return;"
                + "}"
                + "}catch(e){}"
                + "try{NativeBridge.exitApp();}catch(e){}"
                + "})()";
        // Evaluation is asynchronous and no result is read, so this method returns before the page
        // has decided what to do.
        wv.evaluateJavascript(js, null);
    }

    public class NativeBridge {
        @JavascriptInterface
        public void exitApp() {
            // JavascriptInterface methods run on a WebView background thread, so the toast, the
            // exit and the timestamp update are moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long now = SystemClock.elapsedRealtime();
                    // For example, a press at 10000 ms shows the toast. A press at 11500 ms (1500
                    // ≤ 2000) exits. A press at 12500 ms instead would toast again and restart the
                    // window.
                    if (now - lastBackAt <= EXIT_WINDOW_MS) {
                        // Calling MainActivity.super skips the overridden onBackPressed, so the
                        // script is not run again.
                        MainActivity.super.onBackPressed();
                    } else {
                        lastBackAt = now;
                        Toast.makeText(MainActivity.this, "再按一次返回退出", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
