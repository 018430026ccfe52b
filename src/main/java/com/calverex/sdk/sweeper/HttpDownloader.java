/*
 * Fetches a URL with an HTTP GET on a background executor and hands the body or an error to a
 * Callback on the handler's thread. download submits the work, readStream gathers a response
 * stream into bytes, and notifySuccess and notifyFailure post the outcome to the one shared
 * handler, which cancel can clear. The handler comes from the no-argument constructor, so it binds
 * to the looper of the thread that creates the downloader, and that thread must have one.
 */
package com.calverex.sdk.sweeper;

import android.os.Handler;

import com.calverex.smart.android.common.task.ThingExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the content of a URL and posts the result to the callback on the handler's thread.
 */
public class HttpDownloader {
    public static final String TAG = "pppbppp";
    /**
     * Every callback is posted here, so results arrive on the constructing thread's looper.
     */
    public Handler handler = new Handler();


    public HttpDownloader() {
    }


    /**
     * Returns once the task is handed to the executor; connect and read each time out after 5000
     * ms.
     */
    public void download(final String url, final Callback callback) {
        ThingExecutor.getInstance().submitCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL realUrl = new URL(url);
                    connection = (HttpURLConnection) realUrl.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setUseCaches(false);
                    connection.connect();

                    int code = connection.getResponseCode();
                    // Only 200 counts as success; any other status, including other 2xx codes such
                    // as 204, goes to the failure branch with the server's error body.
                    if (HttpURLConnection.HTTP_OK == code) {
                        InputStream in = connection.getInputStream();
                        final byte[] bytes = readStream(in);
                        // Null means readStream hit an IOException, which is reported as error
                        // -1000.
                        if (bytes != null) {
                            notifySuccess(callback, bytes);
                        } else {
                            notifyFailure(callback, -1000, "bytes empty");
                        }
                    } else {
                        // The error stream can be null, in which case the description is an empty
                        // string.
                        InputStream err = connection.getErrorStream();
                        byte[] errBytes = err != null ? readStream(err) : null;
                        String data = errBytes != null ? new String(errBytes) : "";
                        notifyFailure(callback, code, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailure(callback, -1001, e.getMessage() );
                }finally {
                    // Runs on every path, releasing the connection after success, error status or
                    // exception.
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }

        });

    }

    private void notifySuccess(final Callback callback, final byte[] bytes) {
        // With no callback the result is dropped silently.
        if (null == callback) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(bytes);
            }
        });
    }

    private void notifyFailure(final Callback callback, final int error, final String desc) {
        if (null == callback) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error, desc);
            }
        });
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes the input stream in
     * every case, and returns null if reading fails.
     */
    private byte[] readStream(InputStream in) {
        byte[] data = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            data = outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                in.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Removes only posts not yet delivered; a download already running still finishes and posts
     * its result afterwards.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface Callback {
        void onSuccess( byte[] bytes);

        void onFailure(int error, String description);
    }

}
