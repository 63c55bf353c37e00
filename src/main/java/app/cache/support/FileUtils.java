/*
 * File and stream helpers for copying assets, files and streams to disk, including a resumable
 * copy into provider-supplied outputs. They also format sizes, speeds and percentages, handle
 * extensions and delete recursively. Most write paths end in copyStreamWithBuffer, which always
 * closes the output once the input is drained, so callers only decide whether the input is closed.
 * Copy failures propagate to the caller, while the close and delete helpers print exceptions and
 * swallow them.
 */
package app.cache.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import app.cache.callback.StreamProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    public static final long BYTES_PER_KB = 1024;
    public static final long BYTES_PER_MB = 1024 * BYTES_PER_KB;
    /**
     * Long arithmetic throughout, so BYTES_PER_GB is 1073741824 without int overflow and the
     * formatters compare long values directly.
     */
    public static final long BYTES_PER_GB = 1024 * BYTES_PER_MB;


    public static final String PNG_SUFFIX = ".png";
    public static final String ZIP_SUFFIX = ".zip";

    //创建jpg
    public static File createExternalJpgFile(Context context, String fileType, String appName, String fileName, String toastMessage) {
        File file = null;

        // Without mounted external storage nothing is created; control falls through to the toast
        // and null is returned.
        boolean haveExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (haveExternalStorage) {
            File appRootFolder = context.getExternalFilesDir(fileType);
            if (appRootFolder != null && !appRootFolder.exists()) {
                appRootFolder.mkdirs();
            }

            if (!TextUtils.isEmpty(appName)) {
                appRootFolder = new File(appRootFolder, appName);
                if (!appRootFolder.exists()) {
                    appRootFolder.mkdirs();
                }
            }
            // For example, fileName "shot" gives "<dir>/<appName>/shot.jpg". An existing file is
            // returned as it is, without truncation.
            file = new File(appRootFolder, fileName + ".jpg");
            try {
                if ((!file.exists())) {
                    file.createNewFile();
                }

                return file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both when storage is not mounted and when createNewFile throws.
        ToastHelper.getInstance().showLongText(toastMessage);

        return null;
    }

    //关闭流
    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored, and close failures are printed rather than rethrown.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyAssetToFile(Context context, String assetName, File file, boolean closeStream) throws Exception {
        AssetManager manager = context.getAssets();
        // The asset stream is closed only when closeStream is true; the file's output stream is
        // always closed by copyStreamWithBuffer.
        InputStream inputStream = manager.open(assetName);
        writeStreamToFile(inputStream, file, closeStream);
    }

    public static void copyAssetToPath(Context context, String assetName, String path, boolean closeStream) throws Exception {

        File file = new File(path);
        copyAssetToFile(context, assetName, file, closeStream);
    }

    public static void copyFile(File srcFile, File dstFile) throws Exception {

        FileInputStream fis = null;

        try {

            dstFile.getParentFile().mkdirs();

            fis = new FileInputStream(srcFile);

            // The finally close matters when writeStreamToFile fails before copying, for example
            // if the destination cannot be opened; otherwise fis is already closed here.
            writeStreamToFile(fis, dstFile, true);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeQuietly(fis);
        }
    }

    public static void writeStreamToFile(InputStream stream, File file, boolean closeStream) throws Exception {
        // Creates the file or truncates an existing one before any byte is copied.
        OutputStream outputStream = new FileOutputStream(file);
        copyStream(stream, outputStream, closeStream);
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream, boolean closeStream) throws Exception {

        // A fresh 8 KB buffer per call, unlike callers of copyStreamWithBuffer that pass in a
        // shared one.
        byte[] copyBuffer = new byte[8 * 1024];

        copyStreamWithBuffer(inputStream, outputStream, copyBuffer);

        if (closeStream) {
            inputStream.close();
        }
    }

    // Copies everything and always closes the output stream, not the input stream.
    public static void copyStreamWithBuffer(InputStream inputStream, OutputStream outputStream, byte[] copyBuffer)
            throws Exception {

        int lenght;

        while ((lenght = inputStream.read(copyBuffer)) != -1) {
            outputStream.write(copyBuffer, 0, lenght);
            outputStream.flush();
        }

        // Closing the output here is the reason callers never close their ByteArrayOutputStream or
        // FileOutputStream themselves.
        outputStream.close();
    }

    public static void writeStreamToPath(InputStream inputStream, String path, boolean closeStream) throws Exception {

        File file = new File(path);
        writeStreamToFile(inputStream, file, closeStream);
    }

    // Writes through streams from the provider; on a "Bad file descriptor" IOException
    // a new stream is requested at the current offset and the chunk is written again.
    public static void copyStreamToProvider(InputStream in, byte[] buffer, StreamProvider sp) throws Exception {
        int lenght = 0;

        // wroteBytes grows after each successful write call and is the offset handed to sp.open.
        // For example, after two 4096-byte chunks, a failure while writing the third reopens at
        // 8192 and writes that chunk again.
        long wroteBytes = 0;
        OutputStream out = null;
        while ((lenght = in.read(buffer)) != -1) {
            // Retries the current chunk, each time with a fresh stream from sp, until it is
            // written or some other exception escapes.
            for (; ; ) {
                try {
                    if (out == null) {

                        out = sp.open(wroteBytes);
                    }

                    out.write(buffer, 0, lenght);
                    wroteBytes += lenght;

                    out.flush();
                    break;

                } catch (Exception e) {
                    // The failed stream is closed before either reopening or rethrowing.
                    closeQuietly(out);

                    String msg = e.getMessage();

                    if (e instanceof IOException && (msg != null) && msg.contains("Bad file descriptor")) {
                        out = null;
                    } else {
                        throw e;
                    }
                }
            }
        }

        // If in was empty, sp.open was never called and out is still null, so no output is created
        // and this does nothing.
        closeQuietly(out);
    }

    //格式化大小
    public static String formatSize(long size) {
        String result;

        // For example, 500 gives "500 B", and 1536 gives 1536/1024 = 1.5, printed as "1.5 KB".
        // Negative sizes fall in the first branch and print as bytes.
        if (size < BYTES_PER_KB) {
            result = String.format(Locale.ENGLISH, "%d B", size);
        } else if (size < BYTES_PER_MB) {
            result = String.format(Locale.ENGLISH, "%.1f KB", size * 1f / BYTES_PER_KB);
        } else if (size < BYTES_PER_GB) {
            result = String.format(Locale.ENGLISH, "%.1f MB", size * 1f / BYTES_PER_MB);
        } else {
            result = String.format(Locale.ENGLISH, "%.1f GB", size * 1f / BYTES_PER_GB);
        }
        return result;
    }

    //格式化网速
    public static String formatSpeed(long speed) {
        String result;
        // Same thresholds as formatSize, with no space before the unit and a "/S" suffix; 2097152
        // gives "2.0MB/S".
        if (speed < BYTES_PER_KB) {
            result = String.format(Locale.ENGLISH, "%dB/S", speed);
        } else if (speed < BYTES_PER_MB) {
            result = String.format(Locale.ENGLISH, "%.1fKB/S", speed * 1f / BYTES_PER_KB);
        } else if (speed < BYTES_PER_GB) {
            result = String.format(Locale.ENGLISH, "%.1fMB/S", speed * 1f / BYTES_PER_MB);
        } else {
            result = String.format(Locale.ENGLISH, "%.1fGB/S", speed * 1f / BYTES_PER_GB);
        }

        return result;
    }

    //格式化进度
    public static String formatPercent(long current, long total) {
        // A zero total becomes 1, so current 5 with total 0 prints "500.0%". Current 50 with total
        // 200 prints "25.0%".
        if (total == 0L) total = 1L;
        return String.format(Locale.ENGLISH, "%.1f%%", current * 100f / (total * 1f));
    }

    //返回没有后缀的文件名
    public static String getFileNameWithoutExtension(File file) {
        String fileName = file.getName();
        return removeExtension(fileName);
    }

    //去除文件后缀
    public static String removeExtension(String fileName) {
        String name;

        // Only the last dot counts, so "archive.tar.gz" gives "archive.tar"; a name with no dot is
        // returned unchanged.
        int lastIndex = fileName.lastIndexOf(".");

        if (lastIndex > -1) {
            name = fileName.substring(0, lastIndex);
        } else {
            name = fileName;
        }
        return name;
    }

    public static String getExtension(String fileName, String defaultExtension) {
        int lastIndex = fileName.lastIndexOf(".");

        String extension;
        if (lastIndex >= 0) {
            // The result keeps the dot, as in ".png" from "a.png", matching the form of
            // PNG_SUFFIX.
            extension = fileName.substring(lastIndex);
        } else {
            extension = defaultExtension;
        }

        return extension;
    }

    public static void deleteRecursively(File path) {

        try {

            // Children go first because File.delete only removes empty directories. If listFiles
            // returns null, the directory itself is still attempted, and the boolean result of
            // delete is ignored.
            if (path.isDirectory()) {
                File[] lst = path.listFiles();

                if (lst != null) {
                    for (File child : lst) {
                        deleteRecursively(child);
                    }
                }
            }
            path.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deletePath(String path) {
        try {
            // deleteRecursively already catches its own failures; this catch also covers a null
            // path, for which new File throws.
            deleteRecursively(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
