package vn.garrifen.uss;

import vn.garrifen.core.model.MediaInfo;

interface IUssService {
    /** The URL to play an online item (YouTube, SoundCloud, MixCloud) from, or null. */
    String getStreamUrl(in MediaInfo mediaInfo);
    int getVersionCode();
    String getVersionName();
    boolean isReady();
}
