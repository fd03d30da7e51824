package vn.garrifen.core;

import vn.garrifen.core.HddScanCallback;
import vn.garrifen.core.IAppUpdateCallback;
import vn.garrifen.core.ICSDownloadSingerImageCallback;
import vn.garrifen.core.ICSDownloadSongCallback;
import vn.garrifen.core.IChangeAppConfigCallback;
import vn.garrifen.core.ICoreServiceApiCallback;
import vn.garrifen.core.ICoreServiceCallback;
import vn.garrifen.core.IGameCallback;
import vn.garrifen.core.ILanServerCallback;
import vn.garrifen.core.ILanServerDiagnosticCallback;
import vn.garrifen.core.ILanguageCountSongCallback;
import vn.garrifen.core.IMixCloudCallback;
import vn.garrifen.core.IPathHddWriteCallback;
import vn.garrifen.core.ISongFileExistsCallback;
import vn.garrifen.core.ISoundCloudCallback;
import vn.garrifen.core.IUSBCallback;
import vn.garrifen.core.model.LanServerConfig;
import vn.garrifen.core.model.LanguageCountSong;
import vn.garrifen.core.model.MediaInfo;
import vn.garrifen.db.ICoreServiceDbCategoriesCallback;
import vn.garrifen.db.ICoreServiceDbLanguagesCallback;
import vn.garrifen.db.ICoreServiceDbSingersCallback;
import vn.garrifen.db.ICoreServiceDbSongsCallback;
import vn.garrifen.db.model.Song;
import vn.garrifen.player.IMediaPlayerCallback;
import vn.garrifen.player.IMediaService;
import vn.garrifen.uss.IUssService;

/** The core service as the app sees it. API callbacks answer 101 when the core cannot, 400 on an account, licence or payment refusal. */
interface ICoreService {
    // callbacks and services
    void setCoreServiceCallback(ICoreServiceCallback callback);
    void setMediaPlayerCallback(IMediaPlayerCallback callback);
    void setGameCallback(IGameCallback callback);
    void setCSDownloadSongCallback(ICSDownloadSongCallback callback);
    void setCSDownloadSingerImageCallback(ICSDownloadSingerImageCallback callback);
    boolean isServiceReady(int type);
    IMediaService getMediaService();
    void startMediaService(boolean start, String screenMode);
    void setUssService(IUssService service);
    int getUssServiceVersionCode();
    String getUssServiceVersionName();
    boolean isUssServiceReady();

    // config, device and paths
    String getLocalAppConfig(boolean reload);
    void changeAppConfig(String json, IChangeAppConfigCallback callback);
    String getDataDirPath();
    String getDbDirPath();
    String getCacheAppVersion();
    String getCacheDbVersion();
    long getRunningTime();
    String getDeviceUniqueId();
    String getUUID();
    String runRootCommand(String command);
    void shutdown(int state);
    void crash();
    String startCheckingUsbScript();
    void startUsbAppUpdate(int state, IAppUpdateCallback callback);
    void cancelAppUpdate();
    void startDownloadAndInstallApp(String name, String file, String md5, IAppUpdateCallback callback, int installMethod);
    void loadSmartControllerConfig();
    void loadBackgroundLinkageControllerConfig();
    void sendCrashLogs();

    // network
    String getLocalIpAddress();
    boolean isWifiConnected();
    boolean isEtherConnected();
    boolean isHotspotEnable();
    boolean enableHotspot(boolean enable, String name, String password);
    String ping(String server, int count);

    // song DBs
    boolean doesDBExists(String dbName);
    void downloadDb(int edition);
    void downloadUserDb();
    void startUpdateDb();
    void cancelDownloadOrUpdateDb();
    void getListSong(String callId, String keyword, int categoryId, int languageId, int singerId, int genderId, int ordering, in int[] arrayId, int limit, int offset, ICoreServiceDbSongsCallback callback);
    void getSongs(String callId, String keyword, int categoryId, int languageId, int singerId, int genderId, int ordering, in int[] arrayId, boolean onlyFavourite, boolean onlyLocal, int limit, int offset, ICoreServiceDbSongsCallback callback);
    void cancelGettingListSong(String callId);
    void getListSinger(String keyword, int offset, int limit, ICoreServiceDbSingersCallback callback);
    void getSingerById(int singerId, ICoreServiceDbSingersCallback callback);
    void getSongById(int songId, ICoreServiceDbSongsCallback callback);
    void getCategories(ICoreServiceDbCategoriesCallback callback);
    void getLanguages(ICoreServiceDbLanguagesCallback callback);
    List<Song> getAutoplaySongs();
    void addAutoplaySong(int songId, ICoreServiceDbSongsCallback callback);
    void removeAutoplaySong(int songId, ICoreServiceDbSongsCallback callback);

