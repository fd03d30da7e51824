package vn.garrifen.core;

interface ISongFileExistsCallback {
    void isExists(boolean isExists);
}
