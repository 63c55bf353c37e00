/*
 * Shows toasts from any thread while keeping at most one toast at a time. showToast cancels the
 * previous toast and builds a new one on the application object. It wraps that toast's internal
 * handler so exceptions while showing are swallowed, then shows it; off the main thread the same
 * work is posted there. The post methods defer showToast through HandlerUtil, and the resource
 * variants resolve string ids first.
 */
package app.cache.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.norridex.dtpk.app.DTPKApp;

import java.lang.reflect.Field;

public class ToastHelper {

    private ToastHelper() {

    }

    /**
     * The last toast shown; it is read and replaced only inside the runnable, which runs on the
     * main thread.
     */
    private Toast toast = null;

    private static volatile ToastHelper instance;

    public static ToastHelper getInstance() {

        // Takes the lock on every call, not only the first, and creates exactly one instance.
        synchronized (ToastHelper.class) {
            if (instance == null) {
                instance = new ToastHelper();
            }
        }

        return instance;
    }

    public void showLongText(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public void showShortText(String text) {

        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showLongResource(int resourceId) {
        // getString throws for an unknown id before anything is shown.
        String textMsg = DTPKApp.instance.getString(resourceId);
        showToast(textMsg, Toast.LENGTH_LONG);
    }

    public void showShortResource(int resourceId) {
        String textMsg = DTPKApp.instance.getString(resourceId);
        showToast(textMsg, Toast.LENGTH_SHORT);
    }

    public void postResource(Handler handler, int resId, final int duration) {
        String text = DTPKApp.instance.getString(resId);
        // Same as postResourceDelayed with a delay of 0.
        postTextDelayed(handler, text, duration, 0);
    }

    public void postResourceDelayed(Handler handler, int resId, final int duration, long delayMillis) {
        String text = DTPKApp.instance.getString(resId);
        postTextDelayed(handler, text, duration, delayMillis);
    }

    public void postText(Handler handler, String text, final int duration) {
        postTextDelayed(handler, text, duration, 0);
    }

    public void postTextDelayed(Handler handler, final String text, final int duration, long delayMillis) {
        HandlerUtil.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                showToast(text, duration);
            }
        }, delayMillis);
    }

    public void showToast(final String text, final int duration) {
        // Null or empty text is dropped, leaving any current toast in place.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast != null) {
                        // Cancelling first means rapid calls replace the visible toast instead of
                        // queueing behind it.
                        toast.cancel();
                        toast = null;
                    }

                    toast = Toast.makeText(DTPKApp.instance, text, duration);
                    // Hooked before show, so the wrapped handler is the one that processes showing
                    // this toast.
                    hookToastHandler(toast);

                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Keeps every toast operation on the main thread, so the shared toast field is never
            // touched concurrently.
            DTPKApp.instance.postOnMainThread(runnable);
        }
    }

    // Forwards to the wrapped handler and swallows any exception it throws.
    public static class DelegatingHandler extends Handler {
        private Handler delegate;

        public DelegatingHandler(Handler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                delegate.handleMessage(msg);
            } catch (Exception e) {
            }
        }
    }

    // Replaces the toast's internal handler via reflection so crashes while showing it are ignored.
    public static void hookToastHandler(Toast toast) {
        try {
            // Reads the private mTN field and then its mHandler. If either lookup fails, the
            // failure is swallowed and the toast is shown with its handler unwrapped.
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);

            Field hField = tn.getClass().getDeclaredField("mHandler");
            hField.setAccessible(true);
            Handler h = (Handler) hField.get(tn);

            hField.set(tn, new DelegatingHandler(h));
        } catch (Throwable t) {
        }
    }
}
