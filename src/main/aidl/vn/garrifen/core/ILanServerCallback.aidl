package vn.garrifen.core;

interface ILanServerCallback {
    void onScanNas(in List<String> ips, String message);
}
