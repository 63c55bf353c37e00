/*
 * Maps plain file paths under the external storage root to documents of the system's storage
 * provider, so that files in folders under Android/data can be written through a tree grant.
 * hasAccess and requestAccess deal with the grant. collectEntries seeds a map keyed by absolute
 * path with the granted tree's top folder and one folder's children. openOutputStream then
 * resolves or creates each file through entry, which walks up parent folders until it meets a key
 * of that map and caches every document it finds on the way back down. Without documents,
 * openOutputStream writes plain files instead.
 */
package app.cache.uri;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.norridex.dtpk.app.DTPKApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The external storage as the system's documents provider shows it, for the folders under
 * Android/data that other apps own. Paths are relative to the external storage root unless they
 * are absolute file paths.
 */
public class CacheDirs {

    /**
     * Only documents of this authority are built here; UriOps.isLocal also tests a Uri against it.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static final String DATA_PATH = "Android/data";

    // The tree Uri of the primary storage's root; a folder's relative path, encoded, follows it.
    public static final String treeUriPrefix = "content://" + AUTHORITY + "/tree/primary%3A";

    /**
     * Every document query and stream open below goes through the application instance held by
     * DTPKApp, so that instance must be set before any call that reaches the provider.
     */
    private static Context context() {
        return DTPKApp.instance;
    }

    private static File root() {
        return Environment.getExternalStorageDirectory();
    }

    public static Uri treeUri(String path) {
        // For example, "Android/data" gives a tree Uri whose suffix "primary%3AAndroid%2Fdata"
        // decodes back to the path, as CacheDirsTest checks against treeUriPrefix.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    // The document Uri of a file under the external storage root.
    public static Uri toUri(File file) {
        // The root's prefix is cut off by length, so the file must lie under the root: with root
        // /storage/emulated/0, the file /storage/emulated/0/Android/data/pkg/a.txt leaves
        // "/Android/data/pkg/a.txt", and the leading slash is then dropped to form the id
        // "primary:Android/data/pkg/a.txt".
        String path = file.getAbsolutePath().substring(root().getAbsolutePath().length());
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path.replaceFirst("^/", ""));
    }

    // True when a read and write grant on the folder's tree was persisted.
    public static boolean hasAccess(Context context, String path) {
        Uri uri = treeUri(path);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Matching is on the exact tree Uri, so a grant on Android/data does not count for
            // Android/data/pkg, nor the reverse, and a read-only grant is not enough.
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    // Opens the system folder picker at initialUri; its answer comes to onActivityResult.
    public static void requestAccess(Activity activity, int requestCode, Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Puts into the map the granted tree's top folder, which is Android/data/packageName when
     * packageTree is set and Android/data otherwise, then the folder at path and its children,
     * where they exist.
     */
    public static void collectEntries(HashMap<String, CacheEntry> map, boolean packageTree, String packageName, String path) {
        // With packageTree set and packageName "pkg" this is "Android/data/pkg"; otherwise the
        // whole Android/data tree.
        String treePath = packageTree ? DATA_PATH + "/" + packageName : DATA_PATH;
        // The top folder is stored first because entry's upward walk stops only at a key of the
        // map; without it, no path below could be resolved.
        map.put(new File(root(), treePath).getAbsolutePath(), new CacheEntry(StorageNode.fromUri(context(), treeUri(treePath))));
        File dir = new File(root(), path);
        // A null MIME type makes entry only look up, never create, so a missing folder at path
        // yields null and no children are added.
        CacheEntry entry = entry(map, dir, null);
        if (entry != null) {
            // Only one level is listed here; deeper files are found later by entry, one folder at
            // a time, and then cached.
            for (StorageNode child : entry.node.listChildren()) {
                map.put(new File(dir, child.getName()).getAbsolutePath(), new CacheEntry(child));
            }
        }
    }

    /**
     * Opens the file at the absolute path for writing. Through documents, the file and its
     * missing parent folders are created under a folder of the map, and each document found is
     * kept in the map, and its old bytes past what is written stay only when keepOldBytes is set;
     * else it is a plain file, its parent folders made.
     */
    public static OutputStream openOutputStream(HashMap<String, CacheEntry> map, String path, boolean useDocuments,
                                                boolean keepOldBytes, boolean append) throws Exception {
        File file = new File(path);
        // In plain-file mode keepOldBytes plays no part: append alone decides whether old bytes
        // stay, and the result of mkdirs is not checked.
        if (!useDocuments) {
            file.getParentFile().mkdirs();
            return new FileOutputStream(file, append);
        }
        // Passing a MIME type makes entry create the file if it is missing, and it creates any
        // missing parent folders as directories on the way.
        CacheEntry entry = entry(map, file, "application/octet-stream");
        if (entry == null) {
            // Null comes back when the path is not below any folder of the map, or when a lookup
            // or a create fails.
            throw new FileNotFoundException(path);
        }
        // Append wins over keepOldBytes: "wa" appends, "w" is used when old bytes are to be kept,
        // and "wt" asks for truncation. In the test, "old data" opened with neither flag and given
        // "new" becomes "new", and a second open with append adds "+more".
        return context().getContentResolver().openOutputStream(entry.node.getUri(), append ? "wa" : keepOldBytes ? "w" : "wt");
    }

    // The file's document from the map, else found in (or, given a MIME type, created in) its
    // parent's; null where it can't be had.
    private static CacheEntry entry(HashMap<String, CacheEntry> map, File file, String mimeType) {
        CacheEntry entry = map.get(file.getAbsolutePath());
        File parentFile = file.getParentFile();
        // A cached hit returns at once. Reaching the filesystem root without a hit returns null,
        // which means the file lies under no folder of the map.
        if (entry != null || parentFile == null) {
            return entry;
        }
        // In create mode the parent is asked for as a directory, so for
        // /root/Android/data/pkg/cache/x.dat with only Android/data mapped, the walk creates or
        // finds pkg, then cache, then x.dat. In lookup mode every level only looks.
        CacheEntry parent = entry(map, parentFile, mimeType == null ? null : Document.MIME_TYPE_DIR);
        if (parent == null) {
            return null;
        }
        // An existing child is looked up before any create, so a second open reuses the document
        // and does not add a renamed duplicate; CacheDirsTest checks that the folder still holds
        // one file.
        StorageNode node = parent.node.child(file.getName());
        if (node == null && mimeType != null) {
            node = parent.node.childWithMime(file.getName(), mimeType);
        }
        if (node == null) {
            return null;
        }
        entry = new CacheEntry(node);
        // Caching every resolved level means later opens of files in the same folder make no query
        // for it.
        map.put(file.getAbsolutePath(), entry);
        return entry;
    }
}
