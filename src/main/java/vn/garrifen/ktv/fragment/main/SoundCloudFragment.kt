/*
 * Shows a SoundCloud search screen with a result list, a search box and an optional bar of tag
 * buttons, all backed by a view model shared with the activity. onViewCreated wires the listeners,
 * builds the tag bar, then setDataFirst creates the adapter and starts the first search with a
 * cached or configured keyword. Searches go to the view model, and its listSoundCloud LiveData
 * drives the adapter, the loading spinner and the no-data panel. Scrolling near the end of the
 * list asks the view model for more results with the append flag set. Each edit of the search text
 * is copied into OKtv's cache, so a recreated view starts from the same keyword.
 */
package vn.garrifen.ktv.fragment.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.slf4j.LoggerFactory
import vn.garrifen.adapter.SoundCloudAdapter
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.ktv.applyNoDataMessage
import vn.garrifen.ktv.databinding.FragmentSoundCloudBinding
import vn.garrifen.ktv.viewmodel.SoundCloudViewModel
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

class SoundCloudFragment : BaseDataFragment(), SoundCloudAdapter.SoundCloudAdapterCallback, View.OnClickListener {

    /**
     * Non-null only between onCreateView and onDestroyView; every access goes through ?. so a late
     * callback does nothing instead of crashing.
     */
    private var mBinding: FragmentSoundCloudBinding? = null
    /**
     * Kept so onDestroyView can remove this exact watcher instance.
     */
    private var searchWatcher: TextWatcher? = null
    private lateinit var soundCloudAdapter: SoundCloudAdapter
    /**
     * Activity-scoped, so results and the last keyword outlive this fragment's view.
     */
    private val viewModel: SoundCloudViewModel by activityViewModels()

    /**
     * Null until setupTagsBar runs; both search paths skip query building while it is null.
     */
    private var tagsState: SearchTagsState? = null
    /**
     * Set only when the config has tags, and only the tag adapter's click callback reaches
     * onTagPicked.
     */
    private lateinit var tagAdapter: SearchTagAdapter

    /**
     * Runs on the main thread; pending callbacks are cleared on every search, on each tag pick and
     * in onDestroyView.
     */
    private val tagCommitHandler = Handler(Looper.getMainLooper())
    private val tagCommitDelayMs = 3000L

    /**
     * Left empty: the fragment follows the search text through its own TextWatcher.
     */
    override fun onPrefixChanged(enable: Boolean) {}
    override fun onTextChanged(text: String) {}

    fun dismissSearchUi() {
        dismissSearchEdt(mBinding?.edtSearch)
    }

    /**
     * The focus listener is installed again after the field is restored, so keyboard gating still
     * applies after resume.
     */
    private fun restoreSearchUi() {
        restoreSearchEdt(mBinding?.edtSearch)
        setupSearchFocusListener()
    }

