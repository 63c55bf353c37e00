/*
 * Robolectric tests of MainActivity's whole flow. They check that config.json is listed and
 * previewed, that an install is refused without the target app at the accepted version code, and
 * that the folder picker and the storage permission each either install a module or close the
 * dialog with nothing written. Each test registers the stub storage provider over a fresh external
 * storage. A module counts as installed when every entry of its zip in the APK is found on disk
 * with the same bytes and the success toast was the last shown.
 */
package com.norridex.dtpk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.dtpkgjfgdt.dtpkdtnp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast text that assertInstalled expects after a successful install.
     */
    private static final String SUCCESS = "使用成功，请重启游戏生效~";
    private File data;

    @Before
    public void setUp() {
        // This also creates Android/data, the folder that assertClosedAndNothingWritten then
        // walks.
        ExternalStorageProvider.register();
        data = new File(Environment.getExternalStorageDirectory(), "Android/data");
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity tapRow(int row) {
        MainActivity activity = start();
        Start.showRows(activity).getChildAt(row).performClick();
        return activity;
    }

    // Every entry of the module's zip in the APK is on the external storage with its bytes.
    private void assertInstalled(String name) throws Exception {
        int count = 0;
        try (ZipFile apk = new ZipFile(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
             ZipInputStream zip = new ZipInputStream(apk.getInputStream(apk.getEntry("androidx/appcompat/app/" + name + ".zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; count++) {
                // Entry names start with "sdcard/", which is cut off to place the entry under the
                // external storage root: "sdcard/Android/data/x/f" is expected at
                // <root>/Android/data/x/f.
                File file = new File(Environment.getExternalStorageDirectory(), entry.getName().substring("sdcard/".length()));
                assertArrayEquals(entry.getName(), zip.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
        // Requiring at least one entry keeps an empty or missing zip from passing with nothing
        // checked.
        assertTrue(count > 0);
        assertEquals(SUCCESS, ShadowToast.getTextOfLatestToast());
    }

    private void assertClosedAndNothingWritten(MainActivity activity) throws Exception {
        Start.waitForInstall(activity);
        assertFalse(MainActivity.getProgressDialog(activity).isShowing());
        // Only regular files count, so the folders that register or a partial install leave behind
        // do not fail the check.
        assertTrue(Files.walk(data.toPath()).noneMatch(Files::isRegularFile));
    }

    @Test
    public void startListsTheModulesOfConfigJsonInOrder() {
        MainActivity activity = start();
        // The app instance that CacheDirs uses as its context must be the Robolectric application.
        assertSame(RuntimeEnvironment.getApplication(), DTPKApp.instance);
        ListView list = Start.showRows(activity);
        String[] names = {"hoverboard", "jetpack", "sneakers"};
        // The rows must follow the order of config.json, one per module.
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.dtpk_module_item_name)).getText().toString());
        }
    }

    @Test
    public void previewShowsEachModulesOwnPicture() {
        ListView list = Start.showRows(start());
        // Each module's preview is expected as a solid picture of its own colour, which is sampled
        // at pixel (32, 32) for rows 0 to 2.
        int[] colors = {Color.rgb(220, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 80, 220)};
        for (int row = 0; row < colors.length; row++) {
            list.getChildAt(row).findViewById(R.id.dtpk_module_item_preview).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            ImageView image = (ImageView) shadowOf(dialog).getView();
            assertEquals(colors[row], ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(32, 32));
        }
    }

    @Test
    public void missingOrOtherVersionOfTheTargetAppOnlyToasts() {
        // 0 stands for no target app installed at all; 35033 is one below the 35034 that the other
        // tests install.
        for (int version : new int[]{0, 35033}) {
            if (version != 0) {
                Start.installTarget(version);
            }
            MainActivity activity = tapRow(0);
            assertEquals("检测到本地未安装2.37.0版本地铁跑酷国际服，请安装后再尝试~", ShadowToast.getTextOfLatestToast());
            // A refused install opens no progress dialog and starts no picker.
            assertNull(MainActivity.getProgressDialog(activity));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void grantedFolderInstallsTheModule() throws Exception {
        Start.installTarget(35034);
        MainActivity activity = tapRow(1);
        // The progress dialog is already showing when the picker opens, before any folder is
        // chosen.
        assertTrue(MainActivity.getProgressDialog(activity).isShowing());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Choosing Android/data matches the tree the install asks for, so the module gets written.
        Start.pick(activity, picker.intent, "Android/data");
        Start.waitForInstall(activity);
        assertFalse(MainActivity.getProgressDialog(activity).isShowing());
        assertInstalled("jetpack");
    }

    @Test
    public void cancelledPickerOrOtherFolderClosesTheDialogAndWritesNothing() throws Exception {
        Start.installTarget(35034);
        // A cancelled picker and a folder outside Android/data must both be treated as a refusal.
        for (String pick : new String[]{"cancel", "Download"}) {
            MainActivity activity = tapRow(0);
            Start.pick(activity, shadowOf(activity).getNextStartedActivityForResult().intent, pick);
            assertClosedAndNothingWritten(activity);
        }
    }

    @Test
    public void beforeAndroid11TheStoragePermissionInstallsOrCloses() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing the SDK to Q sends the tap down the WRITE_EXTERNAL_STORAGE path instead of the
        // folder picker; the finally block restores the real value for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            Start.installTarget(35034);
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            MainActivity denied = tapRow(0);
            // 111 is the request code that the activity uses for this permission.
            assertEquals(111, shadowOf(denied).getLastRequestedPermission().requestCode);
            denied.onRequestPermissionsResult(111, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertClosedAndNothingWritten(denied);

            MainActivity granted = tapRow(2);
            // The permission is granted to the application before the callback, so the activity's
            // later checks and file writes see it as held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            granted.onRequestPermissionsResult(111, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            Start.waitForInstall(granted);
            assertFalse(MainActivity.getProgressDialog(granted).isShowing());
            assertInstalled("sneakers");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
