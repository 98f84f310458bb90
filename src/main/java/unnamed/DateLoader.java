/*
 * Fetches a remote value by id and parses it into a Date, either synchronously with fetchDate or
 * asynchronously with requestDate. Both first check network availability and fail with a
 * ConnectException when offline. requestDate records the pending callback in a lazily created
 * shared map keyed by id. The DateLoadTask removes that entry when it finishes, then reports the
 * parsed Date or the error to the callback.
 */
package unnamed;

import com.zalsavel.common.app.BaseNABApp;

import java.io.IOException;
import java.net.ConnectException;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class DateLoader
{
    private static ConcurrentHashMap<String, DateCallback> cache;

    private static final Object lock;

    private static final String TAG;

    static {
        TAG = DateLoader.class.getSimpleName();
        lock = new Object();
    }

    public static Date fetchDate(final String s) throws IOException, ParseException {
        if (!HttpUtils.isNetworkAvailable(BaseNABApp.getAppContext())) {
            throw new ConnectException("No Internet connection");
        }
        return DateFormatter.parse(HttpUtils.fetchString(BaseNABApp.getInstance().getApiClient().resolveUrl(s)));
    }

    public static void requestDate(final String s, final DateCallback dateCallback) {
        if (!HttpUtils.isNetworkAvailable(BaseNABApp.getAppContext())) {
            // When offline, the callback's onError runs at once on the calling thread and no task
            // starts.
            dateCallback.onError(new ConnectException("No Internet connection"));
            return;
        }
        // Double-checked creation under lock, so concurrent first calls build only one map.
        if (DateLoader.cache == null) {
            synchronized (DateLoader.lock) {
                if (DateLoader.cache == null) {
                    DateLoader.cache = new ConcurrentHashMap<String, DateCallback>();
                }
            }
        }
        // A null id throws NullPointerException here, since ConcurrentHashMap rejects null keys. A
        // second request for the same id replaces the stored callback, though both tasks still run
        // and report to their own callbacks.
        DateLoader.cache.put(s, dateCallback);
        new DateLoadTask(dateCallback).executeCompat(new String[] { s });
    }

    static final class DateLoadTask extends ContextAsyncTask
    {
        DateCallback callback;

        String objectId;

        public DateLoadTask(final DateCallback callback) {
            super(null);
            this.callback = callback;
            this.attachedToUi = true;
        }

        @Override
        public final Object runInBackground(final Object... array) throws Exception {
            this.objectId = ((String[])array)[0];
            if (this.objectId == null) {
                throw new IllegalArgumentException("Object Id cannot be null");
            }
            return DateFormatter.parse(HttpUtils.fetchString(BaseNABApp.getInstance().getApiClient().resolveUrl(this.objectId)));
        }

        @Override
        public final void notifyDone() {
            super.notifyDone();
            // objectId is set only in runInBackground, so this skips removal when the background
            // step never ran.
            if (this.objectId != null && DateLoader.cache != null) {
                synchronized (DateLoader.lock) {
                    DateLoader.cache.remove(this.objectId);
                }
            }
        }

        @Override
        public final void onError(final Throwable t) {
            super.onError(t);
            if (this.callback != null) {
                this.callback.onError(t);
            }
        }

        @Override
        public final void onSuccess(final Object o) {
            final Date date = (Date)o;
            super.onSuccess(date);
            if (this.callback != null) {
                this.callback.onSuccess(date);
            }
        }
    }

    public interface DateCallback
    {
        void onError(final Throwable p0);

        void onSuccess(final Date p0);
    }
}
