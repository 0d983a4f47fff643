/*
 * Manages over-the-air web bundles for a Capacitor WebView. It checks ECDSA signatures on
 * downloaded archives, unpacks them into app-private storage, and switches the WebView between an
 * unpacked bundle and the built-in assets. All state lives in one SharedPreferences file and is
 * mirrored into Capacitor's "serverBasePath" setting. That state covers the active and previous
 * bundle path and version, the installed APK version code at activation, a pending-confirm flag
 * and a cold-boot attempt counter. The expected order is verifyFileSignature,
 * extractAndStageBundle, activateBundle, then confirmReady once the new bundle has loaded, with
 * prepareBeforeBridgeInit run on every start before the Bridge is built. Methods that change state
 * are synchronized on the class, so these steps never interleave.
 */
package com.weltavio.privatemessenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SbcOtaManager {
    private static final String OTA_PREFS_NAME = "sbc_ota_prefs";
    private static final String KEY_ACTIVE_PATH = "active_path";
    private static final String KEY_ACTIVE_VERSION = "active_version";
    private static final String KEY_ACTIVE_VERSION_CODE = "active_version_code";
    private static final String KEY_ACTIVE_NATIVE_CODE = "active_native_code";
    private static final String KEY_PREV_PATH = "prev_path";
    private static final String KEY_PREV_VERSION = "prev_version";
    private static final String KEY_PREV_VERSION_CODE = "prev_version_code";
    /**
     * Set to true by activateBundle and cleared by confirmReady, by either rollback path or by a
     * reset; while it is true, each cold start counts toward an automatic rollback.
     */
    private static final String KEY_PENDING_CONFIRM = "pending_confirm";
    /** Сколько попыток холодного старта проверить свежий бандл до авто-отката. */
    private static final String KEY_PENDING_BOOT_ATTEMPTS = "pending_boot_attempts";
    /**
     * Holds "boot_crash", the caller's reason (default "timeout"), or "manual_reset";
     * activateBundle removes it and appendStatusToJson reports it.
     */
    private static final String KEY_LAST_ROLLBACK_REASON = "last_rollback_reason";

    /** Публичный ECDSA SPKI DER Base64; должен соответствовать приватному ключу подписи OTA-архивов. */
    public static final String RELEASE_SIGNING_PUBLIC_KEY_SPKI_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhREhZBbCpCcD/OXfKAYeLr2suqGV22OySHJr0L/UqiseYypX3NAZqjLUyxbF7rIQBSFtpEv8mXwN1RB0x6i81g==";

    /**
     * Caps the total decompressed bytes across all entries at 160 × 1024 × 1024 = 167,772,160,
     * checked while streaming, so extraction stops mid-write.
     */
    private static final long MAX_EXTRACTED_BYTES = 160L * 1024L * 1024L;
    /**
     * Counts every entry, including directories and skipped empty-named entries.
     */
    private static final int MAX_ZIP_ENTRIES = 2000;

    private SbcOtaManager() {}

    /**
     * Returns true only when the file exists and its whole content, streamed in 64 KiB chunks,
     * verifies as SHA256withECDSA against the embedded public key. A null, blank or empty
     * signature, a missing file, or any exception (key parsing, read error, malformed signature)
     * yields false instead of throwing.
     */
    public static boolean verifyFileSignature(File file, String signatureB64) {
        if (file == null || !file.isFile()) {
            return false;
        }
        if (signatureB64 == null || signatureB64.trim().isEmpty()) {
            return false;
        }
        try {
            byte[] pub = Base64.decode(RELEASE_SIGNING_PUBLIC_KEY_SPKI_B64, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pub));
            // The signature is trimmed first, so surrounding whitespace or newlines are tolerated.
            byte[] signatureBytes = Base64.decode(signatureB64.trim(), Base64.DEFAULT);
            if (signatureBytes == null || signatureBytes.length == 0) {
                return false;
            }
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            byte[] buf = new byte[64 * 1024];
            try (FileInputStream fin = new FileInputStream(file)) {
                int n;
                while ((n = fin.read(buf)) > 0) {
                    verifier.update(buf, 0, n);
                }
            }
            return verifier.verify(signatureBytes);
        } catch (Exception e) {
            return false;
        }
    }

    /** Текущий versionCode установленного APK. */
    public static long getInstalledApkVersionCode(Context context) {
        if (context == null) {
            // Without a context BuildConfig.VERSION_CODE is returned, the same fallback as when the
            // package lookup throws. prepareBeforeBridgeInit compares this value with the stored one.
            return BuildConfig.VERSION_CODE;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; older releases only expose the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    private static SharedPreferences otaPrefs(Context context) {
        return context.getSharedPreferences(OTA_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences capPrefs(Context context) {
        // This is the preferences file Capacitor reads its WebView settings from; its
        // "serverBasePath" key selects the directory served on the next Bridge start.
        return context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private static void setCapServerBasePathPref(Context context, String basePath) {
        SharedPreferences.Editor editor = capPrefs(context).edit();
        // A null or empty path removes the key rather than storing an empty value.
        if (basePath != null && !basePath.isEmpty()) {
            editor.putString("serverBasePath", basePath);
        } else {
            editor.remove("serverBasePath");
        }
        // apply writes to disk asynchronously, but the in-process preferences reflect the change
        // at once, so a Bridge created right after sees it.
        editor.apply();
    }

    private static File getBundlesRoot(Context context) {
        // All staged bundles live under files/sbc_ota/bundles. The root is created on demand and
        // deleted whole on reset or native-version mismatch.
        File root = new File(context.getFilesDir(), "sbc_ota/bundles");
        if (!root.exists()) {
            //noinspection ResultOfMethodCallIgnored
            root.mkdirs();
        }
        return root;
    }

    private static boolean isValidBundleDir(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File dir = new File(path);
        File index = new File(dir, "index.html");
        // A bundle counts as usable only if the directory exists and holds an index.html longer
        // than 100 bytes. A 50-byte index.html, a missing directory, or a null or empty path all
        // fail. Startup, activation, rollback and status reporting all rely on this check.
        return dir.isDirectory() && index.isFile() && index.length() > 100L;
    }

    /**
     * Children are removed first so each directory is empty before its own delete; failed deletes
     * are ignored.
     */
    private static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Вызывать до инициализации Bridge: задаёт serverBasePath в CapWebViewSettings.
     * При смене versionCode установленного APK активный OTA-бандл сбрасывается.
     */
    public static synchronized void prepareBeforeBridgeInit(Context context) {
        if (context == null) {
            return;
        }
        // Decides on every cold start which bundle the WebView loads. With no active path it
        // clears serverBasePath. If the APK version code changed since activation, or the active
        // directory is no longer usable, all OTA state and every staged bundle are dropped.
        // Otherwise an unconfirmed bundle has its boot attempt counted here.
        SharedPreferences prefs = otaPrefs(context);
        String activePath = prefs.getString(KEY_ACTIVE_PATH, null);
        if (activePath == null || activePath.isEmpty()) {
            setCapServerBasePathPref(context, null);
            return;
        }
        long installedNative = getInstalledApkVersionCode(context);
        long preparedNative = prefs.getLong(KEY_ACTIVE_NATIVE_CODE, -1L);
        // A bundle is bound to the native build it was activated under. For example, a stored code
        // of 71 with 72 installed discards everything and falls back to the built-in assets.
        if (preparedNative != installedNative || !isValidBundleDir(activePath)) {
            prefs.edit()
                .remove(KEY_ACTIVE_PATH)
                .remove(KEY_ACTIVE_VERSION)
                .remove(KEY_ACTIVE_VERSION_CODE)
                .remove(KEY_ACTIVE_NATIVE_CODE)
                .remove(KEY_PREV_PATH)
                .remove(KEY_PREV_VERSION)
                .remove(KEY_PREV_VERSION_CODE)
                .putBoolean(KEY_PENDING_CONFIRM, false)
                .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
                .apply();
            setCapServerBasePathPref(context, null);
            // The previous bundle is deleted too, consistent with its keys having just been
            // removed.
            deleteRecursive(getBundlesRoot(context));
            return;
        }
        if (prefs.getBoolean(KEY_PENDING_CONFIRM, false)) {
            // activateBundle stores 0. The first restart without confirmReady makes it 1 and still
            // loads the new bundle; the second makes it 2 and rolls back. A bundle therefore gets
            // exactly one cold boot to be confirmed.
            int attempts = prefs.getInt(KEY_PENDING_BOOT_ATTEMPTS, 0) + 1;
            if (attempts >= 2) {
                String prevPath = prefs.getString(KEY_PREV_PATH, null);
                String prevVersion = prefs.getString(KEY_PREV_VERSION, null);
                long prevVersionCode = prefs.getLong(KEY_PREV_VERSION_CODE, 0L);
                SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean(KEY_PENDING_CONFIRM, false)
                    .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
                    .putString(KEY_LAST_ROLLBACK_REASON, "boot_crash");
                // Restores the previous bundle if it is still usable, otherwise falls back to
                // built-in assets. The active native code is kept, since it matched the installed
                // build just above.
                if (isValidBundleDir(prevPath)) {
                    editor.putString(KEY_ACTIVE_PATH, prevPath);
                    if (prevVersion != null) {
                        editor.putString(KEY_ACTIVE_VERSION, prevVersion);
                    }
                    editor.putLong(KEY_ACTIVE_VERSION_CODE, prevVersionCode);
                    editor.remove(KEY_PREV_PATH).remove(KEY_PREV_VERSION).remove(KEY_PREV_VERSION_CODE);
                    setCapServerBasePathPref(context, prevPath);
                } else {
                    editor.remove(KEY_ACTIVE_PATH)
                        .remove(KEY_ACTIVE_VERSION)
                        .remove(KEY_ACTIVE_VERSION_CODE)
                        .remove(KEY_PREV_PATH)
                        .remove(KEY_PREV_VERSION)
                        .remove(KEY_PREV_VERSION_CODE);
                    setCapServerBasePathPref(context, null);
                }
                // Preferences are repointed before the failed directory is deleted, so the stored
                // active path never names a directory being removed.
                editor.apply();
                // Only deleted when it differs from the directory just restored.
                if (!activePath.equals(prevPath)) {
                    deleteRecursive(new File(activePath));
                }
                return;
            }
            // Persisted so the next cold start sees the incremented count.
            prefs.edit().putInt(KEY_PENDING_BOOT_ATTEMPTS, attempts).apply();
        }
        // Reached for a confirmed bundle or on its first unconfirmed boot.
        setCapServerBasePathPref(context, activePath);
    }

    public static boolean isPendingConfirm(Context context) {
        if (context == null) {
            return false;
        }
        return otaPrefs(context).getBoolean(KEY_PENDING_CONFIRM, false);
    }

    /** Распаковка ZIP во внутреннее хранилище OTA. */
    public static synchronized File extractAndStageBundle(Context context, File zipFile, String version, long versionCode) throws IOException {
        // Unpacks into a fresh directory named from the clamped version code and the current
        // milliseconds: versionCode 12 gives "v12_" plus the time, and a negative code becomes
        // "v0_". The returned directory is not active yet; the caller passes it to activateBundle.
        // On any IOException, or when no usable index.html results, the directory is removed and
        // the exception propagates.
        File bundlesRoot = getBundlesRoot(context);
        long safeCode = Math.max(0L, versionCode);
        File stagingDir = new File(bundlesRoot, "v" + safeCode + "_" + System.currentTimeMillis());
        if (stagingDir.exists()) {
            deleteRecursive(stagingDir);
        }
        if (!stagingDir.mkdirs()) {
            throw new IOException("Не удалось создать каталог OTA");
        }

        // The trailing separator stops a sibling such as "v12_15" passing as inside "v12_1" just
        // because its path text starts the same way.
        String stagingCanonical = stagingDir.getCanonicalPath() + File.separator;
        long total = 0L;
        int entryCount = 0;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 64 * 1024))) {
            ZipEntry entry;
            byte[] buf = new byte[32 * 1024];
            while ((entry = zis.getNextEntry()) != null) {
                entryCount++;
                if (entryCount > MAX_ZIP_ENTRIES) {
                    throw new IOException("Слишком много файлов в OTA-архиве");
                }
                String name = entry.getName();
                // Empty-named entries are skipped but have already been counted against
                // MAX_ZIP_ENTRIES.
                if (name == null || name.isEmpty()) {
                    continue;
                }
                File outFile = new File(stagingDir, name);
                String outCanonical = outFile.getCanonicalPath();
                // Each entry must resolve to the staging directory or below it. A name like "../x"
                // resolves outside and aborts the whole extraction.
                if (!outCanonical.equals(stagingDir.getCanonicalPath()) && !outCanonical.startsWith(stagingCanonical)) {
                    throw new IOException("Небезопасный путь в OTA-архиве: " + name);
                }
                if (entry.isDirectory()) {
                    if (!outFile.exists() && !outFile.mkdirs()) {
                        throw new IOException("Не удалось создать папку OTA: " + name);
                    }
                    continue;
                }
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Не удалось создать каталог для файла OTA");
                }
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile), 32 * 1024)) {
                    int r;
                    while ((r = zis.read(buf)) != -1) {
                        // The running total spans all entries and is checked before writing the
                        // chunk that would exceed the cap.
                        total += r;
                        if (total > MAX_EXTRACTED_BYTES) {
                            throw new IOException("Превышен допустимый размер распаковки OTA");
                        }
                        bos.write(buf, 0, r);
                    }
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            deleteRecursive(stagingDir);
            throw e;
        }

        // index.html must sit at the archive root, because the check looks directly in the staging
        // directory.
        if (!isValidBundleDir(stagingDir.getAbsolutePath())) {
            deleteRecursive(stagingDir);
            throw new IOException("OTA-архив не содержит index.html");
        }
        return stagingDir;
    }

    /**
     * Makes bundleDir active and pending confirmation, resets the boot counter and records the
     * installed APK code. The current bundle becomes the rollback target only if it is still
     * usable and is a different directory. Otherwise the existing previous-bundle keys stay as
     * they are, so re-activating the same path keeps the earlier fallback.
     */
    public static synchronized void activateBundle(Context context, Bridge bridge, File bundleDir, String version, long versionCode) {
        if (context == null || bundleDir == null) {
            return;
        }
        SharedPreferences prefs = otaPrefs(context);
        String previousActive = prefs.getString(KEY_ACTIVE_PATH, null);
        String previousVersion = prefs.getString(KEY_ACTIVE_VERSION, null);
        long previousVersionCode = prefs.getLong(KEY_ACTIVE_VERSION_CODE, 0L);

        SharedPreferences.Editor editor = prefs.edit();
        if (isValidBundleDir(previousActive) && !previousActive.equals(bundleDir.getAbsolutePath())) {
            editor.putString(KEY_PREV_PATH, previousActive);
            if (previousVersion != null) {
                editor.putString(KEY_PREV_VERSION, previousVersion);
            }
            editor.putLong(KEY_PREV_VERSION_CODE, previousVersionCode);
        }
        editor.putString(KEY_ACTIVE_PATH, bundleDir.getAbsolutePath())
            .putString(KEY_ACTIVE_VERSION, version == null ? "" : version)
            .putLong(KEY_ACTIVE_VERSION_CODE, versionCode)
            .putLong(KEY_ACTIVE_NATIVE_CODE, getInstalledApkVersionCode(context))
            .putBoolean(KEY_PENDING_CONFIRM, true)
            .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
            .remove(KEY_LAST_ROLLBACK_REASON)
            .apply();

        String targetPath = bundleDir.getAbsolutePath();
        // Saved for the next cold start. When a running Bridge with a WebView is given, it is also
        // applied live, posted to the WebView's thread.
        setCapServerBasePathPref(context, targetPath);
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().post(() -> bridge.setServerBasePath(targetPath));
        }
    }

    /** Подтверждает активный бандл и удаляет остальные, кроме предыдущего. */
    public static synchronized void confirmReady(Context context) {
        if (context == null) {
            return;
        }
        // Clears the pending flag and counter, then deletes every entry under the bundles root
        // except the active and previous bundles, leaving at most two on disk. Absolute paths are
        // compared, matching how activateBundle stores them.
        SharedPreferences prefs = otaPrefs(context);
        String activePath = prefs.getString(KEY_ACTIVE_PATH, null);
        String prevPath = prefs.getString(KEY_PREV_PATH, null);
        prefs.edit()
            .putBoolean(KEY_PENDING_CONFIRM, false)
            .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
            .apply();

        File bundlesRoot = getBundlesRoot(context);
        File[] children = bundlesRoot.listFiles();
        if (children != null) {
            for (File child : children) {
                String childPath = child.getAbsolutePath();
                if (!childPath.equals(activePath) && !childPath.equals(prevPath)) {
                    deleteRecursive(child);
                }
            }
        }
    }

    /** Откат на предыдущий бандл или на встроенный build. */
    public static synchronized void rollbackIfUnconfirmed(Context context, Bridge bridge, String reason) {
        if (context == null) {
            return;
        }
        // A confirmed bundle is never rolled back here; a null reason is recorded as "timeout".
        SharedPreferences prefs = otaPrefs(context);
        if (!prefs.getBoolean(KEY_PENDING_CONFIRM, false)) {
            return;
        }
        String activePath = prefs.getString(KEY_ACTIVE_PATH, null);
        String prevPath = prefs.getString(KEY_PREV_PATH, null);
        String prevVersion = prefs.getString(KEY_PREV_VERSION, null);
        long prevVersionCode = prefs.getLong(KEY_PREV_VERSION_CODE, 0L);

        SharedPreferences.Editor editor = prefs.edit()
            .putBoolean(KEY_PENDING_CONFIRM, false)
            .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
            .putString(KEY_LAST_ROLLBACK_REASON, reason == null ? "timeout" : reason);

        // Same choice as the boot-time rollback, but also applied live. The WebView switches to
        // prevPath, or to the built-in "public" asset folder when no usable previous bundle
        // exists.
        if (isValidBundleDir(prevPath)) {
            editor.putString(KEY_ACTIVE_PATH, prevPath);
            if (prevVersion != null) {
                editor.putString(KEY_ACTIVE_VERSION, prevVersion);
            }
            editor.putLong(KEY_ACTIVE_VERSION_CODE, prevVersionCode);
            editor.remove(KEY_PREV_PATH).remove(KEY_PREV_VERSION).remove(KEY_PREV_VERSION_CODE);
            editor.apply();
            setCapServerBasePathPref(context, prevPath);
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().post(() -> bridge.setServerBasePath(prevPath));
            }
        } else {
            editor.remove(KEY_ACTIVE_PATH)
                .remove(KEY_ACTIVE_VERSION)
                .remove(KEY_ACTIVE_VERSION_CODE)
                .remove(KEY_PREV_PATH)
                .remove(KEY_PREV_VERSION)
                .remove(KEY_PREV_VERSION_CODE);
            editor.apply();
            setCapServerBasePathPref(context, null);
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().post(() -> bridge.setServerAssetPath("public"));
            }
        }

        // The failed bundle's files are removed only after the switch, and never when it is the
        // directory just restored.
        if (activePath != null && !activePath.equals(prevPath)) {
            deleteRecursive(new File(activePath));
        }
    }

    /** Сброс OTA на встроенный build. */
    public static synchronized void resetToBuiltIn(Context context, Bridge bridge) {
        if (context == null) {
            return;
        }
        // Drops all OTA state, confirmed or not, and records "manual_reset". It then deletes the
        // whole bundles root and, with a live Bridge, reloads from the "public" assets.
        otaPrefs(context).edit()
            .remove(KEY_ACTIVE_PATH)
            .remove(KEY_ACTIVE_VERSION)
            .remove(KEY_ACTIVE_VERSION_CODE)
            .remove(KEY_ACTIVE_NATIVE_CODE)
            .remove(KEY_PREV_PATH)
            .remove(KEY_PREV_VERSION)
            .remove(KEY_PREV_VERSION_CODE)
            .putBoolean(KEY_PENDING_CONFIRM, false)
            .putInt(KEY_PENDING_BOOT_ATTEMPTS, 0)
            .putString(KEY_LAST_ROLLBACK_REASON, "manual_reset")
            .apply();
        setCapServerBasePathPref(context, null);
        deleteRecursive(getBundlesRoot(context));
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().post(() -> bridge.setServerAssetPath("public"));
        }
    }

    /** Подмешать активную версию OTA в JSON статуса. */
    public static void appendStatusToJson(Context context, JSObject target) {
        if (context == null || target == null) {
            return;
        }
        // Version fields are added only for a usable active bundle: an empty version string or a
        // versionCode of 0 is omitted. otaPendingConfirm is always written, and the rollback
        // reason only when one is stored.
        SharedPreferences prefs = otaPrefs(context);
        String activePath = prefs.getString(KEY_ACTIVE_PATH, null);
        if (isValidBundleDir(activePath)) {
            String version = prefs.getString(KEY_ACTIVE_VERSION, "");
            long versionCode = prefs.getLong(KEY_ACTIVE_VERSION_CODE, 0L);
            if (version != null && !version.isEmpty()) {
                target.put("activeOtaVersion", version);
            }
            if (versionCode > 0L) {
                target.put("activeOtaVersionCode", versionCode);
            }
        }
        target.put("otaPendingConfirm", prefs.getBoolean(KEY_PENDING_CONFIRM, false));
        String lastRollback = prefs.getString(KEY_LAST_ROLLBACK_REASON, "");
        if (lastRollback != null && !lastRollback.isEmpty()) {
            target.put("otaLastRollbackReason", lastRollback);
        }
    }
}
