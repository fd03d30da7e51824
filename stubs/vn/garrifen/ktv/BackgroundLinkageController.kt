// Stand-in for the background-linkage (room lighting) device, which is outside this program.
// It sends nothing: each command it would send is recorded in [sent].
package vn.garrifen.ktv

import vn.garrifen.core.model.MediaInfo

class BackgroundLinkageController {
    val sent = mutableListOf<String>()
    var running = false
        private set

    fun start(connectionType: String, connectionCode: String, config: String?) {
        running = true
        sent += "start $connectionType $connectionCode $config"
    }

    fun restart(connectionType: String, connectionCode: String, config: String?) = start(connectionType, connectionCode, config)

    fun sendCmdByMediaInfo(mediaInfo: MediaInfo) {
        sent += "media ${mediaInfo.type} ${mediaInfo.id}"
    }

    fun stop() {
        running = false
    }
}
