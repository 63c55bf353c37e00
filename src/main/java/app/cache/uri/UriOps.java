/*
 * Answers questions about a single document by querying its provider one column at a time. All
 * reads go through queryString, which turns any failure into null; queryLong turns that null into
 * 0. A missing or unreachable document therefore reads as not existing, with no MIME type, flags
 * of 0, size 0 and time 0. Each call is a fresh query, so canWrite alone makes two: one for the
 * flags and one for the MIME type inside isDirectory.
 */
package app.cache.uri;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

/**
 * What one document tells of itself, read from its provider.
 */
public class UriOps {

    public static boolean exists(Context context, Uri uri) {
        // Existence is judged by whether the id column can be read; any failed query counts as
        // absent.
        return queryString(context, uri, Document.COLUMN_DOCUMENT_ID) != null;
    }

    public static boolean isDirectory(Context context, Uri uri) {
        return Document.MIME_TYPE_DIR.equals(getMimeType(context, uri));
    }

    public static boolean canRead(Context context, Uri uri) {
        // Both a granted read permission and a non-empty MIME type are needed, so a missing
        // document, whose type reads as null, is not readable.
        return hasPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                && !TextUtils.isEmpty(getMimeType(context, uri));
    }

    // A folder is writable when children can be made in it, a file when it supports writing.
    public static boolean canWrite(Context context, Uri uri) {
        // Flags of a missing document read as 0, so canWrite is then false whatever the
        // permission.
        int flags = (int) queryLong(context, uri, Document.COLUMN_FLAGS);
        // A folder needs FLAG_DIR_SUPPORTS_CREATE and a file needs FLAG_SUPPORTS_WRITE; a folder
        // that has only FLAG_SUPPORTS_WRITE is not writable here.
        int needed = isDirectory(context, uri) ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        return hasPermission(context, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) && (flags & needed) != 0;
    }

    public static String getName(Context context, Uri uri) {
        return queryString(context, uri, Document.COLUMN_DISPLAY_NAME);
    }

    public static String getMimeType(Context context, Uri uri) {
        return queryString(context, uri, Document.COLUMN_MIME_TYPE);
    }

    public static boolean isVirtual(Context context, Uri uri) {
        // The isDocumentUri test comes first, so a tree Uri or a non-document Uri is never queried
        // for its flags.
        return DocumentsContract.isDocumentUri(context, uri)
                && (queryLong(context, uri, Document.COLUMN_FLAGS) & Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    public static boolean canDelete(Context context, Uri uri) {
        return (queryLong(context, uri, Document.COLUMN_FLAGS) & Document.FLAG_SUPPORTS_DELETE) != 0;
    }

    // Documents of the external storage provider lie on this device.
    public static boolean isLocal(Context context, Uri uri) {
        // Decided from the authority alone, with no query, so even a Uri that does not exist
        // counts as local.
        return CacheDirs.AUTHORITY.equals(uri.getAuthority());
    }

    public static long length(Context context, Uri uri) {
        return queryLong(context, uri, Document.COLUMN_SIZE);
    }

    public static long lastModified(Context context, Uri uri) {
        return queryLong(context, uri, Document.COLUMN_LAST_MODIFIED);
    }

    private static boolean hasPermission(Context context, Uri uri, int modeFlags) {
        // checkCallingOrSelfUriPermission also counts a permission held by this app itself, not
        // only a Uri grant.
        return context.checkCallingOrSelfUriPermission(uri, modeFlags) == PackageManager.PERMISSION_GRANTED;
    }

    private static long queryLong(Context context, Uri uri, String column) {
        String value = queryString(context, uri, column);
        // A value that is not a whole number makes Long.parseLong throw NumberFormatException,
        // which is outside queryString's catch.
        return value == null ? 0 : Long.parseLong(value);
    }

    // The column's value, or null where the document or the value is missing.
    private static String queryString(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, (Bundle) null, null)) {
            // Only the first row is read, since a single document's query gives one row.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
