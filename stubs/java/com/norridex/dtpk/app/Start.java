package com.norridex.dtpk.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.uri.CacheDirs;

import com.android.externalstorage.ExternalStorageProvider;
import com.dtpkgjfgdt.dtpkdtnp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The start, run by Robolectric as the device (mvn -B test -Dtest=Start). It makes DTPKApp and
 * MainActivity as Android does, prints the module rows and saves target/start.png, then plays the
 * user's and the device's part, as the system properties say:
 * -Dversion=N the target app is installed at versionCode N (by default it is not installed);
 * -Dpreview=N taps row N's preview and saves the dialog as target/preview-N.png;
 * -Dtap=N taps row N; the folder picker, if it opens, answers with -Dpick=PATH (Android/data by
 * default), or cancel; then it prints the toasts shown and the files under Android/data.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String TARGET_PACKAGE = "com.kiloo.subwaysurf";

    @Test
    public void start() throws Exception {
        ExternalStorageProvider.register();
        if (System.getProperty("version") != null) {
            installTarget(Integer.parseInt(System.getProperty("version")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = showRows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.dtpk_module_item_name);
            System.out.println("row " + i + ": " + name.getText());
        }
        screenshot(activity.getWindow().getDecorView(), "start.png");
        if (System.getProperty("preview") != null) {
            int row = Integer.parseInt(System.getProperty("preview"));
            list.getChildAt(row).findViewById(R.id.dtpk_module_item_preview).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "preview-" + row + ".png");
        }
        if (System.getProperty("tap") != null) {
            list.getChildAt(Integer.parseInt(System.getProperty("tap"))).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker != null) {
                System.out.println("folder picker opened: " + picker.intent.getAction());
                pick(activity, picker.intent, System.getProperty("pick", CacheDirs.DATA_PATH));
            }
            waitForInstall(activity);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            File data = new File(Environment.getExternalStorageDirectory(), CacheDirs.DATA_PATH);
            try (Stream<Path> files = Files.walk(data.toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("file: " + f + " " + f.toFile().length() + " bytes"));
            }
        }
    }

    public static void installTarget(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET_PACKAGE;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    // Lays the screen out, so the list holds its rows.
    public static ListView showRows(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.dtpk_main_layout_list);
    }

    // Answers the folder picker as the system does: the tree of the path, granted, or a cancel.
    public static void pick(Activity activity, Intent picker, String path) {
        if ("cancel".equals(path)) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri tree = CacheDirs.treeUri(path);
        Intent result = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    // Runs the main looper until the progress dialog has closed, ten seconds at the most.
    public static void waitForInstall(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = MainActivity.getProgressDialog(activity);
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
