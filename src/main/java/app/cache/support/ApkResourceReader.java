/*
 * Reads PNG entries packed inside the app's own APK and returns them as byte arrays. One shared
 * instance opens the APK as a zip in its constructor. readResource adds ".png" when the name lacks
 * it and looks the entry up under a fixed directory in the archive. It then copies the entry into
 * memory through a shared 8 KB buffer.
 */
package app.cache.support;

import com.norridex.dtpk.app.DTPKApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkResourceReader {

    private static volatile ApkResourceReader instance;

    /**
     * Allocated once and reused by every readResource call instead of per read.
     */
    public byte[] buffer = new byte[8 * 1024];

    public ZipFile apkZip;

    public ApkResourceReader() {
        try {
            File apkFile = new File(DTPKApp.instance.getApplicationInfo().sourceDir);
            // If opening fails, the exception is dropped and apkZip stays null, so every later
            // readResource call fails inside its try block and returns null.
            apkZip = new ZipFile(apkFile);
        } catch (Exception e) {
        }
    }

    public static ApkResourceReader getInstance() {

        if (instance == null) {
            synchronized (ApkResourceReader.class) {
                if (instance == null) {
                    instance = new ApkResourceReader();
                }
            }
        }
        return instance;
    }

    public byte[] readResource(String fileName) {
        byte[] resData = null;

        // For example, "icon" becomes "icon.png", while "icon.png" is left unchanged.
        if (!fileName.endsWith(FileUtils.PNG_SUFFIX)) {
            fileName = fileName + FileUtils.PNG_SUFFIX;
        }

        try {
            String path = String.format("androidx/appcompat/app/%s", fileName);
            LogUtil.log("fileName", path);
            ZipEntry entry = apkZip.getEntry(path);

            InputStream in = apkZip.getInputStream(entry);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // copyStreamWithBuffer closes baos but not in, which is why in is closed explicitly
            // next.
            FileUtils.copyStreamWithBuffer(in, baos, buffer);
            in.close();

            resData = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the entry is missing or any read step throws.
        return resData;
    }
}
