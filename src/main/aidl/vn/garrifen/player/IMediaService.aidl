package vn.garrifen.player;

import vn.garrifen.core.model.MediaInfo;
import vn.garrifen.core.model.MediaPlayerInfo;

interface IMediaService {
    void playPause();
    void pause();
    void play();
    void stop();
    void replay();
    void vocal();
    void singer();
    void changeVolume(boolean increase);
    int getPitch();
    void setPitch(int pitch);
    MediaPlayerInfo getMediaPlayerInfo();
    MediaInfo getCurrentMedia();
    List<MediaInfo> getPlaylist();
    List<MediaInfo> getRecentPlaylist();
    long getDuration();
    long getCurrentPosition();
    long getRunningTime();
    void seekTo(int position);
    boolean removeByIndex(int index);
    boolean removeById(String id, int type);
    boolean remove(in MediaInfo mediaInfo);
    void showTouchScreenVideoView(boolean show);
    void toggleTouchScreenPlayerSize(boolean maximize);
    void setTouchScreenVideoViewPosition(int width, int height, int x, int y);
    void hideScoringWebviewAdsAndPlayNextSong();
    void crash();
    void queue(in MediaInfo mediaInfo);
    void pin(in MediaInfo mediaInfo);
    void removeAll();
    void next();
    void showPlayer();
    void hidePlayer();
    void togglePlayerScreen();
    void moveWebPlayerToTouchScreen(boolean onTouchScreen);
}
