// Stand-in for the smart (lighting) controller device, which is outside this program.
// It sends nothing: each command it would send is recorded in [sent].
package vn.garrifen.ktv

import android.content.Context
import vn.garrifen.core.model.MediaInfo

class SmartController {
    val sent = mutableListOf<String>()
    var config: String? = null
        private set
    var running = false
        private set

    fun start(config: String?, cmdConfig: String?) {
        this.config = config
        running = true
        sent += "start $cmdConfig"
    }

    fun restart(config: String?, cmdConfig: String?) = start(config, cmdConfig)

    fun checkConnection(context: Context) {
        sent += "check ${context.packageName}"
    }

    fun sendCmdByMediaInfo(mediaInfo: MediaInfo) {
        sent += "media ${mediaInfo.type} ${mediaInfo.id}"
    }

    fun sendCmdBright() {
        sent += "bright"
    }

    fun stop() {
        running = false
    }
}
