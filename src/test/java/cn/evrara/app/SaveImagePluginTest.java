/*
 * Drives SaveImagePlugin through the bridge as the page would. It checks the stored bytes and
 * MediaStore values of a saved data URL, and the rejections for missing and undecodable data.
 */
package cn.evrara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;

public class SaveImagePluginTest extends BridgeTest {

    @Test
    public void savesTheImageIntoThePicturesFolder() throws Exception {
        JSONObject data = call("SaveImagePlugin", "saveImage",
                "{\"base64\":\"data:image/jpeg;base64,/9j/4AA=\",\"fileName\":\"love.jpg\"}").getJSONObject("data");
        assertTrue(data.getBoolean("saved"));
        try (InputStream file = activity.getContentResolver().openInputStream(Uri.parse(data.getString("uri")))) {
            // "/9j/4AA=" decodes to these five bytes, so an exact match shows the data URL header
            // was removed before decoding.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0}, file.readAllBytes());
        }
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("love.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The plugin sets RELATIVE_PATH only from Android Q, so this assertion holds only when the
        // test runs at that level or above.
        assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void missingOrBrokenDataIsRejected() throws Exception {
        assertEquals("缺少图片数据", call("SaveImagePlugin", "saveImage", "{}").getJSONObject("error").getString("message"));
        // A lone "=" fails base64 decoding, which the plugin reports with its save-failure prefix.
        String message = call("SaveImagePlugin", "saveImage", "{\"base64\":\"=\"}").getJSONObject("error").getString("message");
        assertTrue(message, message.startsWith("保存失败："));
        // Neither call reaches the insert: the first stops at the missing-data check and the
        // second at decoding.
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
