/*
 * Abstract handle on a document Uri, with queries for its state and operations on its children.
 * fromUri picks a folder or a single-file implementation, and each node keeps the node it was
 * reached from. CacheDirs walks and grows a granted tree through child and childWithMime, and
 * lists a folder through listChildren.
 */
package app.cache.uri;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A file or folder reached through a document Uri.
 */
public abstract class StorageNode {

    /**
     * Null for a node built by fromUri, that is, for the top of a tree or a lone document.
     */
    protected final StorageNode parent;

    protected StorageNode(StorageNode parent) {
        this.parent = parent;
    }

    // A tree Uri gives its top folder, whose children can be reached; any other Uri a single document.
    public static StorageNode fromUri(Context context, Uri uri) {
        if (DocumentsContract.isTreeUri(uri)) {
            // A tree Uri names a grant, not a document; building the document Uri of the tree's
            // own root id from it keeps the tree in the Uri, so the children built from it stay
            // under the same grant.
            return new UriDirectory(null, context,
                    DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));
        }
        return new UriFile(null, context, uri);
    }

    public abstract boolean exists();

    public abstract boolean isDirectory();

    // The existing child of that name, or null.
    public abstract StorageNode child(String name);

    // A new child of that name and MIME type, or null.
    public abstract StorageNode childWithMime(String name, String type);

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract String getName();

    public abstract String getMimeType();

    public abstract Uri getUri();

    public abstract boolean isVirtual();

    public abstract boolean canDelete();

    public abstract boolean isLocal();

    public abstract long length();

    public abstract long lastModified();

    public abstract StorageNode[] listChildren();

    public abstract boolean renameTo(String name);
}
