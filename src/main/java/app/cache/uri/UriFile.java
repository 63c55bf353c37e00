/*
 * Adapts a single document Uri to StorageNode, answering every query through UriOps with the held
 * context. child, childWithMime, listChildren and renameTo always throw
 * UnsupportedOperationException, so callers must not use them on this node.
 */
package app.cache.uri;

import android.content.Context;
import android.net.Uri;

/**
 * Node backed by a single document Uri; operations on children are not supported.
 */
public class UriFile extends StorageNode {

    /**
     * Never reassigned after construction, because renaming is not supported here.
     */
    private Uri uri;
    private Context context;

    public UriFile(StorageNode parent, Context context, Uri uri) {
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
        // Delegated like any other query, so a UriFile wrapping a directory Uri still reports true
        // here while its child operations throw.
        return UriOps.isDirectory(context, uri);
    }

    @Override
    public StorageNode child(String name) {
        // Throws whatever the Uri points to, without consulting it.
        throw new UnsupportedOperationException();
    }

    @Override
    public StorageNode childWithMime(String name, String type) {
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean renameTo(String name) {
        // Unlike UriDirectory.renameTo, this never returns false; it always throws.
        throw new UnsupportedOperationException();
    }
}
