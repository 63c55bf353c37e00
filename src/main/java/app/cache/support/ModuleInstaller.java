/*
 * Installs a named module by unpacking a zip bundled in the app's own APK onto external storage.
 * checkAndInstallModule asks for tree access to Android/data when it is not held; otherwise it
 * collects cache entries for the target package and installs through them.
 * requestPermissionAndInstall asks for the storage permission if needed, otherwise it installs
 * with no cache map. installModule does the work through TaskExecutor, writes each entry with
 * copyStreamToProvider, toasts the result and always dismisses the listener's progress dialog.
 */
package app.cache.support;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import app.cache.uri.CacheDirs;
import app.cache.uri.CacheEntry;
import app.cache.uri.StorageNode;

import app.cache.callback.CompletionListener;
import app.cache.callback.StreamProvider;
import app.cache.model.ModuleInfo;

import com.norridex.dtpk.app.GameModuleUseNative;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ModuleInstaller {

    public static void checkAndInstallModule(
            final Activity activity,
            final String packageName,
            final ModuleInfo module,
            final int requestCode,
            final CompletionListener listener) {

        // When access is missing, only the request is made and nothing is installed in this call.
        if (!CacheDirs.hasAccess(activity, CacheDirs.DATA_PATH)) {

            File root = new File(Environment.getExternalStorageDirectory(), "Android/data");

            CacheDirs.requestAccess(activity, requestCode,
                    StorageNode.fromUri(activity, CacheDirs.toUri(root)).getUri());
        } else {
            HashMap<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();
            // For example, packageName "com.example.game" gives
            // "Android/data/com.example.game/cache".
            String androidDataDir = String.format("%s/%s/cache", "Android/data", packageName);
            CacheDirs.collectEntries(cacheMap, false, packageName, androidDataDir);
            installModule(activity, packageName, module, cacheMap, listener);
        }
    }

    public static void requestPermissionAndInstall(
            final Activity activity,
            final String packageName,
            final ModuleInfo module,
            final int requestCode,
            final CompletionListener listener) {

        // Runtime permission checks exist only from API 23 (M); on older versions the install
        // starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // A null cacheMap makes the StreamProvider pass false as the third argument of
            // CacheDirs.openOutputStream.
            installModule(activity, packageName, module, null, listener);
        }
    }

    // Extracts the module's zip bundled in the APK onto external storage.
    public static void installModule(
            final Activity activity,
            final String packageName,
            final ModuleInfo module,
            final HashMap<String, CacheEntry> cacheMap,
            final CompletionListener listener) {

        // With no module there is nothing to install, so the dialog is closed right away on the
        // caller's thread.
        if (module == null) {
            listener.dismissProgressDialog();
            return;
        }

        // executeCached uses a pool thread only when called from the main thread; from any other
        // thread the task runs inline and this call blocks until it finishes.
        TaskExecutor.getInstance().executeCached(new Runnable() {
            @Override
            public void run() {
                // Called before extraction starts, whether or not extraction later succeeds.
                GameModuleUseNative.useModule(module.name, 0);

                try {
                    // One buffer serves both the read of the bundled zip and every entry copy. The
                    // whole inner zip is loaded into memory first, so ZipInputStream can read it
                    // after the APK is closed.
                    byte[] buffer = new byte[4096];
                    File file = new File(activity.getApplicationInfo().sourceDir);
                    ZipFile zipFile = new ZipFile(file);
                    // For example, module name "skin1" gives entry
                    // "androidx/appcompat/app/skin1.zip". A missing entry makes getInputStream
                    // throw, which ends in the failure toast.
                    ZipEntry zipEntry = zipFile.getEntry(String.format("androidx/appcompat/app/%s.zip", module.name));

                    InputStream streamInput = zipFile.getInputStream(zipEntry);


                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileUtils.copyStreamWithBuffer(streamInput, baos, buffer);
                    streamInput.close();
                    zipFile.close();

                    byte[] resData = baos.toByteArray();

                    ByteArrayInputStream inputStream = new ByteArrayInputStream(resData);

                    ZipInputStream zis = new ZipInputStream(inputStream);

                    while ((zipEntry = zis.getNextEntry()) != null) {

                        String entryFileName = zipEntry.getName();
                        if (zipEntry.isDirectory()) {
                            continue;
                        }

                        // Strips a leading "/sdcard/" or "sdcard/" so the rest resolves under the
                        // external storage root. "sdcard/Android/data/x/cache/a.bin" becomes
                        // "<external>/Android/data/x/cache/a.bin".
                        if (entryFileName.startsWith("/sdcard/")) {
                            entryFileName = entryFileName.substring("/sdcard/".length());
                        } else if (entryFileName.startsWith("sdcard/")) {
                            entryFileName = entryFileName.substring("sdcard/".length());
                        }

                        final File targetFile = new File(Environment.getExternalStorageDirectory(), entryFileName);
                        try {
                            // zis reports end of stream at the end of the current entry, so each
                            // call writes exactly one file.
                            FileUtils.copyStreamToProvider(zis, buffer, new StreamProvider() {
                                @Override
                                public OutputStream open(long offset) throws Exception {
                                    // offset is non-zero only when copyStreamToProvider reopens
                                    // after bytes were already written, so the last argument
                                    // separates a first open from a resumed one.
                                    return CacheDirs.openOutputStream(cacheMap, targetFile.getAbsolutePath(), cacheMap != null, false, offset != 0);
                                }
                            });
                        } catch (Exception e) {
                            //在此文件报的错误先忽略
                            if (targetFile.getAbsolutePath().contains("UnityCache")) {
                                continue;
                            }
                            // Any failure outside a "UnityCache" path aborts the remaining entries
                            // and ends in the failure toast.
                            throw e;
                        }
                    }
                    zis.close();

                    ToastHelper.getInstance().showLongText("使用成功，请重启游戏生效~");
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.getInstance().showLongText("使用失败~");
                }
                // Reached after either toast, so the progress dialog is closed on the worker
                // thread on both success and failure.
                listener.dismissProgressDialog();
            }
        });
    }
}
