/*
 * Tests chunked saving to Downloads through the plugin. beginMediaSave returns a saveId,
 * appendMediaChunk adds base64 chunks under it in order, and finishMediaSave either completes the
 * file or, with abort, deletes it. The tests also pin down how names are cleaned, the numbered
 * suffix a duplicate name gets, and the messages for an unknown or missing saveId.
 */
package com.weltavio.privatemessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSaveTest {
    private final AndroidHost host = AndroidHost.start();

    @After
    public void tearDown() {
        host.stop();
    }

    private String begin(String fileName) {
        // Every save here declares text/plain; only the returned saveId is used afterwards.
        JSONObject begun = host.callData("beginMediaSave", new JSObject().put("fileName", fileName).put("mimeType", "text/plain"));
        return begun.optString("saveId");
    }

    private void append(String saveId, String text) {
        // NO_WRAP keeps the base64 free of line breaks, so each chunk is a single string.
        host.callData("appendMediaChunk", new JSObject().put("saveId", saveId)
            .put("chunkBase64", Base64.encodeToString(text.getBytes(), Base64.NO_WRAP)));
    }

    @Test
    public void chunksAreSavedInOrderIntoDownloads() throws Exception {
        // The expected path shows that the directory part and the colon of "../note:1.txt" do not
        // survive: the file lands as _note_1.txt.
        String saveId = begin("../note:1.txt");
        append(saveId, "Hello, ");
        append(saveId, "world");
        JSONObject saved = host.callData("finishMediaSave", new JSObject().put("saveId", saveId));
        // The full answer is the failure message, so a wrong path shows what the plugin actually
        // returned.
        assertEquals(saved.toString(), "Загрузки/SBC/_note_1.txt", saved.optString("path"));
        try (InputStream in = host.activity.getContentResolver().openInputStream(Uri.parse(saved.optString("uri")))) {
            assertArrayEquals("Hello, world".getBytes(), in.readAllBytes());
        }
        // Saving the same name again puts " (1)" before the extension rather than overwriting the
        // first file.
        String again = begin("../note:1.txt");
        assertEquals("Загрузки/SBC/_note_1 (1).txt",
            host.callData("finishMediaSave", new JSObject().put("saveId", again)).optString("path"));
    }

    @Test
    public void anAbortedSaveLeavesNothingAndUnknownSavesAreRefused() {
        String saveId = begin("part.txt");
        append(saveId, "partial");
        // The bytes are already on disk under Download/SBC while the save is still open.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/SBC/part.txt");
        assertTrue(file.exists());
        host.callData("finishMediaSave", new JSObject().put("saveId", saveId).put("abort", true));
        assertFalse(file.exists());

        // After an abort the saveId is forgotten, so further chunks are refused.
        JSONObject unknown = host.callData("appendMediaChunk", new JSObject().put("saveId", saveId).put("chunkBase64", "AA=="));
        assertEquals("Сессия сохранения не найдена", unknown.optJSONObject("error").optString("message"));
        JSONObject missing = host.callData("finishMediaSave", new JSObject());
        assertEquals("Не указан saveId", missing.optJSONObject("error").optString("message"));
    }
}
