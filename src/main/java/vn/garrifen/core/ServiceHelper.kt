/*
 * Builds one intent for the coreservice action, limited to this app's package, and uses it to
 * start or stop the core service. Starting packs the app's launch settings into extras under the
 * EXTRA_ keys, and the service must read them back under the same names.
 */
package vn.garrifen.core

import android.content.Context
import android.content.Intent

/** Starts and stops the core service, which takes its settings from the start intent's extras. */
object ServiceHelper {
    const val ACTION_CORE_SERVICE = "coreservice"
    const val EXTRA_MERCHANT_ID = "merchant_id"
    const val EXTRA_API_ROOT_URL = "api_root_url"
    const val EXTRA_APP_TYPE = "app_type"
    const val EXTRA_SCREEN_MODE = "screen_mode"
    const val EXTRA_PLAYER_TYPE = "player_type"
    const val EXTRA_RELEASE_TYPE = "release_type"
    const val EXTRA_CRASHED = "crashed"
    const val EXTRA_FLAVOR = "flavor"
    const val EXTRA_OTA_FLAVOR = "ota_flavor"
    const val EXTRA_APP_START_TIME = "app_start_time"

    /**
     * Start and stop build the same intent, so that stopService matches the service that
     * startService launched.
     */
    private fun intent(ctx: Context) = Intent(ACTION_CORE_SERVICE).setPackage(ctx.packageName)

    fun startCoreService(
        ctx: Context,
        merchantId: String,
        apiRootUrl: String,
        appType: String,
        screenMode: String?,
        playerType: String?,
        releaseType: String,
        crashed: Boolean,
        flavor: String,
        otaFlavor: String,
        appStartTimeMs: Long,
    ) {
        // screenMode and playerType may be null, and their extras are then stored with a null
        // value rather than left out.
        ctx.startService(
            intent(ctx)
                .putExtra(EXTRA_MERCHANT_ID, merchantId)
                .putExtra(EXTRA_API_ROOT_URL, apiRootUrl)
                .putExtra(EXTRA_APP_TYPE, appType)
                .putExtra(EXTRA_SCREEN_MODE, screenMode)
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_RELEASE_TYPE, releaseType)
                .putExtra(EXTRA_CRASHED, crashed)
                .putExtra(EXTRA_FLAVOR, flavor)
                .putExtra(EXTRA_OTA_FLAVOR, otaFlavor)
                .putExtra(EXTRA_APP_START_TIME, appStartTimeMs)
        )
    }

    fun stopCoreService(ctx: Context) {
        ctx.stopService(intent(ctx))
    }
}
