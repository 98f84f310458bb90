/*
 * Shares one OkHttp client for blocking HTTP GETs: fetching a body as text or JSON, and streaming
 * a body to a file with progress callbacks. Each request runs synchronously on the caller's
 * thread, and a non-2xx status closes the response and throws an IOException. The remaining two
 * helpers only check for an active network and a JVM proxy property.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtils {
    /**
     * Built once in the static block: 10 s connect and write, 30 s read, and a pool keeping up to
     * 10 idle connections for 60 s.
     */
    private static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS);

        // Another 10 second timeout, validated and stored directly on the builder
        long timeout = 10L;
        TimeUnit unit = TimeUnit.SECONDS;
        if (timeout < 0L) throw new IllegalArgumentException("timeout < 0");
        if (unit == null) throw new NullPointerException("unit == null");
        // 10 s becomes 10000 ms, which passes both range checks.
        long millis = unit.toMillis(timeout);
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException("Timeout too large.");
        if (millis == 0L && timeout > 0L) throw new IllegalArgumentException("Timeout too small.");
        builder.writeTimeout(timeout, unit);

        builder = builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.connectionPool(new ConnectionPool(10, 60L, TimeUnit.SECONDS));
        httpClient = builder.build();
    }

    public static String fetchString(final String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = httpClient.newCall(request).execute();
        // body().string() reads the whole response into memory.
        if (response.isSuccessful()) return response.body().string();
        response.close();
        throw new IOException("Unexpected code " + response);
    }

    public static JSONObject fetchJson(final String url) throws IOException {
        // Returns null when the body is not a valid JSON object; network and status errors still
        // throw.
        JSONObject json = null;
        try {
            json = new JSONObject(fetchString(url));
        } catch (final JSONException jse) {
            jse.printStackTrace();
        }
        return json;
    }

    public static void downloadFile(final String url, final String outputPath, final ProgressListener listener) throws IOException {
        InputStream is = null;
        BufferedOutputStream bos = null;
        File outputFile = new File(outputPath);

        // Parent directories are created before the request, even if it later fails.
        outputFile.getParentFile().mkdirs();
        Request request = new Request.Builder().url(url).build();
        Call call = httpClient.newCall(request);
        Response response = call.execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        try {
            is = response.body().byteStream();
            bos = new BufferedOutputStream(new FileOutputStream(outputFile));

            long contentSize = response.body().contentLength();
            // Without a Content-Length, contentLength is -1 and no progress is reported.
            final boolean unknownSize = (contentSize == -1);

            int cumulative = 0;
            float cumulativeProgress = 0.f;

            byte[] data = new byte[1024];
            int value;
            while ((value = is.read(data)) != -1) {
                bos.write(data, 0, value);
                cumulative += value;

                if (listener != null && !unknownSize) {
                    float progress = cumulative * 1.f / contentSize;
                    // Progress is reported in steps of at least 1%; for a 1,000,000-byte body read
                    // in full 1 KiB chunks, the first report comes after 10,240 bytes, as 0.01024.
                    if (progress - cumulativeProgress >= 0.01f) {
                        cumulativeProgress = progress;
                        // A true return cancels the call; this loop still runs until the stream
                        // ends or a read fails.
                        if (listener.onProgress(cumulativeProgress))
                            call.cancel();
                    }
                }
            }
        } catch (final IOException e) {
            // A read or write failure removes the partial file and is passed on to the caller.
            if (outputFile.exists()) outputFile.delete();
            throw e;
        } finally {
            if (is != null) is.close();
            if (bos != null) bos.close();
        }
    }

    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any default network counts, without checking whether it is connected.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    public static boolean isProxySet() {
        // Looks only at the JVM http.proxyHost property.
        return System.getProperty("http.proxyHost") != null;
    }

    public interface ProgressListener {
        /**
         * Receives a fraction from 0 to 1; returning true asks downloadFile to cancel.
         */
        boolean onProgress(float progress);
    }
}
