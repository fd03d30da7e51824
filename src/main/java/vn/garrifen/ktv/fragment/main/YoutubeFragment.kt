package vn.garrifen.ktv.fragment.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.slf4j.LoggerFactory
import vn.garrifen.adapter.YoutubeAdapter
import vn.garrifen.common.SMCLog
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.R
import vn.garrifen.ktv.applyNoDataMessage
import vn.garrifen.ktv.databinding.FragmentYoutubeBinding
import vn.garrifen.ktv.str
import vn.garrifen.ktv.toast
import vn.garrifen.ktv.viewmodel.YoutubeViewModel
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent
import vn.garrifen.view.GridSpacingItemDecoration
import vn.garrifen.viewholder.YoutubeViewHolder

/**
 * Tìm bài hát Youtube
 */
class YoutubeFragment : BaseDataFragment(),
    YoutubeAdapter.YoutubeAdapterCallback, View.OnClickListener {

    private val viewModel: YoutubeViewModel by activityViewModels()

    private var mBinding: FragmentYoutubeBinding? = null
    private var searchWatcher: TextWatcher? = null
    private lateinit var youtubeAdapter: YoutubeAdapter

    /** Tag chip bar state (null trước khi [setupTagsBar] chạy). */
    private var tagsState: SearchTagsState? = null
    /** Adapter cho thanh tag chip. */
    private lateinit var tagAdapter: SearchTagAdapter
    /** Set true khi code tự gọi setText() để chọn tag — text watcher không lên lịch tìm. */
    private var settingTextProgrammatically = false

    /** Debounce 1.5s cho gõ tay (cancel→reschedule mỗi phím). */
    private val tagSearchHandler = Handler(Looper.getMainLooper())
    /** Throttle tìm kiếm: tối thiểu 3s GIỮA 2 lần gọi, tính từ lúc gọi trước. */
    private val searchThrottleHandler = Handler(Looper.getMainLooper())
    private val searchMinIntervalMs = 3000L
    private var lastSearchAt = 0L
    /** Commit-on-pause 3s cho base-switch: tìm sau 3s không tương tác. */
    private val tagCommitHandler = Handler(Looper.getMainLooper())
    private val tagCommitDelayMs = 3000L

    /** Dismiss ô tìm kiếm + suggest. */
    fun dismissSearchUi() {
        dismissSearchEdt(mBinding?.edtSearch)
        mBinding?.ctlSuggest?.visibility = View.GONE
    }

    private fun restoreSearchUi() {
        restoreSearchEdt(mBinding?.edtSearch)
        setupSearchFocusListener()
    }

    /** Số item sau item đang xem để warm cache thumb trước, lăn tới không chờ tải. */
    private val THUMB_PRELOAD_AHEAD = 10
    private var lastThumbPreloadAnchor = -1

    private var timer: Timer? = null
    private var isSearching = false

    override fun onMediaSelect(media: MediaInfo) {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("onMediaSelected: ${media.name}, type: ${media.type}")
        hideKeyboard()
        OKtv.instance.queue(media)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("onCreate")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("onCreateView")
        mBinding = FragmentYoutubeBinding.inflate(layoutInflater, container, false)
        return mBinding!!.root
    }

    override fun onDestroy() {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("onDestroy")
        super.onDestroy()
    }

    override fun onDestroyView() {
        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("onDestroyView")
        super.onDestroyView()
        mBinding?.rcv?.clearOnScrollListeners()
        mBinding?.rcv?.setOnTouchListener(null)
        mBinding?.edtSearch?.setOnEditorActionListener(null)
        mBinding?.edtSearch?.removeTextChangedListener(searchWatcher)
        mBinding?.edtSearch?.onFocusChangeListener = null
        // Every delayed search or suggestion fetch is removed here, so none runs after the binding
        // is cleared.
        tagSearchHandler.removeCallbacksAndMessages(null)
        searchThrottleHandler.removeCallbacksAndMessages(null)
        tagCommitHandler.removeCallbacksAndMessages(null)
        mBinding = null
    }

    /** Mở soft keyboard + suggest khi EditText lấy focus. */
    private fun setupSearchFocusListener() {
        mBinding?.edtSearch?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && shouldShowSearchKeyboard()) {
                showSuggest(true)
                showKeyboard(mBinding?.edtSearch)
                viewModel.getSuggestSearch(mBinding?.edtSearch?.text.toString())
            }
        }
    }

    /**
     * Warm cache thumb cho các item kế sau item đang xem, để lúc lăn tới Glide hit
     * cache thay vì chờ tải. Chỉ warm item Youtube (type 6).
     */
    private fun preloadUpcomingThumbs(lastVisible: Int) {
        val items = youtubeAdapter.getListData()
        // Worked example: with lastVisible 40 and 45 items, until is 44 and items 41..44 are
        // warmed. With lastVisible 44, the range is empty and the method returns. An empty list
        // gives until = -1 and also returns.
        val until = minOf(lastVisible + THUMB_PRELOAD_AHEAD, items.size - 1)
        if (lastVisible + 1 > until) return
        // The cached resource is stored at this size with RESOURCE strategy. The view holder's
        // load must request the same size and options for the cache to hit.
        val thumbW = resources.getDimensionPixelSize(R.dimen.yt_card_width)
        val thumbH = resources.getDimensionPixelSize(R.dimen.yt_thumb_height)
        for (i in lastVisible + 1..until) {
            // Positions outside the list and entries that are not MediaInfo are skipped.
            val media = items.getOrNull(i) as? MediaInfo ?: continue
            if (media.type != 6) continue
            val url = YoutubeViewHolder.octhumbLocal(media.image) ?: continue
            try {
                Glide.with(this)
                    .load(url)
                    .override(thumbW, thumbH)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .preload()
            } catch (_: Throwable) {
                // Fragment vừa tách khỏi Activity — bỏ qua warm này, không crash.
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val theme = requireContext().theme
        val typedValue = TypedValue()
        val typedValueSpanCount = TypedValue()
        theme.resolveAttribute(R.attr.youtubeScreenSpacing, typedValue, true)
        theme.resolveAttribute(R.attr.youtubeScreenSpanCount, typedValueSpanCount, true)
        val spacingInPixels = typedValue.data
        val spanCount = typedValueSpanCount.data

        // Dynamically use grid span count based on theme
        mBinding?.rcv?.also {
            it.setHasFixedSize(true)
            it.layoutManager = GridLayoutManager(activity, spanCount)  // Dynamic columns
            // Không chạy change animation khi item cập nhật
            (it.itemAnimator as androidx.recyclerview.widget.SimpleItemAnimator).supportsChangeAnimations = false
            // A40/A40W: disable RecyclerView item animations and overscroll
            if (listOf("A40", "A40W").contains("A40")) {
                it.itemAnimator = null
                it.overScrollMode = View.OVER_SCROLL_NEVER
            }
            it.addItemDecoration(GridSpacingItemDecoration(spanCount, spacingInPixels, false))
        }

        initListener()
        setupTagsBar()
        setDataFirst()
    }

    override fun onResume() {
        super.onResume()
        // Khôi phục ô tìm kiếm khi quay lại màn hình
        restoreSearchUi()
        hideKeyboard()
        showSuggest(false)
        // Give focus to RecyclerView to prevent auto-focus on EditText
        mBinding?.rcv?.requestFocus()
    }

    override fun onPause() {
        // Ẩn bàn phím, suggest khi rời màn
        dismissSearchUi()
        super.onPause()
    }
    private fun initListener() {
        RxBus.listen(RxEvent.SongDownloadProgressChangedEvent::class.java).observe(viewLifecycleOwner) {
            onDownloadSongProgressChanged(it.songId, it.percentage, it.state)
        }

        setupSearchScreenSaverDismiss()

        viewModel.isLoadingData().observe(viewLifecycleOwner) { enable ->
            setLoadingUi(enable)
        }
        viewModel.listSong.observe(viewLifecycleOwner) { data ->
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("listSong changed: ${data.size}")
            // A null list is handled the same as an empty one.
            val mediaList = data ?: emptyList()
            mBinding?.llNoData?.visibility = if (mediaList.isEmpty()) {
                applyNoDataMessage(mBinding?.llNoData)
                View.VISIBLE
            } else {
                View.GONE
            }

            // setListData is posted to run after the current layout pass. It uses the list
            // captured when the change arrived.
            mBinding?.rcv?.post {
                LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("rcv post list song changed: ${data.size}")
                youtubeAdapter.setListData(mediaList)
            }
        }
        viewModel.listSuggestSearch.observe(viewLifecycleOwner) {
            setListSuggestSearch(it)
        }
        // Load more videos for Youtube
        mBinding?.rcv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A null loading value also fails this check, so nothing runs before the first
                // value is posted.
                if (viewModel.isLoadingData().value == false) {
                    OKtv.instance.resetScreenSaverTimer()

                    val adapter = recyclerView.adapter!!
                    if (adapter.itemCount == 0) return
                    // The cast holds because GridLayoutManager extends LinearLayoutManager.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()

                    // Load more starts once the last fully visible item is within the last 10.
                    // With 50 items, that is position 40 or later. It repeats on every scroll
                    // event in that range while loading is false.
                    if (lastVisibleItem != RecyclerView.NO_POSITION && lastVisibleItem >= recyclerView.adapter!!.itemCount - 10) {
                        LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("onScrolled load more")
                        viewModel.loadMoreYoutube()
                    }

                    // Warm cache thumb TRƯỚC khi lăn tới (chỉ lúc cuộn xuống, dedupe anchor).
                    if (dy > 0 && lastVisibleItem != RecyclerView.NO_POSITION &&
                        lastVisibleItem != lastThumbPreloadAnchor
                    ) {
                        // The anchor is stored first, so further scroll events at the same last
                        // position do not queue the same preloads again.
                        lastThumbPreloadAnchor = lastVisibleItem
                        preloadUpcomingThumbs(lastVisibleItem)
                    }
                }
            }
        })
        mBinding?.btnSearch?.setOnClickListener(this)
        // Text watcher
        mBinding?.edtSearch?.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // With tags, searchNow builds the query from the tags and skips the 2 s guard. The
                // 3 s throttle in search still applies.
                if (tagsState?.hasTags() == true) {
                    searchNow()
                    v.clearFocus()
                    hideKeyboard()
                    return@setOnEditorActionListener true
                }
                // Returns true and shows a toast when a search started within the last 2 s.
                // Otherwise it arms the 2 s window and returns false.
                if (!checkIsSearching()) {
                    search(OKtv.instance.cacheSearchKeywordYoutube)
                }
                v.clearFocus()
                hideKeyboard()
                return@setOnEditorActionListener true
            }
            false
        }
        mBinding?.edtSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                OKtv.instance.resetScreenSaverTimer()
                // Lưu cache từ khoá tìm kiếm
                OKtv.instance.cacheSearchKeywordYoutube = mBinding?.edtSearch?.text.toString()
                // The keyword is cached even during a programmatic setText. Only the suggestion
                // fetch is skipped.
                if (!settingTextProgrammatically) {
                    scheduleSearch()
                }
                mBinding?.imvClearSearch?.visibility =
                    if (mBinding?.edtSearch?.text.toString().isEmpty()) View.GONE else View.VISIBLE
            }
            override fun afterTextChanged(s: Editable?) {}
        }.also { searchWatcher = it })
        setupSearchFocusListener()

        mBinding?.rcv?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && mBinding?.edtSearch?.hasFocus() == true) {
                hideKeyboard()
                showSuggest(false)
                mBinding?.rcv?.requestFocus()
            }
            return@setOnTouchListener false
        }

        // Tap vào vùng tìm kiếm → khôi phục ô tìm kiếm + focus EditText
        mBinding?.llSearch?.setOnClickListener {
            restoreSearchUi()
            mBinding?.edtSearch?.requestFocus()
        }

        // Click icon X in search field → clear text
        mBinding?.imvClearSearch?.setOnClickListener {
            mBinding?.edtSearch?.setText("")
            mBinding?.edtSearch?.requestFocus()
        }

        // Observe play queue & current media changes to update selection state in adapter
        OKtv.instance.playList.observe(viewLifecycleOwner) {
            // The refresh is posted to the list, so it runs after the current frame's pending
            // work.
            activity?.runOnUiThread {
                mBinding?.rcv?.post { youtubeAdapter.updateSelectedState() }
            }
        }
        OKtv.instance.currentMediaInfo.observe(viewLifecycleOwner) {
            activity?.runOnUiThread {
                mBinding?.rcv?.post { youtubeAdapter.updateSelectedState() }
            }
        }

        // Không cho click xuyên từ suggest xuống view phía sau
        mBinding?.ctlSuggest?.setOnClickListener {}

        arrayOf(
            mBinding?.tvSuggest1,
            mBinding?.tvSuggest2,
            mBinding?.tvSuggest3,
            mBinding?.tvSuggest4,
            mBinding?.tvSuggest5,
        ).forEach { v ->
            v?.setOnClickListener {
                val keyword = v.text.toString()
                OKtv.instance.cacheSearchKeywordYoutube = keyword
                // This setText is not flagged, so the watcher schedules a 1.5 s suggestion fetch.
                // Both branches below cancel it through tagSearchHandler before searching.
                mBinding?.edtSearch?.setText(keyword)
                if (tagsState?.hasTags() == true) {
                    searchNow()
                } else {
                    search(keyword)
                }
            }
        }
    }

    private fun setDataFirst() {
        // Prefer keyword passed in arguments when present, else cached search keyword
        var keyword = if (arguments?.containsKey("keyword") == true) arguments?.getString("keyword")
        else OKtv.instance.cacheSearchKeywordYoutube

        // Fallback to app default keyword
        if (keyword.isNullOrEmpty()) {
            keyword = OKtv.instance.appConfig.youtubeDefaultKeyword ?: ""
        }

        // The adapter must exist before the listSong observer's posted setListData runs. LiveData
        // only delivers once the view lifecycle is started, which is after onViewCreated.
        youtubeAdapter = YoutubeAdapter()
        youtubeAdapter.callback = this
        mBinding?.rcv?.adapter = youtubeAdapter
        // setupTagsBar runs before this in onViewCreated, so tagsState is set here. The query
        // includes the tags, while the search box shows only the plain keyword.
        val query = if (tagsState?.hasTags() == true)
            tagsState!!.buildQuery(keyword ?: "")
        else keyword ?: ""
        viewModel.getDataIfNeeded(query)
        // This setText is not flagged, so the watcher caches the keyword and schedules a
        // suggestion fetch.
        mBinding?.edtSearch?.setText(keyword ?: "")
    }

    private fun setLoadingUi(enable: Boolean) {
        mBinding?.prgLoading?.visibility = if (enable) View.VISIBLE else View.GONE
        if (enable) {
            // The no-data view is hidden while loading. The listSong observer shows it again if
            // the result is empty.
            mBinding?.llNoData?.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        OKtv.instance.resetScreenSaverTimer()
        // Click tìm kiếm
        if (v?.id == R.id.btnSearch) {
            if (tagsState?.hasTags() == true) {
                searchNow()
            } else if (!checkIsSearching()) {
                search(OKtv.instance.cacheSearchKeywordYoutube)
            }
        }
    }

    private fun onDownloadSongProgressChanged(songId: Int, percentage: Int, state: Int) {
        activity?.runOnUiThread {
            youtubeAdapter.updateDownloadProgress(songId, percentage, state)
        }
    }

    // ===================================================================
    // Search-tags bar (config-driven)
    // ===================================================================

    /**
     * Đọc youtubeSearchTags từ app config + render tag chips và switch base tag.
     * Ẩn toàn bộ thanh tag khi không có tag nào.
     */
    private fun setupTagsBar() {
        val state = SearchTagsState(OKtv.instance.appConfig.youtubeSearchTags ?: emptyList())
        tagsState = state

        // tagAdapter is only initialized past this return, so it must not be touched when there
        // are no tags.
        if (!state.hasTags()) {
            mBinding?.llTagsBar?.visibility = View.GONE
            setKaraokeSwitchVisible(false)
            return
        }
        mBinding?.llTagsBar?.visibility = View.VISIBLE
        setupKaraokeSwitch()

        tagAdapter = SearchTagAdapter {
            onTagPicked(it)
        }
        mBinding?.tagsBar?.also { rv ->
            rv.layoutManager = LinearLayoutManager(rv.context, RecyclerView.HORIZONTAL, false)
            rv.adapter = tagAdapter
        }
        tagAdapter.submit(state.buttonTags)
    }

    /**
     * Row switch "Karaoke": ẩn khi baseTag=null. Show → label = baseTag viết hoa chữ
     * đầu (dùng tvKaraokeSwitch) + sync Switch.checked + đăng ký listener set
     * baseEnabled + reschedule.
     */
    private fun setupKaraokeSwitch() {
        // This is only called from setupTagsBar after tagsState is assigned, so the non-null
        // assertion holds.
        val base = tagsState!!.baseTag
        if (base == null) {
            setKaraokeSwitchVisible(false)
            return
        }
        setKaraokeSwitchVisible(true)
        // Label = baseTag viết hoa chữ đầu.
        mBinding?.tvKaraokeSwitch?.text = base.replaceFirstChar { ch ->
            ch.uppercase(Locale.ROOT)
        }
        // The checked state is restored before the listener is attached, so restoring it does not
        // trigger a tag commit.
        mBinding?.swKaraoke?.isChecked = tagsState!!.baseEnabled
        mBinding?.swKaraoke?.setOnCheckedChangeListener { _, isChecked ->
            tagsState!!.baseEnabled = isChecked
            OKtv.instance.resetScreenSaverTimer()
            // Commit-on-pause 3s: dừng lâu mới tìm, bấm liên tiếp chỉ reschedule.
            scheduleTagCommit()
        }
        // Tapping the label toggles the switch, which goes through the checked listener and
        // schedules a commit.
        mBinding?.tvKaraokeSwitch?.setOnClickListener { mBinding?.swKaraoke?.toggle() }
    }

    /** Ẩn/hiện đồng bộ 3 view row karaoke switch (swKaraoke, tvKaraokeSwitch, vSearchDivider). */
    private fun setKaraokeSwitchVisible(visible: Boolean) {
        val state = if (visible) View.VISIBLE else View.GONE
        mBinding?.swKaraoke?.visibility = state
        mBinding?.tvKaraokeSwitch?.visibility = state
        mBinding?.vSearchDivider?.visibility = state
    }

    private fun onTagPicked(tag: String) {
        OKtv.instance.resetScreenSaverTimer()
        // The watcher runs synchronously inside setText, so the flag must be set before setText
        // and cleared after it. Otherwise the watcher would schedule a suggestion fetch for the
        // tag text.
        settingTextProgrammatically = true
        mBinding?.edtSearch?.setText(tag)
        mBinding?.edtSearch?.setSelection(tag.length)
        settingTextProgrammatically = false
        // This drops any suggestion fetch still queued from earlier typing, because the tag search
        // below replaces it.
        tagSearchHandler.removeCallbacksAndMessages(null)
        showSuggest(false)
        searchNow()
    }

    /** Commit-on-pause cho base-switch. Cancel rồi reschedule → chỉ tìm khi đứng yên tagCommitDelayMs. */
    private fun scheduleTagCommit() {
        // Example: toggles at 0 s, 1 s and 2 s run a single search at 5 s.
        tagCommitHandler.removeCallbacksAndMessages(null)
        tagCommitHandler.postDelayed({ searchNow() }, tagCommitDelayMs)
    }

    /** Build query từ tags + search ngay. Cancel mọi commit đang chờ. */
    private fun searchNow() {
        // Pending debounce and commit are cancelled first, so a scheduled commit cannot fire a
        // second search right after this one.
        tagSearchHandler.removeCallbacksAndMessages(null)
        tagCommitHandler.removeCallbacksAndMessages(null)
        val currentText = mBinding?.edtSearch?.text?.toString().orEmpty()
        val query = tagsState?.buildQuery(currentText) ?: currentText
        // A blank query searches nothing. Pending work has already been cancelled at this point.
        if (query.isBlank()) return
        search(query)
    }

    /** Free-typing mode: debounce 1.5s + gọi suggestions API. */
    private fun scheduleSearch() {
        tagSearchHandler.removeCallbacksAndMessages(null)
        // Each keystroke cancels the previous post, so the fetch runs 1.5 s after the last
        // keystroke. The text is read when the fetch runs, not when it was scheduled.
        tagSearchHandler.postDelayed({
            viewModel.getSuggestSearch(mBinding?.edtSearch?.text?.toString().orEmpty())
        }, 1500)
    }

    /**
     * Khi screen saver hiện mà ô tìm kiếm đang focus → dismiss bàn phím + suggest,
     * trở về trạng thái chuẩn.
     */
    private fun setupSearchScreenSaverDismiss() {
        RxBus.listen(RxEvent.ScreenSaverShown::class.java)
            .observe(viewLifecycleOwner) {
                if (mBinding?.edtSearch?.hasFocus() == true) {
                    dismissSearchOnIdle()
                }
            }
    }

    /** Helper: dismiss keyboard + suggest, bỏ focus ô tìm kiếm, focus về list. */
    private fun dismissSearchOnIdle() {
        tagSearchHandler.removeCallbacksAndMessages(null)
        hideKeyboard()
        showSuggest(false)
        mBinding?.edtSearch?.clearFocus()
        mBinding?.rcv?.requestFocus()
    }

    /**
     * The first call sets the flag and starts a 2000 ms java.util.Timer that clears it. Calls
     * inside that window are rejected.
     */
    private fun checkIsSearching(): Boolean {
        if (!isSearching) {
            isSearching = true
        } else {
            toast(activity, str(R.string.action_too_fast))
            return true
        }
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                isSearching = false
            }
        }, (1 * 2000).toLong())
        return false
    }

    private fun setListSuggestSearch(list: List<String>) {
        // Không hiện dropdown gợi ý khi không cho gõ phím hoặc đang ở chế độ mirror
        if (allowSearchKeyboard && OKtv.instance.playerType != "mirror") {
            arrayOf(
                mBinding?.tvSuggest1,
                mBinding?.tvSuggest2,
                mBinding?.tvSuggest3,
                mBinding?.tvSuggest4,
                mBinding?.tvSuggest5,
            ).forEachIndexed { index, view ->
                if (list.size > index) {
                    view?.visibility = View.VISIBLE
                    view?.text = list[index]
                } else {
                    view?.visibility = View.INVISIBLE
                }
            }
        }
    }

    /** Chạm khi list suggest đang hiện:
     *   - Chạm VÀO suggest hoặc vùng ô tìm kiếm: giữ suggest + giữ chữ đã gõ.
     *   - Chạm ngoài → ẩn suggest, giữ chữ. */
    override fun onTouchDownAt(rawX: Int, rawY: Int) {
        val binding = mBinding ?: return
        // Order of checks: ignore the touch when the suggest list is hidden, keep the list for
        // touches on it or on the search box, and hide it for any other touch.
        if (binding.ctlSuggest.visibility != View.VISIBLE) return
        if (containsOnScreen(binding.ctlSuggest, rawX, rawY)) return
        // Chạm vào vùng ô tìm kiếm → giữ suggest + giữ chữ đã gõ. Chạm chỗ khác → ẩn
        // suggest nhưng giữ chữ đã gõ. Xoá dùng nút X trong ô.
        if (containsOnScreen(binding.llSearchBox, rawX, rawY)) return
        showSuggest(false)
    }

    private fun containsOnScreen(v: View?, rawX: Int, rawY: Int): Boolean {
        if (v == null || v.visibility != View.VISIBLE) return false
        val pos = IntArray(2)
        v.getLocationOnScreen(pos)
        // Bounds are inclusive, so a touch on the right or bottom edge pixel counts as inside.
        return rawX >= pos[0] && rawX <= pos[0] + v.width &&
                rawY >= pos[1] && rawY <= pos[1] + v.height
    }

    /**
     * Hiện/ẩn list gợi ý. Không cho hiện khi không cho phép gõ phím tìm kiếm.
     */
    private fun showSuggest(isShow: Boolean) {
        // Hiding is always allowed. Showing is blocked when search typing is not allowed.
        if (!allowSearchKeyboard && isShow) return
        mBinding?.ctlSuggest?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun showToast(s: String) {
        activity?.runOnUiThread { toast(activity, s) }
    }

    override fun search(text: String) {
        LoggerFactory.getLogger("SMCLog").debug("search for keyword: $text")
        tagSearchHandler.removeCallbacksAndMessages(null)
        OKtv.instance.resetScreenSaverTimer()
        hideKeyboard()
        showSuggest(false)
        mBinding?.rcv?.requestFocus()
        dispatchSearchThrottled(text)
    }

    /**
     * Throttle: tối thiểu [searchMinIntervalMs] (3s) GIỮA 2 lần gọi, tính từ lúc gọi
     * trước. Cách lần trước ≥3s → gọi NGAY; nằm trong 3s thì hoãn đến khi đủ 3s kể
     * từ lần gọi trước. Lần hoãn mới thay thế lần hoãn đang chờ.
     */
    private fun dispatchSearchThrottled(keyword: String) {
        // A deferred search that has not fired yet is dropped here, so only the newest keyword is
        // sent after the wait.
        searchThrottleHandler.removeCallbacksAndMessages(null)
        val now = SystemClock.elapsedRealtime()
        // Worked example: if the last search fired at 10000 ms and now is 11200 ms, remaining is
        // 1800, so this search is deferred 1800 ms. At 13500 ms remaining is -500 and it runs at
        // once. Because lastSearchAt starts at 0, the first search runs immediately.
        val remaining = (lastSearchAt + searchMinIntervalMs) - now
        if (remaining <= 0) {
            lastSearchAt = now
            viewModel.getData(keyword)
        } else {
            LoggerFactory.getLogger("SMCLog").debug("search throttled: hoãn ${remaining}ms (giữ ≥3s giữa 2 lần) kw=$keyword")
            searchThrottleHandler.postDelayed({
                // The timestamp is taken when the deferred call actually fires, so the next 3 s
                // window counts from the real dispatch.
                lastSearchAt = SystemClock.elapsedRealtime()
                viewModel.getData(keyword)
            }, remaining)
        }
    }

    companion object {
        private const val TAG = "YoutubeFragment"

    }
    override fun onTextChanged(text: String) {}
    override fun onPrefixChanged(enable: Boolean) {}

}
