package vn.garrifen.core;

/** state: see HDDManager (2 = error). */
interface HddScanCallback {
    void onScanHddProcess(int state, String message, int progress);
}
