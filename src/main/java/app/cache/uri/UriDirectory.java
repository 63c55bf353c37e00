/*
 * Adapts a content Uri to StorageNode. Each query is delegated to UriOps, and child lookup,
 * listing and rename go to UriChildResolver, passing the held context. Every child Uri, whatever
 * it points to, is wrapped as another UriDirectory with this node as parent, so navigation can go
 * on downward. Only uri changes after construction, when a rename succeeds.
 */
package app.cache.uri;

import android.content.Context;
import android.net.Uri;

/**
 * Node backed by a tree Uri; children are resolved as further tree nodes.
 */
public class UriDirectory extends StorageNode {

    /**
     * Not final, because renameTo swaps in the Uri returned by the rename and later calls then
     * address the renamed document.
     */
    private Uri uri;
    private Context context;

    public UriDirectory(StorageNode parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean exists() {
        return UriOps.exists(context, uri);
    }

    @Override
    public boolean isDirectory() {
        return UriOps.isDirectory(context, uri);
    }

    @Override
    public StorageNode child(String name) {
        Uri newUri = UriChildResolver.child(context, uri, name);
        // A null Uri from the resolver gives null instead of a node, so callers must check the
        // result.
        return newUri != null ? new UriDirectory(this, context, newUri) : null;
    }

    @Override
    public StorageNode childWithMime(String name, String type) {
        Uri newUri = UriChildResolver.childWithMime(context, uri, name, type);
        // Same null rule as child; type is passed to the resolver unchanged.
        return newUri != null ? new UriDirectory(this, context, newUri) : null;
    }

    @Override
    public boolean canRead() {
        return UriOps.canRead(context, uri);
    }

    @Override
    public boolean canWrite() {
        return UriOps.canWrite(context, uri);
    }

    @Override
    public String getName() {
        return UriOps.getName(context, uri);
    }

    @Override
    public String getMimeType() {
        return UriOps.getMimeType(context, uri);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isVirtual() {
        return UriOps.isVirtual(context, uri);
    }

    @Override
    public boolean canDelete() {
        return UriOps.canDelete(context, uri);
    }

    @Override
    public boolean isLocal() {
        return UriOps.isLocal(context, uri);
    }

    @Override
    public long length() {
        return UriOps.length(context, uri);
    }

    @Override
    public long lastModified() {
        return UriOps.lastModified(context, uri);
    }

    @Override
    public StorageNode[] listChildren() {
        // The resolver must return an array; an empty array gives an empty result, and order is
        // preserved.
        Uri[] newUris = UriChildResolver.listChildren(context, uri);

        StorageNode[] children = new StorageNode[newUris.length];
        for (int i = 0; i < newUris.length; i++) {
            children[i] = new UriDirectory(this, context, newUris[i]);
        }

        return children;
    }

    @Override
    public boolean renameTo(String name) {
        // On failure uri is left unchanged and false is returned.
        Uri newUri = UriChildResolver.renameTo(context, uri, name);
        if (newUri != null) {
            this.uri = newUri;
            return true;
        }
        return false;
    }
}
