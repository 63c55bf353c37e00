/*
 * Robolectric tests of CacheDirs. The first checks the Uris built from paths with no provider
 * involved. The second registers the storage provider from the stubs folder, seeds a map with
 * collectEntries, then writes one existing file twice through documents and reads the result
 * straight from disk.
 */
package app.cache.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CacheDirsTest {

    @Test
    public void pathsMapToDocumentsOfThePrimaryStorage() {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/pkg/a b.txt");
        // The colon, the slashes and the space are percent-encoded as %3A, %2F and %20 in the
        // document id.
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2Fpkg%2Fa%20b.txt"),
                CacheDirs.toUri(file));
        String tree = CacheDirs.treeUri(CacheDirs.DATA_PATH).toString();
        assertTrue(tree.startsWith(CacheDirs.treeUriPrefix));
        // Decoding what follows the prefix must give back the relative path, which ties
        // treeUriPrefix to treeUri.
        assertEquals("Android/data", URLDecoder.decode(tree.substring(CacheDirs.treeUriPrefix.length())));
    }

    @Test
    public void existingDocumentsAreReusedAndAppendedAtAnOffset() throws Exception {
        // Without a registered provider, every document query would fail and the map would stay
        // empty.
        ExternalStorageProvider.register();
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/pkg/cache");
        File file = new File(cache, "old.dat");
        cache.mkdirs();
        Files.write(file.toPath(), "old data".getBytes());
        HashMap<String, CacheEntry> map = new HashMap<>();
        // With packageTree false, the top folder is Android/data; listing Android/data/pkg/cache
        // then adds old.dat to the map.
        CacheDirs.collectEntries(map, false, "pkg", "Android/data/pkg/cache");
        assertTrue(map.containsKey(file.getAbsolutePath()));

        // Neither keepOldBytes nor append is set, so the mode is "wt" and "old data" is cut to
        // "new".
        try (OutputStream out = CacheDirs.openOutputStream(map, file.getAbsolutePath(), true, false, false)) {
            out.write("new".getBytes());
        }
        // The mode is now "wa", so "+more" follows "new".
        try (OutputStream out = CacheDirs.openOutputStream(map, file.getAbsolutePath(), true, false, true)) {
            out.write("+more".getBytes());
        }
        assertEquals("new+more", new String(Files.readAllBytes(file.toPath())));
        // A single entry shows the cached document was reused rather than a second, renamed file
        // created.
        assertEquals(1, cache.list().length);
    }
}
