// Part of the stand-in for the SDK's network library (see Business): a file download's outcome.
package com.calverex.smart.android.network.api;

public interface IDownloader {
    interface OnDownloaderListener {
        void onDownloadFinish(String filePath);

        void onDownloadError(int code, String error);

        void onDownloadProgress(int progress);
    }
}
