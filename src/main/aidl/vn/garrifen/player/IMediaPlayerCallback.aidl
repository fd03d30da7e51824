package vn.garrifen.player;

import vn.garrifen.core.model.MediaPlayerInfo;

/**
 * onPlaylistChanged: 0 queue, 1 recent. onPlayerStateChanged: 1 preparing, 2 ready, 3 completed,
 * 4 ended, 5 paused, 6 started, 7 playlist and info changed, 8 info changed, 9 loading,
 * 10 replaying, 11 nexting, 12 score ready. onError: 404 local file missing, 409 HDD source
 * missing, 500 other.
 */
interface IMediaPlayerCallback {
    void onPlaylistChanged(int playlistId);
    void onPlayerInfoChanged(int playerId, in MediaPlayerInfo mediaPlayerInfo, String what);
    void onPlayerStateChanged(int playerId, int state);
    void onError(int playerId, int errorCode, String message, String data);
}
