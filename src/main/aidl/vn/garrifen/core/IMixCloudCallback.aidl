package vn.garrifen.core;

import vn.garrifen.core.model.MixCloud;

interface IMixCloudCallback {
    void onSuccess(in List<MixCloud> items);
    void onError(int code, String message);
}
