package vn.garrifen.db;

import vn.garrifen.db.model.Song;

interface ICoreServiceDbSongsCallback {
    void onSuccess(in List<Song> songs);
    void onError(int code, String message, String traceId);
}
