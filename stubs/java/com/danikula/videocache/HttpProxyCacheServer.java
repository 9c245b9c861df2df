// Stand-in for AndroidVideoCache's HttpProxyCacheServer (not served by any registry here): no
// local proxy; getProxyUrl answers the file URL of a complete copy in the app's cache folder when
// there is one, else the url itself, while a background download fills the cache for next time.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";

    private final File mCacheDir;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "video-cache");
        thread.setDaemon(true);
        return thread;
    });
    // Urls being downloaded, so a url is not fetched twice at the same time.
    private final Set<String> mDownloading = Collections.synchronizedSet(new HashSet<>());

    public HttpProxyCacheServer(Context context) {
        mCacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        if (url == null) {
            return null;
        }
        File cached = new File(mCacheDir, hash(url));
        if (cached.isFile()) {
            return Uri.fromFile(cached).toString();
        }
        String scheme = Uri.parse(url).getScheme();
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && mDownloading.add(url)) {
            mExecutor.execute(() -> {
                try {
                    download(url, cached);
                } catch (IOException e) {
                    Log.w(TAG, "caching " + url + " failed", e);
                } finally {
                    mDownloading.remove(url);
                }
            });
        }
        // AndroidVideoCache would return a local proxy url here that streams and caches in one
        // pass; this stub returns the remote url, so playback reads the network directly and the
        // cache only helps a later call.
        return url;
    }

    /**
     * Downloads into a temp file next to the target and renames it once complete.
     */
    private void download(String url, File target) throws IOException {
        if (target.isFile()) {
            return;
        }
        if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
            throw new IOException("cannot create " + mCacheDir);
        }
        File temp = new File(mCacheDir, target.getName() + ".download");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long expected = connection.getContentLengthLong();
            long written = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            }
            if (expected >= 0 && written != expected) {
                throw new IOException("got " + written + " of " + expected + " bytes");
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + target);
            }
        } finally {
            connection.disconnect();
            temp.delete();
        }
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
