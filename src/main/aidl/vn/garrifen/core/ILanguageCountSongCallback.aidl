package vn.garrifen.core;

import vn.garrifen.core.model.LanguageCountSong;

interface ILanguageCountSongCallback {
    void onSuccess(in List<LanguageCountSong> languages);
    void onError(int code, String message);
}
