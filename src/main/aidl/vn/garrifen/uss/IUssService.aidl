package vn.garrifen.uss;

interface IUssService {
    int getVersionCode();
    String getVersionName();
    boolean isReady();
}
