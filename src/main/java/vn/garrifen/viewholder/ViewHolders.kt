package vn.garrifen.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import vn.garrifen.adapter.USBAdapter
import vn.garrifen.adapter.YoutubeAdapter
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.USBFile
import vn.garrifen.ktv.R

/** A found video: its thumbnail, title and, when queued, its place in the queue. */
class YoutubeViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_youtube, parent, false)) {
    private val thumb: ImageView = itemView.findViewById(R.id.imvThumb)!!
    private val title: TextView = itemView.findViewById(R.id.tvYoutubeTitle)!!
    private val index: TextView = itemView.findViewById(R.id.tvYoutubeIndex)!!

    fun bindTo(item: MediaInfo, cb: YoutubeAdapter.YoutubeAdapterCallback?) {
        title.text = item.name
        itemView.setOnClickListener { cb?.onMediaSelect(item) }
        updateUIWithSelectedIndex(item.playlistIndex)
        val url = octhumbLocal(item.image)
        if (url == null) {
            thumb.setImageDrawable(null)
            return
        }
        val res = itemView.resources
        // The same size and cache strategy as the screen's preload, so the preload is a cache hit.
        Glide.with(thumb)
            .load(url)
            .override(res.getDimensionPixelSize(R.dimen.yt_card_width), res.getDimensionPixelSize(R.dimen.yt_thumb_height))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(thumb)
    }

    /** [index] ≥ 0: place in the queue; -2: playing now; else not queued. */
    fun updateUIWithSelectedIndex(index: Int) {
        this.index.visibility = if (index >= 0 || index == -2) View.VISIBLE else View.GONE
        this.index.text = if (index == -2) "▶" else "${index + 1}"
    }

    companion object {
        /** The thumbnail to load for a video, or null when it has none. */
        fun octhumbLocal(url: String?): String? = url?.takeIf { it.isNotBlank() }
    }
}

class USBViewHolder(context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_usb, parent, false)) {
    private val name: TextView = itemView.findViewById(R.id.tvUsbFileName)!!
    private val preview: Button = itemView.findViewById(R.id.btnUsbPreview)!!

    fun bindTo(file: USBFile, cb: USBAdapter.USBFileAdapterCallback?) {
        name.text = file.fileName
        itemView.setOnClickListener { cb?.onClickSong(file) }
        preview.setOnClickListener { cb?.onClickPreviewSong(file) }
    }
}