    // HDD and files
    String getHDDPath();
    void getPathHddWrite(IPathHddWriteCallback callback);
    String getHDDInfo(String path);
    String getHddList();
    void selectHdd(String path);
    void startScanHdd(HddScanCallback callback);
    void stopScanHdd();
    int countFileSongInHdd();
    void getLanguagesForCleanUp(ILanguageCountSongCallback callback);
    void startCleanUpHdd(int fileCount, in List<LanguageCountSong> languages, HddScanCallback callback);
    void stopCleanUpHdd();
    void removeSong(int id, String ext, ICoreServiceApiCallback callback);
    void removeFile(int id, String ext, ICoreServiceApiCallback callback);
    void isSongFileExists(int songId, String ext, ISongFileExistsCallback callback);
    void updateSongLocal(int songId, int localState);
    void queueDownloadSong(String songJson);
    void cancelDownloadingSong(int songId);
    void downloadSingerImageToHdd(int singerId);
    void cacheThumbSongHdd(int songId, ICoreServiceApiCallback callback);
    String getImageLanServerPath(String singerDir, int singerId, int locationId);
    void getUSBFile(IUSBCallback callback);
    void updateDataFromUSB();
    void cancelUpdateDataFromUSB();
    void clearCache(boolean start, int count, ICoreServiceApiCallback callback);
    int youtubeCacheFileCount();
    long youtubeCacheSize();
    long getCacheDirSize();
    int getTotalCacheFiles();

    // player, through the media service
    void showPlayer();
    void hidePlayer();
    void togglePlayerScreen();
    void moveWebPlayerToTouchScreen(boolean onTouchScreen);
    void next();
    void queue(in MediaInfo mediaInfo);
    void pin(in MediaInfo mediaInfo);
    void removeAll();

    // vendor API
    void appInit(ICoreServiceApiCallback callback);
    void getLicenseInfo(String code, ICoreServiceApiCallback callback);
    void applyLicense(String code, int userId, ICoreServiceApiCallback callback);
    void refreshLicenseToken(ICoreServiceApiCallback callback);
    void getListPackage(ICoreServiceApiCallback callback);
    void getListPackageWithType(int type, ICoreServiceApiCallback callback);
    void getGiftCodeInfo(String code, ICoreServiceApiCallback callback);
    void applyGiftCode(int packageId, int userId, String code, ICoreServiceApiCallback callback);
    void getQRCode(int packageId, int userId, String method, String code, ICoreServiceApiCallback callback);
    void checkTransaction(int transId, ICoreServiceApiCallback callback);
    void userLogin(String phone, ICoreServiceApiCallback callback);
    void userLoginConfirm(String phone, String code, ICoreServiceApiCallback callback);
    void getFavList(String token, String phone, ICoreServiceApiCallback callback);
    void addFavSong(String token, String phone, String songId, ICoreServiceApiCallback callback);
    void removeFavSong(String token, String phone, int songId, ICoreServiceApiCallback callback);
    void getOnlineAppConfig(ICoreServiceApiCallback callback);
    void getOnlineVersion(ICoreServiceApiCallback callback);
    void getListAppInstall(ICoreServiceApiCallback callback);
    void getStringFromUrl(String url, ICoreServiceApiCallback callback);
    void reportError(ICoreServiceApiCallback callback);
    void getLanServerConfigFromCloud(ICoreServiceApiCallback callback);
    void setupBarInfo(String macNas, String deviceMac, String deviceName, String barName, ICoreServiceApiCallback callback);

    // CMS
    String cmsEntitlementInfo();
    String cmsDeviceCode();
    String cmsCheckoutUrl();
    void cmsLicActivate(String otp);
    String onlineSourceFlags();
    int onlinePlayGate();
    void requestKeySync();

    // online music
    void searchYoutubeOnline(String keyword, String pageToken, boolean enableVerbose, ICoreServiceApiCallback callback);
    void cancelSearchYoutubeOnline();
    void getSuggestSearch(String q, ICoreServiceApiCallback callback);
    void searchSoundCloud(String q, int limit, int offset, ISoundCloudCallback callback);
    void searchMixCloud(String q, int limit, int offset, IMixCloudCallback callback);

    // LAN server and themes
    void saveLanServerConfig(in LanServerConfig config);
    boolean isLanServerActive();
    void scanNas(ILanServerCallback callback);
    void diagnosticNas(String ip, ILanServerDiagnosticCallback callback);
    String pickAny(String themeCode);
    String pickAnyThemesJson();
}
