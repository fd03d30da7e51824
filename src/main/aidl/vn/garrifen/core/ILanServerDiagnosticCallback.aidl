package vn.garrifen.core;

interface ILanServerDiagnosticCallback {
    void onError(String ip, String message);
}
