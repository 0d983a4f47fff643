package com.weltavio.privatemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.weltavio.privatemessenger.stubs.AndroidHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    /**
     * Every request here carries a made-up signature, so any download that passes its checksum
     * ends on this message.
     */
    private static final String SIGNATURE_REFUSED = "Недействительная цифровая подпись обновления";
    /**
     * Not final, because unconfirmedBundleGetsOneColdBoot replaces the host to imitate app
     * restarts.
     */
    private AndroidHost host = AndroidHost.start();
    private MessengerServer server;

    @After
    public void tearDown() {
        host.stop();
        if (server != null) server.stop();
    }

    private void serverUrl(String url) {
        // commit makes the new server_url visible to the plugin before the next call.
        host.activity.getSharedPreferences("sbc_prefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();
    }

    /**
     * The signature is base64 of a fixed string and is never valid; version "1.1" with code 5 is
     * sent with every request.
     */
    private static JSObject update(String url, String sha256) {
        return new JSObject().put("url", url).put("expectedSha256", sha256)
            .put("expectedSignature", Base64.getEncoder().encodeToString("made-up".getBytes(StandardCharsets.UTF_8)))
            .put("version", "1.1").put("versionCode", 5);
    }

    private static String error(JSONObject answer) {
        return answer.optJSONObject("error").optString("message");
    }

    @Test
    public void updateUrlsOffTheConfiguredServerAreRefused() {
        serverUrl("https://chat.example.org");
        assertEquals("Недопустимый URL OTA-обновления",
            error(host.callData("downloadAndApplyOta", update("https://other.example.org/web.zip", ""))));
        assertEquals("Недопустимый URL обновления",
            error(host.callData("downloadAndInstallApk", update("http://chat.example.org/app.apk", ""))));
        serverUrl("http://chat.example.org");
        // Even with the server itself configured as plain http on the same host, this APK URL is
        // still refused.
        assertEquals("Недопустимый URL обновления",
            error(host.callData("downloadAndInstallApk", update("http://chat.example.org/app.apk", ""))));
    }

    @Test
    public void servedDownloadsEndAtTheChecksumOrTheSignature() throws Exception {
        File files = Files.createTempDirectory("files").toFile();
        byte[] small = zip("index.html", page());
        byte[] big = new byte[3 * 1024 * 1024];
        // A fixed seed makes the 3 MiB of bytes, and so their checksum, the same on every run.
        new Random(7).nextBytes(big);
        Files.write(new File(files, "web.zip").toPath(), small);
        Files.write(new File(files, "app.apk").toPath(), big);
        server = MessengerServer.start(files);
        serverUrl(server.url());
        host.listenToSbcCallEvents();
        String[][] jobs = {
            {"downloadAndApplyOta", "/files/web.zip", sha256(small), "Контрольная сумма OTA-архива не совпала"},
            {"downloadAndInstallApk", "/files/app.apk", sha256(big), "Контрольная сумма APK не совпала"},
        };
        for (String[] job : jobs) {
            String url = server.url() + job[1];
            // The hash of one zero byte never matches, so the download stops at the checksum; the
            // upper-cased correct hash then gets past the checksum, which shows the comparison
            // ignores case, and stops at the signature.
            assertEquals(job[3], error(host.callData(job[0], update(url, sha256(new byte[1])))));
            assertEquals(SIGNATURE_REFUSED, error(host.callData(job[0], update(url, job[2].toUpperCase()))));
        }
        List<String> states = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // States are kept distinct in the order first seen, and errors in full order, across both
        // jobs' progress events.
        for (JSONObject e : host.events("apkDownloadProgress")) {
            if (!states.contains(e.optString("state"))) states.add(e.optString("state"));
            if (e.has("error")) errors.add(e.optString("error"));
        }
        assertEquals(List.of("downloading", "verifying", "error"), states);
        // Expected order: OTA checksum, OTA signature, APK checksum, APK signature.
        assertEquals(List.of(jobs[0][3], SIGNATURE_REFUSED, jobs[1][3], SIGNATURE_REFUSED), errors);
        // A refused APK is not left behind in the update cache.
        assertFalse(new File(host.activity.getCacheDir(), "updates/SBC-update.apk").exists());
        assertFalse(host.callData("getAppVersion", new JSObject()).has("activeOtaVersion"));
    }

    @Test
    public void stagedBundleIsConfirmedOrRolledBack() throws Exception {
        Context ctx = host.activity;
        File first = SbcOtaManager.extractAndStageBundle(ctx, zipFile(zip("index.html", page())), "1.1", 5);
        SbcOtaManager.activateBundle(ctx, host.activity.getBridge(), first, "1.1", 5);
        // pump lets the queued bridge switch run before the base path is read.
        host.pump();
        assertEquals(first.getAbsolutePath(), host.activity.getBridge().getServerBasePath());
        JSONObject status = host.callData("getAppVersion", new JSObject());
        assertTrue(status.optBoolean("otaSupported"));
        assertTrue(status.optBoolean("otaPendingConfirm"));
        assertEquals("1.1", status.optString("activeOtaVersion"));
        host.callData("confirmOtaReady", new JSObject());
        // Once confirmed, a rollback for a timeout leaves the bundle active.
        SbcOtaManager.rollbackIfUnconfirmed(ctx, host.activity.getBridge(), "live_switch_timeout");
        assertEquals("1.1", host.callData("getAppVersion", new JSObject()).optString("activeOtaVersion"));

        File second = SbcOtaManager.extractAndStageBundle(ctx, zipFile(zip("index.html", page())), "1.2", 6);
        SbcOtaManager.activateBundle(ctx, host.activity.getBridge(), second, "1.2", 6);
        // The second bundle is not confirmed, so the rollback returns to the first bundle, records
        // the reason and deletes the second.
        SbcOtaManager.rollbackIfUnconfirmed(ctx, host.activity.getBridge(), "live_switch_timeout");
        host.pump();
        status = host.callData("getAppVersion", new JSObject());
        assertEquals("1.1", status.optString("activeOtaVersion"));
        assertEquals("live_switch_timeout", status.optString("otaLastRollbackReason"));
        assertEquals(first.getAbsolutePath(), host.activity.getBridge().getServerBasePath());
        assertFalse(second.exists());

        // A manual rollback returns to the built-in "public" bundle and deletes the last OTA
        // bundle as well.
        host.callData("rollbackOta", new JSObject());
        status = host.callData("getAppVersion", new JSObject());
        assertEquals("manual_reset", status.optString("otaLastRollbackReason"));
        assertFalse(status.has("activeOtaVersion"));
        assertEquals("public", host.activity.getBridge().getServerBasePath());
        assertFalse(first.exists());
    }

    @Test
    public void unconfirmedBundleGetsOneColdBoot() throws Exception {
        File bundle = SbcOtaManager.extractAndStageBundle(host.activity, zipFile(zip("index.html", page())), "1.1", 5);
        SbcOtaManager.activateBundle(host.activity, host.activity.getBridge(), bundle, "1.1", 5);
        host.stop();
        host = AndroidHost.start();
        // The first restart after activation still serves the unconfirmed bundle.
        assertEquals(bundle.getAbsolutePath(), host.activity.getBridge().getServerBasePath());
        host.stop();
        host = AndroidHost.start();
        JSONObject status = host.callData("getAppVersion", new JSObject());
        // A second restart with still no confirmation rolls back with reason boot_crash and
        // deletes the bundle.
        assertEquals("boot_crash", status.optString("otaLastRollbackReason"));
        assertFalse(status.has("activeOtaVersion"));
        assertEquals("public", host.activity.getBridge().getServerBasePath());
        assertFalse(bundle.exists());
    }

    @Test
    public void bundleWithoutRootIndexIsRefusedAtStaging() throws Exception {
        // The first archive has index.html only under web/; the second has it at the root but
        // holding only "<html></html>", and staging refuses both with the same message.
        for (byte[] archive : new byte[][] {zip("web/index.html", page()), zip("index.html", "<html></html>")}) {
            try {
                SbcOtaManager.extractAndStageBundle(host.activity, zipFile(archive), "1.1", 5);
                fail("staged a bundle without a usable index.html");
            } catch (IOException e) {
                assertEquals("OTA-архив не содержит index.html", e.getMessage());
            }
        }
        // A refused archive leaves no staged bundle directory behind.
        assertEquals(0, new File(host.activity.getFilesDir(), "sbc_ota/bundles").list().length);
    }

    private static String page() {
        return "<!doctype html><html><head><title>bundle</title></head><body>" + "<p>web bundle</p>".repeat(8) + "</body></html>";
    }

    private static byte[] zip(String name, String text) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private File zipFile(byte[] archive) throws IOException {
        File file = File.createTempFile("bundle", ".zip", host.activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(archive);
        }
        return file;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x gives lower-case hex, which is why the upper-case variant above tests case
        // handling.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
