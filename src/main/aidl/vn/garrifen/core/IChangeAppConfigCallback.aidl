package vn.garrifen.core;

interface IChangeAppConfigCallback {
    void onResult(String result);
}
