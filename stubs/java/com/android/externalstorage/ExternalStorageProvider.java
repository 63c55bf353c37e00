/*
 * Serves the files under the external storage root as documents, giving each a MIME type that is
 * either the folder type or application/octet-stream, with the same flags for every file. The
 * system provider instead takes MIME types from file extensions and offers write support only for
 * files it can write.
 */
package com.android.externalstorage;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's external storage documents provider (com.android.externalstorage.documents):
 * the files under Environment.getExternalStorageDirectory() as documents with ids "primary:<path>".
 */
public class ExternalStorageProvider extends DocumentsProvider {
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    // Registers the provider with Robolectric, as the system holds it, over a storage that has
    // its Android/data folder, as a device's has.
    public static void register() {
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
    }

    private static String documentId(File file) {
        String path = file.getAbsolutePath().substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
        return "primary:" + path.replaceFirst("^/", "");
    }

    private static void addRow(MatrixCursor cursor, File file) {
        boolean dir = file.isDirectory();
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Only the root id, document id and flags are filled here, whatever projection is asked
        // for; the system provider follows the projection and fills further columns such as the
        // title and free space.
        MatrixCursor cursor = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS});
        cursor.addRow(new Object[]{"primary", "primary:", Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY});
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        for (File child : children != null ? children : new File[0]) {
            addRow(cursor, child);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    // As the system's provider does, a name already taken gets a number.
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        for (int i = 1; file.exists(); i++) {
            file = new File(file(parentDocumentId), displayName + " (" + i + ")");
        }
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) {
                throw new IOException("not created");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(file.getPath());
        }
        return documentId(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File target = new File(file(documentId).getParentFile(), displayName);
        if (!file(documentId).renameTo(target)) {
            throw new FileNotFoundException(documentId);
        }
        return documentId(target);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith("/") || parentDocumentId.endsWith(":")
                ? parentDocumentId : parentDocumentId + "/");
    }
}
