/*
 * Saves a base64 image sent from the page into the device's shared image collection. The one
 * plugin method strips an optional data URL header to find the MIME type and picks a file name. It
 * then decodes the bytes, inserts a MediaStore row and writes the bytes through the URI that row
 * returns. The page gets back a saved flag and the entry's URI, or a rejection whose message
 * carries the failure.
 */
package cn.evrara.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * 把页面传来的 base64 图片保存到系统相册（Pictures 目录）。
 */
@CapacitorPlugin(name = "SaveImagePlugin")
public class SaveImagePlugin extends Plugin {

    @PluginMethod
    public void saveImage(PluginCall call) {
        String data = call.getString("base64");
        if (data == null || data.isEmpty()) {
            call.reject("缺少图片数据");
            return;
        }
        // A data URL prefix, as canvas.toDataURL() gives, names the MIME type. Without one the
        // image is taken as PNG.
        String mime = "image/png";
        if (data.startsWith("data:")) {
            int comma = data.indexOf(',');
            int semi = data.indexOf(';');
            // For "data:image/jpeg;base64,..." the semicolon is at 15 and the comma at 22, so the
            // type is the text from index 5 up to 15, "image/jpeg"; semi > 5 skips an empty type
            // and semi < comma takes a semicolon only from the header.
            if (semi > 5 && semi < comma) mime = data.substring(5, semi);
            data = data.substring(comma + 1);
        }
        // The default extension is the part of the MIME type after the slash, so image/jpeg gives
        // ".jpeg"; a caller's fileName is used as given, whatever the type.
        String fileName = call.getString("fileName", "Love日记_" + System.currentTimeMillis() + "." + mime.substring(mime.indexOf('/') + 1));

        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = null;
        try {
            // Decoding comes before the insert, so malformed base64 throws while uri is still null
            // and leaves no row behind.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            // RELATIVE_PATH exists only from Android Q, so older versions get no folder hint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("相册不可用");
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(bytes);
            }
            JSObject ret = new JSObject();
            ret.put("saved", true);
            ret.put("uri", uri.toString());
            call.resolve(ret);
        } catch (Exception e) {
            // A half-written entry is removed so the gallery shows no broken image.
            if (uri != null) resolver.delete(uri, null, null);
            call.reject("保存失败：" + e.getMessage());
        }
    }
}
