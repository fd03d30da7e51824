/*
 * Shows a list of USB files in a RecyclerView: each row is a USBViewHolder built with the stored
 * Context and bound to one file plus the shared callback, and setListData swaps the whole list and
 * redraws every row.
 */
package vn.garrifen.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.core.model.USBFile
import vn.garrifen.viewholder.USBViewHolder

class USBAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listSong: List<USBFile> = emptyList()
    private var mContext:Context = context
    /**
     * Handed to each row at bind time and may be null, in which case rows receive null.
     */
    var callback: USBFileAdapterCallback? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return USBViewHolder(mContext, parent)
    }

    override fun getItemCount(): Int {
        return listSong.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is USBViewHolder) {
            holder.bindTo(listSong[position],callback)
        }
    }

    fun setListData(listSong: List<USBFile>) {
        synchronized(listSong) {
            this.listSong = listSong
        }
        // Full refresh because no per-item diff is computed, so even an unchanged list rebinds
        // every visible row.
        notifyDataSetChanged()
    }

    fun getListData() : List<USBFile> {
        return synchronized(listSong) {
            this.listSong
        }
    }

    interface USBFileAdapterCallback{
        fun onClickPreviewSong(song: USBFile)
        fun onClickSong(song: USBFile)
    }
}
