/*
 * Shows SoundCloud and MixCloud search results as RecyclerView rows and marks the rows that are
 * already in the play queue. Each adapter keeps one list, which setListData replaces in full. It
 * also keeps one callback, which setCallback installs, and a row's whole area and both of its
 * buttons report the same click. When a row is bound, queueMark looks at OKtv's current media and
 * playlist. The playing item shows "▶" and the playing icon, a queued item shows its 1-based
 * place, and any other item shows nothing. Marks are worked out only at bind time, so a queue
 * change shows only once the list is bound again.
 */
package vn.garrifen.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.core.model.MixCloud
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.databinding.ItemMixCloudBinding
import vn.garrifen.ktv.databinding.ItemSoundCloudBinding

/** Marks a row of an online list that is queued or playing: its place in the queue, or ▶. */
private fun queueMark(type: Int, extra: String): String? {
    val ktv = OKtv.instance
    val current = ktv.currentMediaInfo.value
    // The playing item wins over its queue place, so an item that is both current and still in the
    // playlist shows ▶ rather than a number.
    if (current != null && current.type == type && current.extra == extra) return "▶"
    // A null playlist counts as empty. indexOfFirst gives -1 when nothing matches, and a match at
    // index 2 shows "3".
    val index = ktv.playList.value.orEmpty().indexOfFirst { it.type == type && it.extra == extra }
    return if (index >= 0) "${index + 1}" else null
}

class SoundCloudAdapter(context: Context) : RecyclerView.Adapter<SoundCloudAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    private var items: List<SoundCloud> = emptyList()
    /**
     * Null until setCallback runs, so clicks before that do nothing.
     */
    private var callback: SoundCloudAdapterCallback? = null

    interface SoundCloudAdapterCallback {
        fun onClickSoundCloud(soundCloud: SoundCloud)
    }

    class Holder(val binding: ItemSoundCloudBinding) : RecyclerView.ViewHolder(binding.root)

    fun setCallback(callback: SoundCloudAdapterCallback) {
        this.callback = callback
    }

    fun setListData(items: List<SoundCloud>) {
        this.items = items
        // Every row is redrawn, because no diff between the old and new lists is worked out.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ItemSoundCloudBinding.inflate(inflater, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Type 7 with the track's numeric id as text for the extra, the same key that MediaInfo
        // uses for a SoundCloud queue entry.
        val mark = queueMark(7, item.id.toString())
        with(holder.binding) {
            tvSongName.text = item.title
            tvSingerName.text = item.user.username
            tvSelect.text = mark.orEmpty()
            // The playing icon follows the ▶ mark alone, so a queue number leaves it hidden.
            imvPlaying.visibility = if (mark == "▶") View.VISIBLE else View.GONE
            // Listeners are set again on every bind because holders are recycled, and this
            // replaces the ones left by the row's earlier item.
            root.setOnClickListener { callback?.onClickSoundCloud(item) }
            imvBtnSong.setOnClickListener { callback?.onClickSoundCloud(item) }
            imvBtnSelect.setOnClickListener { callback?.onClickSoundCloud(item) }
        }
    }
}

/**
 * Works like SoundCloudAdapter, but keys its queue mark by the mix URL under type 8.
 */
class MixCloudAdapter(context: Context) : RecyclerView.Adapter<MixCloudAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    private var items: List<MixCloud> = emptyList()
    private var callback: MixCloudAdapterCallback? = null

    interface MixCloudAdapterCallback {
        fun onClickMixCloud(mixCloud: MixCloud)
    }

    class Holder(val binding: ItemMixCloudBinding) : RecyclerView.ViewHolder(binding.root)

    fun setCallback(callback: MixCloudAdapterCallback) {
        this.callback = callback
    }

    fun setListData(items: List<MixCloud>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ItemMixCloudBinding.inflate(inflater, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val mark = queueMark(8, item.url)
        with(holder.binding) {
            tvSongName.text = item.name
            tvSingerName.text = item.user.name
            tvSelect.text = mark.orEmpty()
            imvPlaying.visibility = if (mark == "▶") View.VISIBLE else View.GONE
            root.setOnClickListener { callback?.onClickMixCloud(item) }
            imvBtnSong.setOnClickListener { callback?.onClickMixCloud(item) }
            imvBtnSelect.setOnClickListener { callback?.onClickMixCloud(item) }
        }
    }
}
