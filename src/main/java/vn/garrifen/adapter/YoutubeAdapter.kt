/*
 * Drives a RecyclerView of MediaInfo rows and keeps their download and playlist markers in sync
 * without full rebinds. setListData replaces the list and announces a pure append as an inserted
 * range. updateDownloadProgress and updateSelectedState change items in place and post Bundle
 * payloads keyed "download_progress" or "playlist_index", which the payload-aware onBindViewHolder
 * turns into partial row updates. Playlist positions come from the shared OKtv playlist and
 * current media, so updateSelectedState must run again whenever those change for the markers to
 * stay right.
 */
package vn.garrifen.adapter

import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.common.SMCLog
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.ktv.OKtv
import vn.garrifen.viewholder.YoutubeViewHolder

class YoutubeAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items : List<MediaInfo> = listOf()
    var callback: YoutubeAdapterCallback? = null

    interface YoutubeAdapterCallback{
        fun onMediaSelect(media: MediaInfo)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return YoutubeViewHolder(parent);
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is YoutubeViewHolder) {
            holder.bindTo(items[position],callback)
        }
    }

    /**
     * Only the first payload is read. A "download_progress" key re-renders from the item's stored
     * playlistIndex, ignoring the bundle value, while a "playlist_index" key uses the bundle
     * value; with no payloads the row is fully rebound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = synchronized(items) {
            items[position]
        }
        if(holder is YoutubeViewHolder) {
            if (payloads.isEmpty()) {
                holder.bindTo(item,callback)
            } else {
                val data = payloads[0] as Bundle
                data.keySet().forEach { key ->
                    if (key == "download_progress") {
                        holder.updateUIWithSelectedIndex(item.playlistIndex)
                    } else if (key == "playlist_index") {
                        holder.updateUIWithSelectedIndex(data.getInt(key))
                    }
                }
            }
        }
    }
    fun setListData(newItems: List<MediaInfo>) {
        SMCLog.d("setListData size: ${newItems.size}")
        val old = items
        // chỉ thêm phần tử mới ở cuối danh sách thì báo insert, ngược lại refresh toàn bộ
        if (old.isNotEmpty() && newItems.size > old.size && newItems.getOrNull(old.size -1) === old[old.size -1]) {
            items = newItems
            notifyItemRangeInserted(old.size, newItems.size - old.size)
        } else {
            items = newItems
            notifyDataSetChanged()
        }
    }

    fun updateDownloadProgress(songId: Int, progress: Int, state: Int){
        synchronized(items) {
            items.forEachIndexed { index, item ->
                if (item.type == 1 || item.type == 9) {
                    if (item.id.toInt() == songId) {
                        // States 3 and 4 set progress to -1 and localState to 0; state 1 sets
                        // progress to -1 and localState to 1, then recalculates playlist markers
                        // for the whole list; any other state stores the given progress. A
                        // progress of -1 is what lets updateSelectedState recompute the item's
                        // playlistIndex.
                        when (state) {
                            3 -> {
                                item.downloadProgress = -1
                                item.localState = 0
                                val bundle = Bundle().apply {
                                    putInt("download_progress", progress)
                                }
                                notifyItemChanged(index, bundle)
                            }
                            4 -> {
                                item.downloadProgress = -1
                                item.localState = 0
                                val bundle = Bundle().apply {
                                    putInt("download_progress", progress)
                                }
                                notifyItemChanged(index, bundle)
                            }
                            1 -> {
                                item.downloadProgress = -1
                                item.localState = 1
                                updateSelectedState()
                            }
                            else -> {
                                item.downloadProgress = progress
                                item.localState = 0
                                val bundle = Bundle().apply {
                                    putInt("download_progress", progress)
                                }
                                notifyItemChanged(index, bundle)
                            }
                        }
                    }
                }
            }
        }
    }

    fun updateSelectedState(){
        val playlist: List<MediaInfo> = OKtv.instance.playList.value ?: listOf()
        val current = OKtv.instance.currentMediaInfo.value
        val items: MutableList<MediaInfo> = mutableListOf()
        synchronized(this.items) {
            items.addAll(this.items)
        }
        items.forEachIndexed { index, item ->
            val tempSelectedIndex = item.playlistIndex
            // Items still holding a progress value keep their old playlistIndex. Otherwise the
            // index is the item's position in the OKtv playlist, -1 if absent, or -2 if absent but
            // equal to the current media; third in the queue gives 2.
            if (item.downloadProgress == -1) {
                item.playlistIndex = playlist.indexOfFirst { item.equalsTo(it) }
                if (item.playlistIndex == -1 && item.equalsTo(current)) {
                    item.playlistIndex = -2 // current playing but not in queue
                }
            }
            // Only rows whose marker changed are notified, so unchanged rows are not redrawn.
            if (tempSelectedIndex != item.playlistIndex){
                val bundle = Bundle().apply {
                    putInt("playlist_index", item.playlistIndex)
                }
                notifyItemChanged(index, bundle)
            }
        }
    }

    fun getListData(): List<MediaInfo>{
        return items
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
