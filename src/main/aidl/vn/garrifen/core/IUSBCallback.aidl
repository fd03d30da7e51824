package vn.garrifen.core;

import vn.garrifen.core.model.USBFile;

interface IUSBCallback {
    void onSuccess(in List<USBFile> files);
    void onError(int code, String message);
}
