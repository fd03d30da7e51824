/*
 * Declares the event types carried on RxBus, each a plain class nested in RxEvent, which listeners
 * subscribe to by class. Classes without fields are signals whose type alone is the message.
 */
package vn.garrifen.rx

import android.os.Bundle
import vn.garrifen.core.model.MediaPlayerInfo

class RxEvent {
    class ServiceEvent(val serviceType: Int, val state: Int, val message: String)
    class MiniGameUpdateWheel
    class MiniGameShowResult
    class MiniGameAction(val action: Int)
    class HddChangeEvent
    class EnableOnlineMusicChanged(val enableYoutube: Boolean, val enableSoundCloud: Boolean, val enableMixCloud: Boolean)
    /**
     * Every field except state may be null.
     */
    class DbUpdateProgressEvent(val dbName: String?, val state: Int, val step: String?, val message: String?)
    class PlugUsbEvent
    class UnplugUsbEvent
    class WifiConnectedChanged
    class EtherConnectedChanged
    class HotspotEnableChanged
    class NetQualityChanged(val verdict: String)
    class InternetChanged(val status: Boolean)
    /**
     * args defaults to null for destinations that take none.
     */
    class EventNavFragment(val destId: Int, val args: Bundle? = null)

    /** A player state change; the long form also carries the player info and what changed. */
    class GarrifenPlayerEvent(
        val playerId: Int,
        val state: Int,
        val extra: Int = 0,
        val info: MediaPlayerInfo? = null,
        val what: String? = null,
    )
    /**
     * Carries no data; listeners react to its class alone.
     */
    class PlayerCompletedForSeekBar
    class SongDownloadProgressChangedEvent(val songId: Int, val percentage: Int, val state: Int)
    class LanguageChanged(val language: String, val fromAdmin: Boolean)
    class LanServerConfigChanged
    class LoadingCompleted
    class ScreenSaverShown
}
