// Replacement for Glide: loads images from a URL (disk-cached) or a file off the main thread into ImageViews.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Glide {

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "glide-load");
        thread.setDaemon(true);
        return thread;
    });

    private static Glide glide;

    private final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The latest request for each view (main thread only), so an older load never overwrites a newer one. */
    final Map<ImageView, RequestBuilder> targets = new WeakHashMap<>();

    private Glide(Context context) {
        this.context = context;
    }

    public static synchronized Glide get(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance and drops its pending-request map,
        // while the library keeps one Glide per process.
        if (glide == null || glide.context != app) {
            glide = new Glide(app);
        }
        return glide;
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(get(activity));
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager(get(fragment.getActivity()));
    }

    /** Deletes the downloaded images; like Glide's, only allowed off the main thread. */
    public void clearDiskCache() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
        File[] files = diskCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File diskCacheDir() {
        return new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    /** The bytes at url, from the disk cache or else downloaded and cached. */
    byte[] fetch(String url) throws IOException {
        File cached = new File(diskCacheDir(), key(url));
        if (cached.isFile()) {
            return Files.readAllBytes(cached.toPath());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                data = in.readAllBytes();
            }
            diskCacheDir().mkdirs();
            try (FileOutputStream out = new FileOutputStream(cached)) {
                out.write(data);
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    private static String key(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
