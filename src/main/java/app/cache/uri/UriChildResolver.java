/*
 * Static helpers that work on the children of a tree-based document Uri through DocumentsContract.
 * A lookup by name and a full listing share one child query, while creation and renaming go to the
 * provider directly; every failure is turned into null or an empty result instead of an exception.
 */
package app.cache.uri;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds, creates and renames the children of a document reached through a tree Uri.
 */
public class UriChildResolver {

    // The child document of that display name, or null.
    public static Uri child(Context context, Uri uri, String name) {
        List<Uri> children = children(context, uri, name);
        // When several children share the display name, the first row in the provider's order
        // wins.
        return children.isEmpty() ? null : children.get(0);
    }

    public static Uri childWithMime(Context context, Uri uri, String name, String type) {
        try {
            // Any exception, such as the provider refusing the create, becomes null. A provider
            // may also rename on a clash, so the new document's name can differ from the name
            // asked for.
            return DocumentsContract.createDocument(context.getContentResolver(), uri, type, name);
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri[] listChildren(Context context, Uri uri) {
        return children(context, uri, null).toArray(new Uri[0]);
    }

    /**
     * The Uri returned is the document's new one, since a provider may change the id on rename; on
     * failure it is null.
     */
    public static Uri renameTo(Context context, Uri uri, String name) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
        } catch (Exception e) {
            return null;
        }
    }

    // The children of the document, only those of that display name where a name is given.
    private static List<Uri> children(Context context, Uri uri, String name) {
        List<Uri> result = new ArrayList<>();
        // The Uri must carry a tree, as the ones built by StorageNode.fromUri do, since the
        // children are queried through it.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        String[] projection = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME};
        // The projection fixes the column order that the loop relies on: column 0 is the id and
        // column 1 is the display name.
        try (Cursor cursor = context.getContentResolver().query(childrenUri, projection, (Bundle) null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The name must match exactly, case included, through TextUtils.equals; a null
                // name keeps every row.
                if (name == null || TextUtils.equals(name, cursor.getString(1))) {
                    result.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
                }
            }
        } catch (Exception e) {
            // On an error, the rows read before it are still returned, and a query that fails
            // outright gives an empty list.
            e.printStackTrace();
        }
        return result;
    }
}
