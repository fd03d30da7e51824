package vn.garrifen.ktv

import android.os.RemoteException
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.Unit
import org.slf4j.LoggerFactory
import vn.garrifen.common.SMCLog
import vn.garrifen.core.ICoreService
import vn.garrifen.core.ISongFileExistsCallback
import vn.garrifen.core.model.LanServerConfig
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MediaPlayerInfo
import vn.garrifen.core.model.MixCloud
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.core.model.USBFile
import vn.garrifen.core.model.Youtube
import vn.garrifen.db.model.Song
import vn.garrifen.player.IMediaService
import vn.garrifen.view.ConfirmDialog

/**
 * Singleton with a private constructor, reached through instance. It holds the service handles and
 * the last known player state, and routes every queue request through the readiness and file
 * checks below.
 */
class OKtv private constructor() {
    private var coreService: ICoreService? = null
    /**
     * Held weakly so this long-lived object does not keep a finished activity alive.
     */
    private var currentActivity: WeakReference<FragmentActivity>? = null
    private var isAlerting = false
    private var isRequestedSingNow = false

    /**
     * Lấy thông tin gần nhất về trạng thái player, xem `MediaPlayerInfo`
     */
    var mediaPlayerInfo: MediaPlayerInfo? = null
        private set
    private var mediaService: IMediaService? = null
    var lanServerConfig = LanServerConfig()
        private set
    private val _listSongDownloaded = MutableLiveData<List<Int>>()

    fun queue(youtube: Youtube.YoutubeVideo) {
        SMCLog.info("queue youtube song: " + youtube.snippet.title)
        val mediaInfo = MediaInfo()
        // The id is only a random four-digit string (1000..9999) with no link to the video; the
        // video itself travels in extra.
        mediaInfo.id = (1000..9999).random().toString()
        mediaInfo.name = youtube.snippet.title
        mediaInfo.singer = "YOUTUBE"
        // Types 6, 7 and 8 take the online branch of queue(MediaInfo), which skips the file check.
        mediaInfo.type = 6
        mediaInfo.extra = youtube.id.videoId

        queue(mediaInfo)
    }

    fun queue(soundCloud: SoundCloud) {
        SMCLog.info("queue sound cloud song: " + soundCloud.title)
        val mediaInfo = MediaInfo()
        mediaInfo.id = soundCloud.id.toString()
        mediaInfo.name = soundCloud.title
        mediaInfo.singer = soundCloud.user.username
        mediaInfo.type = 7
        mediaInfo.extra = soundCloud.id.toString()

        queue(mediaInfo)
    }

    fun queue(mixCloud: MixCloud) {
        SMCLog.info("queue mix cloud song: " + mixCloud.name)
        val mediaInfo = MediaInfo()
        mediaInfo.id = (1000..9999).random().toString()
        mediaInfo.name = mixCloud.name
        mediaInfo.singer = mixCloud.user.name
        mediaInfo.type = 8
        mediaInfo.extra = mixCloud.url

        queue(mediaInfo)
    }

