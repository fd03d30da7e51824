package vn.garrifen.ktv

import android.os.Handler
import android.os.RemoteException
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.IChangeAppConfigCallback
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.IMixCloudCallback
import vn.garrifen.core.ISoundCloudCallback
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core_service.media.CanvasVisibilityRule
import vn.garrifen.db.ICoreServiceDbCategoriesCallback
import vn.garrifen.db.ICoreServiceDbLanguagesCallback
import vn.garrifen.db.ICoreServiceDbSingersCallback
import vn.garrifen.db.ICoreServiceDbSongsCallback
import vn.garrifen.db.model.Song
import vn.garrifen.player.IMediaPlayerCallback
import vn.garrifen.player.IMediaService

// This file shows part 6 of 11 of the OKtv class. It holds the canvas progress watch,
// the screen-rebuild resync, and the wrappers that forward search, song list, category,
// language, singer, settings and download requests to the core service.
// Members used here, declared in other parts:
//   fun isCoreServiceReady(): Boolean
//   fun isMediaServiceReady(): Boolean
//   private fun postCanvasAction(compute: () -> CanvasAction)
//   private fun applyCanvasAction(a: CanvasAction)
//   fun queueDownloadSong(song: Song)
//   fun isPlaying(): Boolean
//   fun getDurationPlayer(): Long
//   fun getCurrentPositionPlayer(): Long
class OKtv {
    private val handler: Handler = Handler()
    private var coreService: ICoreService? = null
    private var mediaService: IMediaService? = null
    private var jobCanvasProgress: Job? = null
    private val _currentMediaInfo = MutableLiveData<MediaInfo?>()

    val mediaPlayerCallback: IMediaPlayerCallback.Stub

    // ── Quản lý video canvas & slideshow ─────────────────────────────────────
    private var slideshowShowing = false   // slideshow đang che canvas

    // Mỗi 250ms đẩy vị trí/thời lượng bài đang phát cho canvas, dừng khi hết phát
    private fun startCanvasProgressWatch() {
        // Cancelling first keeps a single watch loop running, so starting again never leaves two
        // loops posting progress at once.
        jobCanvasProgress?.cancel()
        jobCanvasProgress = GlobalScope.launch(Dispatchers.Default) {
            // The loop ends by itself once playback stops, and jobCanvasProgress keeps pointing at
            // the finished job. A later play has to call startCanvasProgressWatch again.
            while (isActive && isPlaying()) {
                try {
                    val positionMs = getCurrentPositionPlayer()
                    val durationMs = getDurationPlayer()
                    // Position and duration are read once per tick and captured in the lambda.
                    // postCanvasAction only builds the action from values already taken.
                    postCanvasAction{CanvasProgressAction(positionMs, durationMs, this@OKtv)}
                } catch (e: Exception) {
                    LoggerFactory.getLogger(SMCLog.formatTag("App")).error("canvas progress watch error: ${e.message}")
                }
                // The delay sits outside the try, so a tick that throws still waits 250 ms before
                // retrying. Errors never make the loop spin.
                delay(250)
            }
        }
    }

    private fun stopCanvasProgressWatch() {
        jobCanvasProgress?.cancel()
        jobCanvasProgress = null
    }

    // ── Đồng bộ video canvas trên màn hình rebuild ────────────────────────────────────────
    // Gọi khi màn rebuild xong: bỏ cờ slideshow, nếu không phát thì đưa canvas về trạng thái idle.
    fun resyncCanvasAfterScreenRebuild() {
        // The flag reset and the idle check are posted to the handler, so they run in order with
        // other work queued on it.
        handler.post {
            // The flag is cleared before the call below, so onIdle here always receives false.
            slideshowShowing = false
            // While a song is playing, nothing is applied here.
            if (!isPlaying()) applyCanvasAction(CanvasVisibilityRule.onIdle(slideshowShowing))
        }
    }

    fun reloadCurrentMediaInfo () {
        try {
            if (mediaService != null) {
                // postValue allows calling from any thread. A null currentMedia is posted as null.
                // If the call throws, the live data keeps its old value.
                val media = mediaService!!.currentMedia
                _currentMediaInfo.postValue(media)
            }
        } catch (e : Exception){
            SMCLog.printStackTrace(e)
        }
    }


