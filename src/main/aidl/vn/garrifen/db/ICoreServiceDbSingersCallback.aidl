package vn.garrifen.db;

import vn.garrifen.db.model.Singer;

interface ICoreServiceDbSingersCallback {
    void onSuccess(in List<Singer> singers);
    void onError(int code, String message, String traceId);
}
