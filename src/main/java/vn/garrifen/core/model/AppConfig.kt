package vn.garrifen.core.model

import com.google.gson.annotations.SerializedName

/** The app config: the JSON the core keeps in its data dir, with the CMS's snake_case keys. */
data class AppConfig(
    @SerializedName("language") var language: String = "vi",
    @SerializedName("screen_fit") var screenFit: String = "",
    @SerializedName("enable_logging") var enableLogging: Boolean = false,
    @SerializedName("enable_screensaver") var enableScreensaver: Boolean = false,
    @SerializedName("screensaver_timeout") var screensaverTimeout: Int = 300,
    @SerializedName("enable_db_upgrade_at_startup") var enableDbUpgradeAtStartup: Boolean = true,
    @SerializedName("android_enable_online_music") var androidEnableOnlineMusic: List<String>? = null,
    @SerializedName("background_linkage_controller_connection_type")
    var backgroundLinkageControllerConnectionType: String = "",
    @SerializedName("background_linkage_controller_connection_code")
    var backgroundLinkageControllerConnectionCode: String = "",
    @SerializedName("youtube_default_keyword") var youtubeDefaultKeyword: String? = null,
    @SerializedName("youtube_search_tags") var youtubeSearchTags: List<String>? = null,
    @SerializedName("soundcloud_default_keyword") var soundcloudDefaultKeyword: String? = null,
    @SerializedName("soundcloud_tags") var soundcloudTags: List<String>? = null,
    @SerializedName("mixcloud_default_keyword") var mixcloudDefaultKeyword: String? = null,
    @SerializedName("mixcloud_tags") var mixcloudTags: List<String>? = null,
    @SerializedName("text_screen_line_1") var textScreenLine1: String = "",
    @SerializedName("enable_announcement") var enableAnnouncement: Boolean = false,
    @SerializedName("enable_hotspot") var enableHotspot: Boolean = false,
    @SerializedName("hotspot_name") var hotspotName: String = "",
    @SerializedName("hotspot_password") var hotspotPassword: String = "",
    @SerializedName("is_show_password_on_screen") var isShowPasswordOnScreen: Boolean = false,
    @SerializedName("is_show_qr_code_on_screen") var isShowQrCodeOnScreen: Boolean = false,
    @SerializedName("smart_controller_config") var smartControllerConfig: String = "",
    @SerializedName("smart_controller_cmd_config") var smartControllerCmdConfig: String = "",
    @SerializedName("background_linkage_controller_config") var backgroundLinkageControllerConfig: String = "",
    @SerializedName("package_name_white_list") var packageNameWhiteList: List<String> = emptyList(),
)
