package vn.garrifen.core;

/**
 * What the core tells the app. onServiceStateChanged: serviceType 1 core, 2 media; state 1 up.
 * onError 405: the HDD is gone; 406: cached lists are stale.
 */
interface ICoreServiceCallback {
    void onRemotePairCodeRequest(String code);
    void onAppConfigChanged(in List<String> keysChanged, String newConfigJson);
    void onIpAddressChanged(String newIpAddress);
    void onServiceStateChanged(int serviceType, int state, String message);
    void onHDDChanged(String hddPath);
    void onError(int errorCode, String message, String data);
    void onCmsLockChanged(boolean locked, String reason);
    void onSourceFlagsChanged(boolean youtube, boolean soundcloud, boolean mixcloud);
    void onOnlinePackageNotice(boolean show, String title, String message, String action, String kind);
    void onCmsLicActivateResp(boolean ok, String message, String expiresAt);
    void onDbUpdateProcess(String dbName, int state, String step, String message);
    void onPlugUsb();
    void onUnplugUsb();
    void onWifiConnectChanged(boolean connected);
    void onEtherConnectChanged(boolean connected);
    void onNetQualityChanged(String verdict);
    void onPartySessionChanged();
    void onHotspotEnableChanged(boolean enabled);
    void onInternetConnectionStatusChanged(boolean status);
    void onSwitchSingleDualScreenMode();
    void onSmartControllerConfigChanged(String config, String cmdConfig);
    void onBackgroundLinkageConfigChanged(String config);
    void onWebPlayerInit(boolean show);
    void onWebPlayerScreenIndexChanged(int index);
    void onTouchScreenPlayerSizeChanged(boolean maximized);
    void onAlert(boolean enable, int type);
    void onAlertMessage(String message);
    void onCaptureScreenRequest(String outPath);
    void onShowScoringWebviewAds();
    void onLogoBarChanged();
    void onVideoLanServerChanged();
}
