/*
 * Shows a paged list of MixCloud search results with a search box, an optional row of tag chips
 * and a jump to a YouTube search. Queries go through the activity-scoped MixCloudViewModel, and
 * the fragment observes its listMixCloud LiveData to fill the adapter, clear the spinner and show
 * a no-data panel on empty results. Scrolling near the end requests the next page, and the
 * progress bar's visibility keeps two such requests from overlapping. The typed text is mirrored
 * into OKtv.instance.cacheSearchKeywordMixCloud, so a recreated view starts from the last keyword,
 * falling back to the app config default. Views are wired in onViewCreated, and onDestroyView
 * detaches the listeners and pending tag callbacks.
 */
package vn.garrifen.ktv.fragment.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.adapter.MixCloudAdapter
import vn.garrifen.core.model.MixCloud
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.ktv.applyNoDataMessage
import vn.garrifen.ktv.databinding.FragmentMixCloudBinding
import vn.garrifen.ktv.viewmodel.MixCloudViewModel
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

class MixCloudFragment : BaseDataFragment(), MixCloudAdapter.MixCloudAdapterCallback, View.OnClickListener {
    /**
     * Nulled in onDestroyView; because every access goes through ?., callbacks that arrive after
     * that point do nothing.
     */
    private var mBinding: FragmentMixCloudBinding? = null
    /**
     * Kept so onDestroyView can remove the exact watcher instance that was added.
     */
    private var searchWatcher: TextWatcher? = null
    private lateinit var mixCloudAdapter: MixCloudAdapter
    private val viewModel: MixCloudViewModel by activityViewModels()
    private lateinit var tagAdapter: SearchTagAdapter
    /**
     * Stays null until setupTagsBar runs; while it is null, queries use the raw typed text.
     */
    private var tagsState: SearchTagsState? = null
    /**
     * Every search path clears this handler's pending callbacks before searching.
     */
    private val tagCommitHandler = Handler(Looper.getMainLooper())
    private val tagCommitDelayMs = 3_000L

    fun dismissSearchUi() {
        dismissSearchEdt(mBinding?.edtSearch)
    }

    private fun restoreSearchUi() {
        restoreSearchEdt(mBinding?.edtSearch)
        setupSearchFocusListener()
    }

    /**
     * Installed from initListener and again on each resume through restoreSearchUi.
     */
    private fun setupSearchFocusListener() {
        mBinding?.edtSearch?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && shouldShowSearchKeyboard()) {
                showKeyboard(mBinding?.edtSearch)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = FragmentMixCloudBinding.inflate(layoutInflater, container, false)
        // The `!!` cannot fail here because mBinding was assigned on the line above.
        return mBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding?.rcv?.layoutManager = LinearLayoutManager(activity)
        if (listOf("A40", "A40W").contains("A40")) {
            mBinding?.rcv?.apply {
                itemAnimator = null
                overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            }
        }
        // The observers registered here use mixCloudAdapter, which setDataFirst assigns
        // afterwards. LiveData only delivers once the view lifecycle is started, so both calls
        // must stay in onViewCreated.
        initListener()
        setupTagsBar()
        setDataFirst()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending tag callbacks are cancelled before the binding they would touch is released.
        tagCommitHandler.removeCallbacksAndMessages(null)
        mBinding?.rcv?.clearOnScrollListeners()
        mBinding?.rcv?.setOnTouchListener(null)
        mBinding?.edtSearch?.setOnEditorActionListener(null)
        mBinding?.edtSearch?.removeTextChangedListener(searchWatcher)
        mBinding?.edtSearch?.onFocusChangeListener = null
        mBinding = null
    }

