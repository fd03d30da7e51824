/*
 * Compares two MediaInfo lists for DiffUtil and emits Bundle payloads with the same keys the
 * YoutubeAdapter payload bind reads, so changed rows update partly instead of being rebound.
 */
package vn.garrifen.adapter

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import vn.garrifen.core.model.MediaInfo

class YoutubeDiffUtilCallback(private val oldList: List<MediaInfo>, private val newList: List<MediaInfo>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Type 6 items are matched by extra and all other types by id; items of different types never
     * match.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].type == oldList[oldItemPosition].type
                && (if (newList[newItemPosition].type == 6) {
                    newList[newItemPosition].extra == oldList[oldItemPosition].extra
                }else{
                    newList[newItemPosition].id == oldList[oldItemPosition].id
                })
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        // Only progress and playlist position count as content, so changes to other fields are not
        // detected.
        return old.downloadProgress == new.downloadProgress && old.playlistIndex == new.playlistIndex
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val diffBundle = Bundle()
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        if (old.downloadProgress != new.downloadProgress) {
            diffBundle.putInt("download_progress", new.downloadProgress)
        }
        if (old.playlistIndex != new.playlistIndex) {
            diffBundle.putInt("playlist_index", new.playlistIndex)
        }
        // Null when neither field differs, which makes DiffUtil fall back to a plain change
        // notification.
        return if (diffBundle.size() == 0) {
            null
        } else {
            diffBundle
        }
    }
}
