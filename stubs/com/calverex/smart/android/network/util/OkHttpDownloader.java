// Part of the stand-in for the SDK's network library (see Business): downloads a URL into a folder (the file named
// by the URL's last path segment) on a worker thread, with progress, and checks the size when one is given.
package com.calverex.smart.android.network.util;

import android.content.Context;

import com.calverex.smart.android.network.api.IDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpDownloader {
    private IDownloader.OnDownloaderListener listener;

    public OkHttpDownloader(Context context) {
    }

    public void setListener(IDownloader.OnDownloaderListener listener) {
        this.listener = listener;
    }

    public void download(final String url, final String dir, final long size) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() != 200) {
                        fail(connection.getResponseCode(), "HTTP " + connection.getResponseCode());
                        return;
                    }
                    long total = size > 0 ? size : connection.getContentLengthLong();
                    String name = new URL(url).getPath();
                    File target = new File(dir, name.substring(name.lastIndexOf('/') + 1));
                    target.getParentFile().mkdirs();
                    long done = 0;
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (listener != null && total > 0) {
                                listener.onDownloadProgress((int) (done * 100 / total));
                            }
                        }
                    }
                    if (size > 0 && done != size) {
                        target.delete();
                        fail(-2, "size " + done + " != " + size);
                        return;
                    }
                    if (listener != null) {
                        listener.onDownloadFinish(target.getAbsolutePath());
                    }
                } catch (Exception e) {
                    fail(-1, e.toString());
                }
            }
        }, "downloader").start();
    }

    private void fail(int code, String error) {
        if (listener != null) {
            listener.onDownloadError(code, error);
        }
    }
}