    fun searchYoutubeOnline(keyword: String, pageToken: String, enableVerbose: Boolean, callback: ICoreServiceApiCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.searchYoutubeOnline(keyword, pageToken, enableVerbose, callback)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("searchYoutubeOnline error: ${e.message}")
            }
        } else {
            // Code 101 with empty texts is the reply used throughout this file when the core
            // service is not ready.
            callback.onError(101, "", "")
        }
    }

    fun cancelSearchYoutubeOnline() {
        if (isCoreServiceReady()) {
            try {
                coreService?.cancelSearchYoutubeOnline()
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("cancelSearchYoutubeOnline error: ${e.message}")
            }
        }
    }

    /**
     * Returns "" when the service is not ready or the call throws. It returns null if coreService
     * is null even though it reports ready. Callers must handle both.
     */
    fun getUUID(): String? = if (isCoreServiceReady()) {
        try {
            coreService?.uuid
        } catch (_: Exception) {
            ""
        }
    } else ""

    fun getLocalWifiIpAddress(): String? = if (isCoreServiceReady()) {
        try {
            coreService?.localIpAddress
        } catch (_: Exception) {
            ""
        }
    } else ""

    fun getAutoplaySongs(): List<Song> = if (isCoreServiceReady()) {
        try {
            // A null list from the service becomes an empty list.
            coreService?.autoplaySongs ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    } else emptyList()

    private fun isPlayQueueEmpty() : Boolean {
        return if (isCoreServiceReady() && isMediaServiceReady()) {
            try {
                // The queue counts as empty when either service is not ready, when the playlist is
                // null, or when the call throws.
                mediaService?.playlist?.isEmpty()?: true
            } catch (_: Exception) {
                true
            }
        } else true
    }


    fun removeAutoplaySong(songId: Int, callback: ICoreServiceDbSongsCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.removeAutoplaySong(songId, callback)
            } catch (e: Exception) {}
        } else callback.onError(101, "", "")
    }

    fun addAutoplaySong(songId: Int, callback: ICoreServiceDbSongsCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.addAutoplaySong(songId, callback)
            } catch (e: Exception) {}
        } else callback.onError(101, "", "")
    }

    fun cancelGettingSongs(callId: String) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("cancelGettingSongs: $callId")
        if (isCoreServiceReady()) {
            try {
                coreService?.cancelGettingListSong(callId)
            } catch (e: Exception) {
            }
        }
    }

    fun getSongs(keyword: String, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-keyword") {
        if (isCoreServiceReady()) {
            getSongs(callId, keyword, -1, -1, -1, -1, -1, IntArray(0), limit, offset, callback)
        } else {
            callback.onError(101, "", "")
        }
    }
    fun getSongs(singerId: Int, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-singer"){
        if (isCoreServiceReady()) {
            getSongs(callId, "", -1, -1, singerId, -1, -1, IntArray(0), limit, offset, callback)
        } else {
            callback.onError(101, "", "")
        }
    }
    /**
     * Same as keyword search except ordering is 3.
     */
    fun getNewSongs(keyword: String, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-new-songs") = getSongs(callId, keyword, -1, -1, -1, -1, 3, IntArray(0), limit, offset, callback)

    /**
     * Only ordering is set, to 1, with no keyword.
     */
    fun getTopHit(offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-tophit") = getSongs(callId, "", -1, -1, -1, -1, 1, IntArray(0), limit, offset, callback)

    fun getSongByCategory(keyword: String, categoryID: Int, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-category") = getSongs(callId, keyword, categoryID, -1, -1, -1, -1, IntArray(0), limit, offset, callback)

    fun getSongByLanguage(keyword: String, languageId: Int, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-language") = getSongs(callId, keyword, -1, languageId, -1, -1, -1, IntArray(0), limit, offset, callback)

    /**
     * Uses ordering 1 together with the given id list.
     */
    fun getSongByArrayId(arrayId: IntArray, offset: Int, limit: Int, callback: ICoreServiceDbSongsCallback, callId: String = "get-songs-by-array-id") = getSongs(callId, "", -1, -1, -1, -1, 1, arrayId, limit, offset, callback)

    /**
     * Note the order: this takes limit before offset, while the public overloads take offset
     * before limit. A value of -1 leaves that filter unset, and an empty arrayId means no id list.
     */
    private fun getSongs(callId: String, keyword: String, categoryId: Int, languageId: Int, singerId: Int, genderId: Int, ordering: Int, arrayId: IntArray, limit: Int, offset: Int, callback: ICoreServiceDbSongsCallback) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("getSongs callId: $callId - keyword: $keyword, offset: $offset, limit: $limit")
        if (isCoreServiceReady()) {
            try {
                // Any exception from the service is reported to the callback as code 101.
                coreService?.getListSong(callId, keyword, categoryId, languageId, singerId, genderId, ordering, arrayId, limit, offset, callback)
            } catch (e: Exception) {
                callback.onError(101, "", "")
            }
        } else {
            callback.onError(101, "", "")
        }
    }
    @Throws(RemoteException::class)
    fun getSingers(keyword: String, offset: Int, limit: Int, callback: ICoreServiceDbSingersCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getListSinger(keyword, offset, limit, callback)
            } catch (e: Exception) {
            }
        } else {
            callback.onError(101, "", "")
        }
    }

    fun getCategories(callback: ICoreServiceDbCategoriesCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getCategories(callback)
            } catch (e: Exception) {
                callback.onError(101, "service error", "")
            }
        } else {
            callback.onError(101, "", "")
        }
    }

    fun getLanguages(callback: ICoreServiceDbLanguagesCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getLanguages(callback)
            } catch (e: Exception) {}
        } else {
            callback.onError(101, "", "")
        }
    }

    fun getSingerById(singerId: Int, callback: ICoreServiceDbSingersCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.getSingerById(singerId, callback)
            } catch (e: Exception) {
            }
        } else {
            callback.onError(101, "", "")
        }
    }
    @Throws(RemoteException::class)
    fun searchSoundCloud(q: String, limit: Int, offset: Int, callback: ISoundCloudCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.searchSoundCloud(q, limit, offset, callback)
            } catch (e: Exception) {
            }
        } else {
            callback.onError(101, "")
        }
    }

    @Throws(RemoteException::class)
    fun searchMixCloud(q: String, limit: Int, offset: Int, callback: IMixCloudCallback) {
        if (isCoreServiceReady()) {
            try {
                coreService?.searchMixCloud(q, limit, offset, callback)
            } catch (e: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).error("searchMixCloud lỗi: ${e.message}")
                // The exception message goes to the callback, or "" if there is none.
                callback.onError(101, e.message ?: "")
            }
        } else {
            callback.onError(101, "")
        }
    }

    fun changeAppConfig(json: String, callback: OnChangeAppConfigCallback? = null) {
        if (isCoreServiceReady()) {
            try {
                // The plain callback is wrapped in an AIDL stub so the core service can answer
                // across the binder. The answer may therefore arrive on a binder thread.
                coreService?.changeAppConfig(json, object : IChangeAppConfigCallback.Stub() {
                    override fun onResult(result: String?) {
                        callback?.onResult(result)
                    }
                })
            } catch (ex: Exception) {
                LoggerFactory.getLogger("SMCLog").error("change AppConfig error: ${ex.message}")
                // A null result covers both failure and the service not being ready, so callers
                // cannot tell them apart.
                callback?.onResult(null)
            }
        } else callback?.onResult(null)
    }

    // Lấy bài theo id rồi đưa vào hàng chờ tải
    fun queueDownloadSong(songId: Int) {
        if (isCoreServiceReady()) {
            try {
                // Looks the song up by id, then hands it to the Song overload. When the service is
                // not ready nothing happens and no error is reported.
                coreService?.getSongById(songId, object : ICoreServiceDbSongsCallback.Stub() {
                    override fun onSuccess(songs: List<Song>?) {
                        // Only the first match is queued. An empty or null result queues nothing.
                        if (!songs.isNullOrEmpty()) queueDownloadSong(songs[0])
                    }
                    override fun onError(code: Int, message: String?, traceId: String?) {}
                })
            } catch (_: Exception) {}
        }
    }
}
