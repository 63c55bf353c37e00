/*
 * One callback, by which the install's progress dialog is taken down.
 */
package app.cache.callback;

// Told when an install has ended, whether it succeeded or not.
public interface CompletionListener {
    void dismissProgressDialog();
}
