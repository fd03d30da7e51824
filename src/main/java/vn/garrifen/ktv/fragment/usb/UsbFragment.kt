/*
 * Lists the files OKtv reports for attached USB storage. load asks OKtv for the files, and both
 * the success and error callbacks route into show, which updates the adapter and the empty message
 * on the UI thread. Plug and unplug events trigger load again. Adapter callbacks hand a tapped
 * file to OKtv, either queued or pinned.
 */
package vn.garrifen.ktv.fragment.usb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.adapter.USBAdapter
import vn.garrifen.core.IUSBCallback
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.USBFile
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/** The songs on the USB volumes; a tap queues one, preview plays it next. */
class UsbFragment : Fragment(), USBAdapter.USBFileAdapterCallback {
    /**
     * Created anew in each onViewCreated, so it always belongs to the current view.
     */
    private lateinit var adapter: USBAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_usb, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = USBAdapter(requireContext()).also { it.callback = this }
        view.findViewById<RecyclerView>(R.id.rcvUsb)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@UsbFragment.adapter
        }
        // Both plug and unplug reload the whole list; the observations are tied to
        // viewLifecycleOwner rather than to the fragment.
        RxBus.listen(RxEvent.PlugUsbEvent::class.java).observe(viewLifecycleOwner) { load() }
        RxBus.listen(RxEvent.UnplugUsbEvent::class.java).observe(viewLifecycleOwner) { load() }
        load()
    }

    private fun load() {
        OKtv.instance.getUSBFile(object : IUSBCallback.Stub() {
            override fun onSuccess(files: List<USBFile>?) = show(files.orEmpty())
            // An error is shown as an empty list, which also makes the empty message visible.
            override fun onError(code: Int, message: String?) = show(emptyList())
        })
    }

    private fun show(files: List<USBFile>) {
        // The callback is a binder Stub, so it can arrive on a binder thread. Views are only
        // touched on the UI thread.
        activity?.runOnUiThread {
            // The view may already be destroyed when the result arrives; in that case the result
            // is dropped.
            val root = view ?: return@runOnUiThread
            adapter.setListData(files)
            root.findViewById<TextView>(R.id.tvUsbEmpty)!!.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onClickSong(song: USBFile) = OKtv.instance.queue(song)

    override fun onClickPreviewSong(song: USBFile) {
        // Preview builds a MediaInfo from the file's id, name and path instead of queueing the
        // USBFile itself.
        OKtv.instance.pin(MediaInfo(id = song.id.toString(), name = song.fileName, type = 3, location = song.path, vocal = 3))
    }
}
