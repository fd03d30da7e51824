package vn.garrifen.db;

import vn.garrifen.db.model.Language;

interface ICoreServiceDbLanguagesCallback {
    void onSuccess(in List<Language> languages);
    void onError(int code, String message, String traceId);
}