    /** Chỉ bật keyboard khi ô tìm kiếm có focus và shouldShowSearchKeyboard() cho phép. */
    private fun setupSearchFocusListener() {
        mBinding?.edtSearch?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && shouldShowSearchKeyboard()) {
                showKeyboard(mBinding?.edtSearch)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = FragmentSoundCloudBinding.inflate(layoutInflater, container, false)
        return mBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LoggerFactory.getLogger("SMCLog").debug("SoundCloudFragment onViewCreated")
        mBinding?.rcv?.layoutManager = LinearLayoutManager(activity)
        if (listOf("A40", "A40W").contains("A40")) {
            mBinding?.rcv?.apply {
                itemAnimator = null
                overScrollMode = View.OVER_SCROLL_NEVER
            }
        }
        // Order matters: initListener registers observers that use soundCloudAdapter, which
        // setDataFirst creates afterwards. LiveData only delivers once the view lifecycle is
        // STARTED, after onViewCreated returns.
        initListener()
        setupTagsBar()
        setDataFirst()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels queued callbacks so none can touch the binding after it is cleared.
        tagCommitHandler.removeCallbacksAndMessages(null)
        mBinding?.rcv?.clearOnScrollListeners()
        mBinding?.rcv?.setOnTouchListener(null)
        mBinding?.edtSearch?.setOnEditorActionListener(null)
        mBinding?.edtSearch?.removeTextChangedListener(searchWatcher)
        mBinding?.edtSearch?.onFocusChangeListener = null
        // Dropping the binding lets the destroyed view hierarchy be collected while the fragment
        // instance stays alive.
        mBinding = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initListener() {
        // Each new list replaces the adapter data and hides the spinner; the no-data panel shows
        // only when the list is empty.
        viewModel.listSoundCloud.observe(viewLifecycleOwner) { list ->
            soundCloudAdapter.setListData(list)
            setLoadingUi(false)
            mBinding?.llNoData?.let { noData ->
                val showNoData = list.isEmpty()
                if (showNoData) {
                    applyNoDataMessage(noData)
                }
                noData.visibility = if (showNoData) View.VISIBLE else View.GONE
            }
        }

        mBinding?.rcv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                OKtv.getInstance().resetScreenSaverTimer()
                if (recyclerView.adapter!!.itemCount == 0) return
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition: Int =
                    layoutManager.findLastCompletelyVisibleItemPosition()
                if (lastVisibleItemPosition == RecyclerView.NO_POSITION) return
                // Pages in when the last fully visible row is within 20 of the end: with 50 items,
                // row 30 gives 30 >= 30 and requests more.
                if (lastVisibleItemPosition >= recyclerView.adapter!!.itemCount - 20) {
                    // No extra page is requested while the spinner is showing a fresh search.
                    if (mBinding?.prgLoading?.visibility == View.VISIBLE) return
                    viewModel.searchSoundCloud(mBinding?.edtSearch?.text.toString(), true)
                }
            }
        })

        mBinding?.btnSearch?.setOnClickListener(this)

        mBinding?.edtSearch?.setOnEditorActionListener { view, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
            }
            // Returning false leaves the default IME handling of the action in place.
            false
        }

        mBinding?.edtSearch?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cached on every keystroke so setDataFirst can restore the keyword when the view
                // is rebuilt.
                OKtv.getInstance().cacheSearchKeywordSoundCloud = mBinding?.edtSearch?.text.toString()
                OKtv.getInstance().resetScreenSaverTimer()
                if (mBinding?.edtSearch?.text.toString().isEmpty()) {
                    mBinding?.imvClearSearch?.visibility = View.GONE
                } else {
                    mBinding?.imvClearSearch?.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

        }.also { searchWatcher = it })

        mBinding?.rcv?.setOnTouchListener { v, event ->
            OKtv.getInstance().resetScreenSaverTimer()
            hideKeyboard()
            mBinding?.rcv?.requestFocus()
            // Returning false lets the RecyclerView still handle the touch for scrolling and
            // clicks.
            false
        }

        mBinding?.llSearch?.setOnClickListener {
            if (shouldShowSearchKeyboard()) {
                showKeyboard(mBinding?.edtSearch)
            }
        }

        setupSearchFocusListener()

        mBinding?.imvClearSearch?.setOnClickListener {
            mBinding?.edtSearch?.setText("")
            if (shouldShowSearchKeyboard()) {
                showKeyboard(mBinding?.edtSearch)
            }
        }

        // Playlist and current media changes rebind every row, since the adapter is given no finer
        // change information.
        OKtv.getInstance().playList.observe(viewLifecycleOwner) {
            soundCloudAdapter.notifyDataSetChanged()
        }

        OKtv.getInstance().currentMediaInfo.observe(viewLifecycleOwner) {
            soundCloudAdapter.notifyDataSetChanged()
        }

        mBinding?.btnSearchOnYoutube?.setOnClickListener {
            val bundle = Bundle()
            // The current text goes to the YouTube screen under the key "keyword" through the
            // RxBus navigation event.
            bundle.putString("keyword", mBinding?.edtSearch?.text.toString())
            RxBus.publish(RxEvent.EventNavFragment(R.id.youtubeFragment, bundle))
        }

    }

    private fun setDataFirst() {
        val cachedKeyword = OKtv.getInstance().cacheSearchKeywordSoundCloud
        // A non-empty cached keyword wins; otherwise the configured default is used, and "" when
        // that is null.
        val keyword =
            if (cachedKeyword.isNullOrEmpty()) OKtv.getInstance().appConfig.soundcloudDefaultKeyword ?: "" else cachedKeyword
        soundCloudAdapter = SoundCloudAdapter(requireContext())
        soundCloudAdapter.setCallback(this)
        mBinding?.rcv?.adapter = soundCloudAdapter

        viewModel.searchSoundCloudIfNeeded(keyword, false)
        // Setting the text fires the TextWatcher, which writes the same keyword back into the
        // cache.
        mBinding?.edtSearch?.setText(keyword)
    }

    override fun onClickSoundCloud(soundCloud: SoundCloud) {
        hideKeyboard()
        OKtv.getInstance().queue(soundCloud)
    }

    /**
     * Unlike the private search(), this path applies no tag query and skips everything when the
     * text equals the view model's current keyword.
     */
    override fun search(text: String) {
        OKtv.getInstance().resetScreenSaverTimer()
        hideKeyboard()
        mBinding?.rcv?.requestFocus()
        if (text == viewModel.keyword) return
        setLoadingUi(true)
        viewModel.searchSoundCloud(text, false)
    }

    /**
     * When loading stops, the no-data panel is left as it is, because the list observer decides
     * whether it shows.
     */
    private fun setLoadingUi(isLoading: Boolean) {
        mBinding?.prgLoading?.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            mBinding?.llNoData?.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSearch -> {
                search()
            }
        }
    }

    private fun setupTagsBar() {
        // The bar stays hidden when the config gives no tags or a null list.
        tagsState = SearchTagsState(OKtv.getInstance().appConfig.soundcloudTags ?: emptyList(), false)
        if (!tagsState!!.hasTags()) {
            mBinding?.llTagsBar?.visibility = View.GONE
            return
        }
        mBinding?.llTagsBar?.visibility = View.VISIBLE
        tagAdapter = SearchTagAdapter { onTagPicked(it) }
        mBinding?.tagsBar?.let {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = tagAdapter
        }
        tagAdapter.submit(tagsState!!.buttonTags)
    }

    /**
     * A picked tag replaces the box text, with the cursor moved to its end, and then always
     * searches, with no equality check against the current keyword.
     */
    private fun onTagPicked(tag: String) {
        OKtv.getInstance().resetScreenSaverTimer()
        tagCommitHandler.removeCallbacksAndMessages(null)
        mBinding?.edtSearch?.setText(tag)
        mBinding?.edtSearch?.setSelection(tag.length)
        hideKeyboard()
        searchWithTags()
    }

    private fun searchWithTags() {
        var newKeyword = mBinding?.edtSearch?.text.toString()
        tagsState?.let { newKeyword = it.buildQuery(newKeyword) }
        setLoadingUi(true)
        viewModel.searchSoundCloud(newKeyword, false)
    }

    /**
     * The text is run through tagsState's query builder, and a request is sent only when the
     * result differs from the view model's keyword; focus moves to the list either way.
     */
    private fun search() {
        OKtv.getInstance().resetScreenSaverTimer()
        hideKeyboard()
        tagCommitHandler.removeCallbacksAndMessages(null)
        var newKeyword = mBinding?.edtSearch?.text.toString()
        tagsState?.let { newKeyword = it.buildQuery(newKeyword) }
        if (newKeyword != viewModel.keyword) {
            setLoadingUi(true)
            viewModel.searchSoundCloud(newKeyword, false)
        }
        mBinding?.rcv?.requestFocus()
    }

    companion object {
        private const val TAG = "SoundCloudFragment"
    }

    override fun onResume() {
        super.onResume()
        // The field is restored before the keyboard is hidden and focus is moved to the list.
        restoreSearchUi()
        hideKeyboard()
        mBinding?.rcv?.requestFocus()
    }

    override fun onPause() {
        // The search UI is dismissed before the superclass pause runs.
        dismissSearchUi()
        super.onPause()
    }
}
