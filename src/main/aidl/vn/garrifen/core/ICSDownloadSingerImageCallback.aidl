package vn.garrifen.core;

interface ICSDownloadSingerImageCallback {
    void onDownloadCompleted(int singerId, String path);
    void onDownloadError(int singerId, String message);
}