    fun queue(song: Song) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("before check queue song: " + song.name)
        if (isCoreServiceReady) {
            // In LAN mode the song goes through queue(MediaInfo), which drops a missing type 1 or
            // 9 file and queues other types without any check.
            if (lanServerConfig.enabled) {
                // Chế độ LAN -> không quan tâm true false vẫn cho vào
                try {
                    if (isCoreServiceReady) {
                        val mediaInfo = song.toMediaInfo()
                        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Queue lan server song: " + song.name)
                        queue(mediaInfo)
                    }
                } catch (exception: Exception) {
                    SMCLog.printStackTrace(exception)
                }
                return
            }
            try {
                coreService?.isSongFileExists(song.id, song.ext, object : ISongFileExistsCallback.Stub() {
                    @Throws(RemoteException::class)
                    override fun isExists(isExists: Boolean) {
                        // ko có file -> lấy trên mạng = > (File not found)
                        if (!isExists) {
                            SMCLog.debug("File not found in hdd: " + song.id + " -> download")
                            // There is no return after the download request, so the flow continues
                            // and the song is still queued or alerted on below.
                            queueDownloadSong(song.id)
                        } else if (song.localState == 0) {
                            // Cờ local_state = 0 -> cập nhật
                            SMCLog.debug("Update song local")
                            try {
                                coreService?.updateSongLocal(song.id, 1)
                            } catch (exception: Exception) {
                                SMCLog.error("updateSongLocal lỗi: " + exception.message)
                            }

                            // Cập nhật lại dánh sách bài hát download
                            synchronized(_listSongDownloaded) {
                                // A new list is posted instead of mutating the current one, so
                                // observers see a change. The same id can be appended more than
                                // once.
                                val data = (_listSongDownloaded.value?.toMutableList()
                                    ?: ArrayList()).toMutableList()
                                data.add(song.id)
                                // postValue is used because this callback may arrive on a binder
                                // thread rather than the main thread.
                                _listSongDownloaded.postValue(data)
                            }
                        }
                        // While autoplay runs, the user is asked before anything is queued. Once
                        // either dialog button has set isRequestedSingNow, later songs go straight
                        // to the queue.
                        if (isAutoPlay && !isRequestedSingNow) {
                            // Đang autoplay, ko phải trường hợp gọi hát ngay -> thông báo
                            showWillStopCurrentAutoPlayingSongAlert(song.toMediaInfo())
                        } else {
                            try {
                                coreService?.queue(song.toMediaInfo())
                            } catch (exception: Exception) {
                                SMCLog.error("queue song error: " + exception.message)
                            }
                        }
                    }
                })
            } catch (exception: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error("queue(song) isSongFileExists lỗi (CoreService chết?): ${exception.message}")
            }
        } else {
            // If the core service is not ready, queue(MediaInfo) returns at its readiness check,
            // so only a log line results here.
            queue(song.toMediaInfo())
        }
    }

    fun queue(usbFile: USBFile) {
        SMCLog.info("queue usb song: " + usbFile.fileName)
        val mediaInfo = MediaInfo()
        mediaInfo.id = usbFile.id.toString()
        mediaInfo.name = usbFile.fileName
        mediaInfo.type = 3
        mediaInfo.location = usbFile.path
        mediaInfo.vocal = 3

        queue(mediaInfo)
    }

    fun queue(mediaInfo: MediaInfo) {
        // Runs before the readiness check, so the timer resets even when nothing gets queued.
        resetScreenSaverTimer()
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("before check queue song: " + mediaInfo.name)
        if (!isCoreServiceReady) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("core service is not ready")
            return
        }

        // Nguồn online (YouTube, SoundCloud, MixCloud) -> không cần kiểm tra file
        if (mediaInfo.type == 6 || mediaInfo.type == 7 || mediaInfo.type == 8) {
            if (isAutoPlay && !isRequestedSingNow) {
                // Đang autoplay, ko phải trường hợp gọi hát ngay -> thông báo
                showWillStopCurrentAutoPlayingSongAlert(mediaInfo)
            } else {
                try {
                    coreService?.queue(mediaInfo)
                } catch (exception: Exception) {
                    SMCLog.error("queue song error: " + exception.message)
                }
            }
        } else {
            try {
                // toInt() throws for a non-numeric id. The catch below logs it and nothing is
                // queued.
                coreService?.isSongFileExists(mediaInfo.id.toInt(), mediaInfo.ext, object : ISongFileExistsCallback.Stub() {
                    override fun isExists(isExists: Boolean) {
                        // In LAN mode there is no download and no local-state update. Only a
                        // missing type 1 or 9 file stops the song.
                        if (lanServerConfig.enabled) {
                            if ((mediaInfo.type == 1 || mediaInfo.type == 9) && !isExists) {
                                return
                            }
                        } else if (mediaInfo.type == 1) {
                            // ko có file -> lấy trên mạng = > (File not found)
                            if (!isExists) {
                                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                    .debug("File not found in hdd: " + mediaInfo.id + " -> download")
                                queueDownloadSong(mediaInfo.id.toInt())
                                return
                            }
                            // The file is present but flagged as not local, so it is marked local
                            // (1) and added to the downloaded list.
                            if (mediaInfo.localState == 0) {
                                // Cờ local_state = 0 -> cập nhật
                                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Update song local")
                                try {
                                    getCoreService()?.updateSongLocal(mediaInfo.id.toInt(), 1)
                                } catch (exception: Exception) {
                                    LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                        .error("updateSongLocal lỗi: " + exception.message)
                                }

                                // Cập nhật lại dánh sách bài hát download
                                synchronized(_listSongDownloaded) {
                                    val data = _listSongDownloaded.value?.toMutableList()
                                        ?: ArrayList()
                                    data.add(mediaInfo.id.toInt())
                                    _listSongDownloaded.postValue(data)
                                }
                            }
                        }

                        if (isAutoPlay && !isRequestedSingNow) {
                            // Đang autoplay, ko phải trường hợp gọi hát ngay -> thông báo
                            showWillStopCurrentAutoPlayingSongAlert(mediaInfo)
                        } else {
                            try {
                                getCoreService()?.queue(mediaInfo)
                            } catch (exception: Exception) {
                                SMCLog.error("queue song error: " + exception.message)
                            }
                        }
                    }
                })
            } catch (exception: Exception) {
                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                    .error("queue(media) isSongFileExists lỗi (CoreService chết?): ${exception.message}")
            }
        }
    }

    /**
     * Hiển thị thong báo khi bấm chọn hoặc gọi hát ngay lúc đằng autoplay
     */
    private fun showWillStopCurrentAutoPlayingSongAlert(mediaInfo: MediaInfo) {
        LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("autoplaying => show confirm dialog")

        val singNow: () -> Unit = {
            if (isCoreServiceReady && isMediaServiceReady) {
                try {
                    // A null service or null player info compares as not equal to 0, so it counts
                    // as playing and next() is called.
                    val isPlaying: Boolean = getMediaService()?.mediaPlayerInfo?.playerState != 0
                    getCoreService()?.let {
                        // Clearing first leaves the chosen song alone in the queue. next() then
                        // moves playback off the current song onto it.
                        it.removeAll()
                        LoggerFactory.getLogger(SMCLog.formatTag("App"))
                            .debug("sing now: " + mediaInfo.type + " - " + mediaInfo.name)
                        it.queue(mediaInfo)
                        if (isPlaying) {
                            it.next()
                        }
                    }
                } catch (remoteException: Exception) {
                    // ignore
                }
            }
        }
        // Without an activity no dialog can be shown, so the song is played immediately. The block
        // below then does nothing.
        if (currentActivity == null) {
            LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Current activity null??? =>> hat ngay")
            singNow()
        }
        currentActivity?.get()?.let {
            val confirmDialog = ConfirmDialog()
            confirmDialog.setText(MyApp.instance.getString(R.string.text_confirm_pin_song_message, mediaInfo.name))
            confirmDialog.setListener(object : ConfirmDialog.ConfirmDialogDialogListener {
                override fun onDialogPositiveClick(dialog: DialogFragment) {
                    isRequestedSingNow = true
                    singNow()
                    dialog.dismiss()
                }

                // The queue is still replaced, but next() is not called, so the current song keeps
                // playing and the chosen one follows it.
                override fun onDialogNegativeClick(dialog: DialogFragment) {
                    isRequestedSingNow = true
                    try {
                        if (isCoreServiceReady) {
                            getCoreService()?.let {
                                it.removeAll()
                                it.queue(mediaInfo)
                            }
                        }
                    } catch (remoteException: Exception) {
                        // ignore
                    }
                    dialog.dismiss()
                }
            })
            confirmDialog.show(it.supportFragmentManager)
        }
    }

    /**
     * Only type 1 items are handled, and nothing is queued while the core service is not ready.
     * Items are queued as their callbacks arrive. An exception such as a non-numeric id stops the
     * whole loop.
     */
    fun queue(listMedia: List<MediaInfo>) {
        try {
            for (mediaInfo in listMedia) {
                if (isCoreServiceReady && mediaInfo.type == 1) {
                    coreService?.isSongFileExists(mediaInfo.id.toInt(), mediaInfo.ext, object : ISongFileExistsCallback.Stub() {
                        @Throws(RemoteException::class)
                        override fun isExists(isExists: Boolean) {
                            if (!isExists) {
                                // ko có file -> lấy trên mạng => download
                                queueDownloadSong(mediaInfo.id.toInt())
                                // Unlike queue(Song), a missing file is only downloaded here and
                                // is not queued.
                                return
                            } else if (mediaInfo.localState == 0) {
                                // Cờ local_state = 0 -> cập nhật
                                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Update song local")
                                // The surrounding try only covers the isSongFileExists calls. This
                                // body runs later, inside the callback.
                                getCoreService()?.updateSongLocal(mediaInfo.id.toInt(), 1)

                                // Cập nhật lại dánh sách bài hát download
                                synchronized(_listSongDownloaded) {
                                    val data = _listSongDownloaded.value?.toMutableList()
                                        ?: ArrayList()
                                    data.add(mediaInfo.id.toInt())
                                    _listSongDownloaded.postValue(data)
                                }
                            }
                            if (isCoreServiceReady) {
                                LoggerFactory.getLogger(SMCLog.formatTag("App"))
                                    .debug("call service to queue media " + mediaInfo.name)
                                getCoreService()?.queue(mediaInfo)
                            }
                        }
                    })
                }
            }
        } catch (exception: Exception) {
            SMCLog.printStackTrace(exception)
        }
    }

    fun pin(mediaInfo: MediaInfo) {
        instance.resetScreenSaverTimer()
        try {
            if (isCoreServiceReady) {
                coreService?.pin(mediaInfo)
            }
        } catch (exception: Exception) {
            // ignore error
        }
    }

    fun increasePlayerVolume() {
        changePlayerVolume(true)
    }

    fun decreasePlayerVolume() {
        changePlayerVolume(false)
    }

    private fun changePlayerVolume(isIncrease: Boolean) {
        // An open alert blocks volume, replay and the vocal toggle. Pitch changes are not blocked.
        if (isAlerting) return
        if (isCoreServiceReady && isMediaServiceReady) {
            try {
                mediaService?.changeVolume(isIncrease)
            } catch (exception: Exception) {
                // ignore error
            }
        }
    }

    fun changePitch(increase: Boolean) {
        if (isCoreServiceReady && isMediaServiceReady) {
            // Thay doi cao do am
            val step = if (increase) 1 else -1
            try {
                // The step is added to the last cached pitch. With no player info yet, the first
                // press sends +1 or -1, and no range is applied here.
                val currentPitch = mediaPlayerInfo?.pitch ?: 0
                SMCLog.debug("current pitch: $currentPitch, step: $step, new picth: ${(currentPitch + step)}")
                mediaService?.setPitch(currentPitch + step)
            } catch (exception: Exception) {
                // ignore error
            }
        }
    }

    fun replay() {
        if (isAlerting) return
        if (isCoreServiceReady && isMediaServiceReady) {
            try {
                mediaService?.replay()
            } catch (exception: Exception) {
                // ignore error
            }
        }
    }

    fun vocalSinger() {
        if (isAlerting) return
        try {
            // This reads as (audioChannel ?: 0) == 0, so missing player info is treated as channel
            // 0 and switches to singer().
            if (mediaPlayerInfo?.audioChannel ?: 0 == 0) {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Set channel to 1")
                mediaService?.singer()
            } else {
                LoggerFactory.getLogger(SMCLog.formatTag("App")).debug("Set channel to 0")
                mediaService?.vocal()
            }
        } catch (exception: Exception) {
            // ignore error
        }
    }

    /**
     * Returns false when the media service is absent or the call throws. Unlike the player
     * controls, it does not check readiness.
     */
    fun remove(index: Int): Boolean {
        var result = false
        mediaService?.let {
            result = try {
                it.removeByIndex(index)
            } catch (exception: Exception) {
                false
            }
        }
        return result
    }

    fun remove(id: String, type: Int): Boolean {
        var result = false
        mediaService?.let {
            result = try {
                it.removeById(id, type)
            } catch (exception: Exception) {
                false
            }
        }
        return result
    }

    fun remove(media: MediaInfo): Boolean {
        resetScreenSaverTimer()
        var result = false
        mediaService?.let {
            result = try {
                it.remove(media)
            } catch (exception: Exception) {
                false
            }
        }
        return result
    }

}