    private fun initListener() {
        viewModel.listMixCloud.observe(viewLifecycleOwner) { list ->
            mixCloudAdapter.setListData(list)
            // Any list that arrives ends the loading state, including an empty one.
            setLoadingUi(false)

            mBinding?.llNoData?.visibility = if (list.isEmpty()) {
                applyNoDataMessage(mBinding?.llNoData)
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        mBinding?.rcv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rcv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rcv, dx, dy)
                OKtv.instance.resetScreenSaverTimer()
                val adapter = rcv.adapter
                if (adapter!!.itemCount != 0) {
                    val lastVisibleItemPosition =
                        (rcv.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    // Example: with 100 items and item 80 the last fully visible, 80 >= 100 - 20,
                    // so the next page is requested. The value is -1 when no item is fully
                    // visible.
                    if (lastVisibleItemPosition != -1 &&
                        lastVisibleItemPosition >= rcv.adapter!!.itemCount - 20
                    ) {
                        // The visible progress bar serves as the in-flight flag. The request sends
                        // the raw box text with true, whereas fresh searches pass false.
                        if (mBinding?.prgLoading?.visibility != View.VISIBLE) {
                            viewModel.searchMixCloud(
                                "${mBinding?.edtSearch?.text}",
                                true
                            )
                        }
                    }
                }
            }
        })

