package vn.garrifen.core;

interface ICoreServiceApiCallback {
    void onSuccess(String response);
    void onError(int code, String message, String data);
}
