package vn.garrifen.core;

interface ICSDownloadSongCallback {
    void onDownloadProgressChanged(String jsonSong, int percentage);
    void onDownloadError(int songId, String songName, int code, String mess);
    void onDownloadCompleted(int songId);
    void onDownloadCancel(int songId);
}