        mBinding?.btnSearch?.setOnClickListener(this)
        mBinding?.edtSearch?.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // Returning false lets the default IME handling run after the search.
            false
        }

        mBinding?.edtSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                OKtv.instance.resetScreenSaverTimer()
                // Runs on every keystroke and on each programmatic setText, so the cache always
                // matches the box.
                OKtv.instance.cacheSearchKeywordMixCloud = "${mBinding?.edtSearch?.text}"
                if ("${mBinding?.edtSearch?.text}".isEmpty()) {
                    mBinding?.imvClearSearch?.visibility = View.GONE
                } else {
                    mBinding?.imvClearSearch?.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        }.also { searchWatcher = it })

        // Returning false leaves the touch to the RecyclerView, so scrolling still works while
        // focus moves off the edit box.
        mBinding?.rcv?.setOnTouchListener { _, _ ->
            OKtv.instance.resetScreenSaverTimer()
            hideKeyboard()
            mBinding?.rcv?.requestFocus()
            false
        }

        setupSearchFocusListener()
        mBinding?.llSearch?.setOnClickListener {
            if (shouldShowSearchKeyboard()) {
                showKeyboard(mBinding?.edtSearch)
            }
        }
        mBinding?.imvClearSearch?.setOnClickListener {
            // The watcher reacts to this empty text by hiding the clear icon and caching the empty
            // keyword.
            mBinding?.edtSearch?.setText("")
            if (shouldShowSearchKeyboard()) {
                showKeyboard(mBinding?.edtSearch)
            }
        }
        // Any change to the playlist or current media redraws every row.
        OKtv.instance.playList.observe(viewLifecycleOwner) { mixCloudAdapter.notifyDataSetChanged() }
        OKtv.instance.currentMediaInfo.observe(viewLifecycleOwner) { mixCloudAdapter.notifyDataSetChanged() }
        mBinding?.btnSearchOnYoutube?.setOnClickListener {
            val bundle = Bundle()
            // The current text travels as the "keyword" argument of the navigation event to
            // youtubeFragment.
            bundle.putString("keyword", "${mBinding?.edtSearch?.text}")
            RxBus.publish(RxEvent.EventNavFragment(R.id.youtubeFragment, bundle))
        }
    }

    private fun setDataFirst() {
        // Example: if the cached keyword is null or empty, mixcloudDefaultKeyword is used; if that
        // is also absent, the keyword is empty.
        val keyword = OKtv.instance.cacheSearchKeywordMixCloud.orEmpty()
            .ifEmpty { OKtv.instance.appConfig.mixcloudDefaultKeyword.orEmpty() }
        mixCloudAdapter = MixCloudAdapter(requireContext())
        mixCloudAdapter.setCallback(this)
        mBinding?.rcv?.adapter = mixCloudAdapter
        // Results come back through the listMixCloud observer. setText below then fires the
        // watcher, which re-caches the keyword and shows or hides the clear icon.
        viewModel.searchMixCloudIfNeeded(keyword, false)
        mBinding?.edtSearch?.setText(keyword)
    }

    override fun onPrefixChanged(enable: Boolean) {

    }

    override fun onTextChanged(text: String) {

    }

    override fun onClickMixCloud(mixCloud: MixCloud) {
        hideKeyboard()
        OKtv.instance.queue(mixCloud)
    }

    private fun setLoadingUi(isLoading: Boolean) {
        // Turning loading off leaves the no-data panel alone, because the list observer decides
        // that from the result.
        mBinding?.prgLoading?.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            mBinding?.llNoData?.visibility = View.GONE
        }
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.btnSearch) search()
    }

    private fun setupTagsBar() {
        val state = SearchTagsState(OKtv.instance.appConfig.mixcloudTags.orEmpty(), false)
        tagsState = state
        // With no tags the bar is hidden and tagAdapter stays uninitialized. It is used only
        // further down this method.
        if (!state.hasTags()) {
            mBinding?.llTagsBar?.visibility = View.GONE
            return
        }
        mBinding?.llTagsBar?.visibility = View.VISIBLE
        tagAdapter = SearchTagAdapter { tag -> onTagPicked(tag) }
        mBinding?.tagsBar?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = tagAdapter
        }
        tagAdapter.submit(state.buttonTags)
    }

    private fun onTagPicked(tag: String) {
        OKtv.instance.resetScreenSaverTimer()
        // Cancels any pending commit so only the picked tag's search runs.
        tagCommitHandler.removeCallbacksAndMessages(null)
        mBinding?.edtSearch?.setText(tag)
        // Puts the caret at the end of the inserted tag.
        mBinding?.edtSearch?.setSelection(tag.length)
        hideKeyboard()
        // The setText above has already cached the tag as the keyword through the watcher.
        searchWithTags()
    }

    /**
     * Đường gọi từ tag chip: search ngay không qua guard
     * (khác search() bình thường — guard nuốt nếu keyword không đổi
     * khiến chip label trùng keyword hện tại không fire được).
     */
    private fun searchWithTags(){
        val typed = "${mBinding?.edtSearch?.text}"
        // buildQuery turns the typed text into the actual query, falling back to the typed text
        // when no tag state exists.
        val keyword = tagsState?.buildQuery(typed) ?: typed
        setLoadingUi(true)
        viewModel.searchMixCloud(keyword, false)
    }

    private fun search() {
        OKtv.instance.resetScreenSaverTimer()
        hideKeyboard()
        tagCommitHandler.removeCallbacksAndMessages(null)
        val typed = "${mBinding?.edtSearch?.text}"
        val keyword = tagsState?.buildQuery(typed) ?: typed
        // The guard compares the built query with the view model's current keyword. If they are
        // equal, no request or spinner appears, but focus still moves to the list.
        if (keyword != viewModel.keyword) {
            setLoadingUi(true)
            viewModel.searchMixCloud(keyword, false)
        }
        mBinding?.rcv?.requestFocus()
    }

    override fun search(text: String) {
        OKtv.instance.resetScreenSaverTimer()
        hideKeyboard()
        // The text does not come through the edit box, so it is cached here directly; it also
        // skips tag query building.
        OKtv.instance.cacheSearchKeywordMixCloud = text
        if (text != viewModel.keyword) {
            setLoadingUi(true)
            viewModel.searchMixCloud(text, false)
        }
        mBinding?.rcv?.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Restores the search field first, then hides any keyboard so the list holds focus on
        // return.
        restoreSearchUi()
        hideKeyboard()
        mBinding?.rcv?.requestFocus()
    }

    override fun onPause() {
        // Dismisses the search UI before the superclass pause runs.
        dismissSearchUi()
        super.onPause()
    }

    companion object {
        private const val TAG = "MixCloudFragment"
    }
}
