/*
 * Downloads a text config on a background thread and keeps the last successful download in the
 * private "config" preferences under last_config. buildAndFetch reads the old copy, fetches,
 * stores a successful result and reads the copy back. It then hands all three to the listener on
 * the main looper. When the fetch fails the stored copy stays as it was, so backup equals
 * lastBackup.
 */
package com.quamevo.litwallz.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.quamevo.litwallz.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the remote ad config from the config_url setting and keeps the last good copy. The
 * listener hears, on the main thread, the fetched text (null when the fetch failed), the copy kept
 * before this fetch and the copy kept now.
 */
public class ConfigLoader {
    private static final String KEY = "last_config";

    public interface ConfigListener {
        void onConfigLoaded(String data, String lastBackup, String backup);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private ConfigListener listener;

        Builder(Context context) {
            // The application context outlives any activity the builder was made from, so the
            // background thread holds no activity.
            this.context = context.getApplicationContext();
        }

        public Builder setListener(ConfigListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * setListener must be called first, because the listener is invoked without a null check.
         */
        public void buildAndFetch() {
            SharedPreferences store = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String url = context.getString(R.string.config_url);
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // Read before fetching, so the listener can compare the previous copy with the new
                // one.
                String lastBackup = store.getString(KEY, null);
                String data = fetch(url);
                if (data != null) {
                    // commit writes synchronously, so the read below sees the new value; this runs
                    // off the main thread, so blocking does not stall the UI.
                    store.edit().putString(KEY, data).commit();
                }
                // E.g. on a first run without network, data, lastBackup and backup are all null.
                String backup = store.getString(KEY, null);
                main.post(() -> listener.onConfigLoaded(data, lastBackup, backup));
            }).start();
        }

        private static String fetch(String url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading each give up after 10 seconds, throwing into the catch
                // below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read blocks until at least one byte arrives or the stream ends, so the loop
                    // stops only at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    return out.toString("UTF-8");
                }
            } catch (Exception e) {
                // Any error, such as a bad URL, an I/O failure or a timeout, becomes null, just
                // like a non-200 answer.
                return null;
            }
        }
    }
}
