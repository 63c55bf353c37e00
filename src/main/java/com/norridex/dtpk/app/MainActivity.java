/*
 * Lists modules read from the bundled config.json asset and installs the chosen one into the
 * target game's storage through ModuleInstaller. A click checks the game version, shows a progress
 * dialog, then installs by the storage-access-framework path on Android 11 and later or the
 * storage-permission path otherwise. The item is kept across that round trip, and the result
 * callbacks resume with it. ModuleInstaller reports back through CompletionListener.
 */
package com.norridex.dtpk.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.game.mod.core.adapter.ModuleAdapter;
import app.cache.model.ModuleInfo;
import app.cache.callback.CompletionListener;
import com.game.mod.core.listener.ItemClickListener;
import com.game.mod.core.widget.PreviewImageView;

import app.cache.support.HandlerUtil;
import app.cache.support.ImageCache;
import app.cache.support.LogUtil;
import app.cache.support.ModuleInstaller;
import app.cache.support.ToastHelper;
import app.cache.uri.CacheDirs;

import com.dtpkgjfgdt.dtpkdtnp.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements ItemClickListener<ModuleInfo>, CompletionListener {
    private ListView listView;
    private ModuleAdapter adapter = new ModuleAdapter();
    private List<ModuleInfo> items = new ArrayList<>();
    private AlertDialog progressDialog;
    private Handler handler = new Handler();
    private AlertDialog previewDialog;
    /**
     * Package the modules go into; isAppInstalled also checks its version.
     */
    private static final String PACKAGE_NAME = "com.kiloo.subwaysurf";
    /**
     * Set on click, read by the result callbacks once the user answers a prompt, and cleared after
     * each of them.
     */
    private ModuleInfo pendingItem;
    private static final int REQUEST_CODE_LEGACY_STORAGE = 111;
    private static final int REQUEST_CODE_SAF_ACCESS = 112;

    public static AlertDialog getProgressDialog(MainActivity activity) {
        return activity.progressDialog;
    }

    /**
     * Returns the whole stream as text with "\n" after every line, including a last line that had
     * none. On an error it returns whatever was read so far, and the closes are skipped.
     */
    public static String readStream(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Can be reached off the main thread through CompletionListener. Dialogs must be touched on
     * the main thread, so it runs directly there and otherwise posts to handler, which binds to
     * the thread that constructs the activity.
     */
    @Override
    public void dismissProgressDialog() {
        Runnable r = new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            HandlerUtil.postDelayed(handler, r, 0);
        }
    }

    /**
     * Only versionCode 35034 counts. A missing package throws inside getPackageInfo and, like any
     * other version, falls through to the toast naming the required version and false.
     */
    public boolean isAppInstalled() {
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            if (pkgInfo.versionCode==35034) {
                return true;
            }
        } catch (Exception e) {
        }
        ToastHelper.getInstance().showLongText("检测到本地未安装2.37.0版本地铁跑酷国际服，请安装后再尝试~");
        return false;
    }

    @Override
    public void onItemClick(View view, int position, ModuleInfo item) {
        // -2 is not a list index; it selects showing the module's preview image instead of
        // installing.
        if (position == -2) {
            // Keeps at most one preview open, closing the earlier one before the reference is
            // replaced.
            if (previewDialog != null) {
                previewDialog.dismiss();
            }
            PreviewImageView imageView = new PreviewImageView(this, 1, 1);
            imageView.setImageDrawable(ImageCache.getInstance().getDrawable(item.zipName));
            previewDialog = new AlertDialog.Builder(this).setView(imageView).show();
        } else {
            if (!isAppInstalled()) {
                return;
            }
            // Saved first because both install paths may leave for a permission prompt or folder
            // picker and resume in the callbacks below.
            pendingItem = item;
            // Shown before installing so the installer's completion callback has a dialog to
            // close.
            showProgressDialog();
            if (isAndroid11OrLater()) {
                ModuleInstaller.checkAndInstallModule(this, PACKAGE_NAME, item, REQUEST_CODE_SAF_ACCESS, this);
            } else {
                ModuleInstaller.requestPermissionAndInstall(this, PACKAGE_NAME, item, REQUEST_CODE_LEGACY_STORAGE, this);
            }
        }
    }

    public void showProgressDialog() {
        // Closes any dialog still open before the field is overwritten, so none is left without a
        // reference.
        dismissProgressDialog();
        progressDialog = new AlertDialog.Builder(this).setView(new ProgressBar(this)).create();
        progressDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.log("onActivityResult", requestCode, resultCode);
        if (REQUEST_CODE_SAF_ACCESS == requestCode) {
            // A cancelled picker can deliver null data; the resulting exception is caught below
            // and closes the dialog.
            try {
                Uri uri = data.getData();
                String uriStr = uri.toString();
                String prefix = CacheDirs.treeUriPrefix;
                if (!uriStr.startsWith(prefix)) {
                    dismissProgressDialog();
                } else {
                    // Keeps what follows the tree-URI prefix and URL-decodes it, so a chosen
                    // "Android%2Fdata" compares equal to "Android/data".
                    String path = uriStr.substring(prefix.length());
                    path = URLDecoder.decode(path);
                    
                    // Only that exact folder is accepted; a subfolder or any other folder ends the
                    // flow.
                    if (TextUtils.equals(path, "Android/data")) {
                        // Keeps only the read and write grant bits from the result, so the grant
                        // persists across restarts, then retries the install with the saved item
                        // now that access exists.
                        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        ModuleInstaller.checkAndInstallModule(this, PACKAGE_NAME, pendingItem, REQUEST_CODE_SAF_ACCESS, this);
                    } else {
                        dismissProgressDialog();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
            // Cleared in every outcome, including errors; the retry has already received the item.
            pendingItem = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtpk_main_layout);
        listView = findViewById(R.id.dtpk_main_layout_list);
        adapter.setInflater(LayoutInflater.from(this));
        try {
            // Each entry needs string fields name and zipName. A bad entry stops parsing there,
            // keeping the items added before it, and the list is still bound below.
            InputStream inputStream = getAssets().open("config.json");
            String json = readStream(inputStream);
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.name = jsonObject.getString("name");
                moduleInfo.zipName = jsonObject.getString("zipName");
                items.add(moduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each row's click reaches onItemClick with the row's ModuleInfo.
        adapter.setItemClickListener(this);
        adapter.setItems(items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes both dialogs so neither outlives the activity's window.
        dismissProgressDialog();
        if (previewDialog != null) {
            previewDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtil.log("onRequestPermissionsResult", requestCode);
        if (REQUEST_CODE_LEGACY_STORAGE == requestCode) {
            // Checks the permission state directly rather than grantResults; when granted, it
            // resumes installation with the saved item.
            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ModuleInstaller.requestPermissionAndInstall(this, PACKAGE_NAME, pendingItem, REQUEST_CODE_LEGACY_STORAGE, this);
            } else {
                dismissProgressDialog();
            }
            // Cleared whether or not permission was granted.
            pendingItem = null;
        }
    }
}
