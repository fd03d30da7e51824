package vn.garrifen.core;

import vn.garrifen.core.model.SoundCloud;

interface ISoundCloudCallback {
    void onSuccess(in List<SoundCloud> items);
    void onError(int code, String message);
}
