package vn.garrifen.core;

/** type 1 USB update, 0 download-install; state 0/3 go on, 1 progress, 2 stop or error, 4 ask the user. */
interface IAppUpdateCallback {
    void onProcessChange(int type, int state, String msg, String version);
}
