package vn.garrifen.ktv.fragment.main

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktv.R

/**
 * The search tags of the app config. With [withBase], the first tag is the base tag (e.g.
 * "karaoke") that a switch adds to every query; the others are chips that fill the search box.
 */
class SearchTagsState(tags: List<String>, withBase: Boolean = true) {
    private val clean = tags.map { it.trim() }.filter { it.isNotEmpty() }
    val baseTag: String? = if (withBase) clean.firstOrNull() else null
    val buttonTags: List<String> = if (baseTag != null) clean.drop(1) else clean
    var baseEnabled: Boolean = baseTag != null

    fun hasTags(): Boolean = clean.isNotEmpty()

    /** What is searched for [typed]: the typed text with the base tag when it is on. */
    fun buildQuery(typed: String): String {
        val text = typed.trim()
        val base = baseTag
        if (!baseEnabled || base == null || text.contains(base, ignoreCase = true)) return text
        return if (text.isEmpty()) base else "$text $base"
    }
}

/** The chips of the tag bar; a tap hands the tag to [onPick]. */
class SearchTagAdapter(private val onPick: (String) -> Unit) : RecyclerView.Adapter<SearchTagAdapter.Holder>() {
    private var tags: List<String> = emptyList()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun submit(tags: List<String>) {
        this.tags = tags
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        TextView(parent.context).apply {
            setBackgroundResource(R.drawable.bg_button)
            setPadding(24, 8, 24, 8)
            isFocusable = true
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    )

    override fun getItemCount() = tags.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tag = tags[position]
        holder.text.text = tag
        holder.text.setOnClickListener { onPick(tag) }
    }
}
