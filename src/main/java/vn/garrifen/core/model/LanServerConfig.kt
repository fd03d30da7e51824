/*
 * LAN server settings, made parcelable so they can cross the binder to saveLanServerConfig.
 */
package vn.garrifen.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LanServerConfig(
    var enabled: Boolean = false,
    var port: Int = 0,
    var serverIps: List<String> = emptyList(),
    var backupIp: String = "",
) : Parcelable
