package vn.garrifen.core;

interface IPathHddWriteCallback {
    void onPathHddWrite(String path);
}
