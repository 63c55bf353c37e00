/*
 * Decouples a copy from its destination: the copy only asks for a stream at an offset.
 */
package app.cache.callback;

import java.io.OutputStream;

// Opens the destination of a copy, positioned after the given number of bytes already written.
public interface StreamProvider {
    OutputStream open(long offset) throws Exception;
}
