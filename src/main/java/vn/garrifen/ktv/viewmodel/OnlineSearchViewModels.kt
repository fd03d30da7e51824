/*
 * Holds the state behind online song searches. Two subclasses page SoundCloud and MixCloud results
 * by limit and offset through a shared base, while the YouTube model pages by the token each
 * answer returns and also fetches search-box suggestions. Each search sends its query to
 * OKtv.instance with a callback. The callback first checks that the keyword is still the current
 * one, then posts the earlier list plus the new page to LiveData, so answers may arrive on any
 * thread. A new keyword resets paging, and loading more appends to what is already shown.
 */
package vn.garrifen.ktv.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import vn.garrifen.core.ICoreServiceApiCallback
import vn.garrifen.core.IMixCloudCallback
import vn.garrifen.core.ISoundCloudCallback
import vn.garrifen.core.model.MediaInfo
import vn.garrifen.core.model.MixCloud
import vn.garrifen.core.model.SoundCloud
import vn.garrifen.core.model.Youtube
import vn.garrifen.ktv.OKtv

/**
 * Items asked for per page; a page shorter than this marks the end of the results.
 */
private const val PAGE_SIZE = 20

/**
 * A search that pages by limit and offset. A new keyword starts from its first page; loading
 * more goes on with the keyword of the list on screen.
 */
abstract class PagedSearchViewModel<T> : ViewModel() {
    protected val list = MutableLiveData<List<T>>()
    var keyword: String? = null
        private set
    /**
     * Count of items already received for the current keyword, sent as the next request's offset.
     */
    private var offset = 0
    private var endReached = false
    /**
     * Only load-more waits on this flag; a new search ignores it and simply starts another
     * request.
     */
    private var loading = false

    protected abstract fun request(query: String, limit: Int, offset: Int, done: (List<T>?) -> Unit)

    fun search(keyword: String, isLoadMore: Boolean) {
        if (isLoadMore) {
            // Load more needs a keyword from an earlier search and is dropped while a request is
            // out or after the last page; the keyword argument is ignored in this branch.
            if (loading || endReached || this.keyword == null) return
        } else {
            this.keyword = keyword
            offset = 0
            endReached = false
        }
        // For load more this is the stored keyword, not the argument, so the next page continues
        // the list on screen.
        val query = this.keyword ?: return
        // Captured before the request so the answer is appended to the list as it was when asked;
        // a new search starts from empty.
        val before = if (isLoadMore) list.value.orEmpty() else emptyList()
        loading = true
        request(query, PAGE_SIZE, offset) { items ->
            if (query != this.keyword) return@request
            // Reached only for an answer to the current keyword; an answer to an earlier keyword
            // is dropped and changes neither loading nor offset.
            loading = false
            val page = items.orEmpty()
            offset += page.size
            // A failed request (null) or a short page ends paging: 20 items move offset from 0 to
            // 20 and allow more, while 13 items end it.
            endReached = items == null || page.size < PAGE_SIZE
            // postValue, because the callback may run off the main thread.
            list.postValue(before + page)
        }
    }

    fun searchIfNeeded(keyword: String, isLoadMore: Boolean) {
        // Searches again only for a different keyword or when no list was ever posted, so
        // returning with the same keyword keeps both the results and the paging.
        if (keyword != this.keyword || list.value == null) search(keyword, isLoadMore)
    }
}

class SoundCloudViewModel : PagedSearchViewModel<SoundCloud>() {
    val listSoundCloud: LiveData<List<SoundCloud>> = list

    fun searchSoundCloud(keyword: String, isLoadMore: Boolean) = search(keyword, isLoadMore)

    fun searchSoundCloudIfNeeded(keyword: String, isLoadMore: Boolean) = searchIfNeeded(keyword, isLoadMore)

    override fun request(query: String, limit: Int, offset: Int, done: (List<SoundCloud>?) -> Unit) =
        OKtv.instance.searchSoundCloud(query, limit, offset, object : ISoundCloudCallback.Stub() {
            override fun onSuccess(items: List<SoundCloud>?) = done(items)
            // An error becomes a null page, which ends paging and leaves the shown list as it was.
            override fun onError(code: Int, message: String?) = done(null)
        })
}

class MixCloudViewModel : PagedSearchViewModel<MixCloud>() {
    val listMixCloud: LiveData<List<MixCloud>> = list

    fun searchMixCloud(keyword: String, isLoadMore: Boolean) = search(keyword, isLoadMore)

    fun searchMixCloudIfNeeded(keyword: String, isLoadMore: Boolean) = searchIfNeeded(keyword, isLoadMore)

    override fun request(query: String, limit: Int, offset: Int, done: (List<MixCloud>?) -> Unit) =
        OKtv.instance.searchMixCloud(query, limit, offset, object : IMixCloudCallback.Stub() {
            override fun onSuccess(items: List<MixCloud>?) = done(items)
            // As with SoundCloud, an error is a null page and stops further loading.
            override fun onError(code: Int, message: String?) = done(null)
        })
}

/** YouTube search by page token, and the search box's suggestions. */
class YoutubeViewModel : ViewModel() {
    /**
     * Posted true when a request goes out and false when its answer for the current keyword
     * arrives.
     */
    private val loading = MutableLiveData(false)
    private val _listSong = MutableLiveData<List<MediaInfo>>()
    val listSong: LiveData<List<MediaInfo>> = _listSong
    private val _listSuggestSearch = MutableLiveData<List<String>>()
    val listSuggestSearch: LiveData<List<String>> = _listSuggestSearch
    private var keyword: String? = null
    /**
     * Null before the first answer, after an error, or when the last answer carried no non-empty
     * token; while null, loadMoreYoutube does nothing.
     */
    private var nextPageToken: String? = null

    fun isLoadingData(): LiveData<Boolean> = loading

    fun getData(keyword: String) {
        this.keyword = keyword
        nextPageToken = null
        // An empty token asks for the first page, and the empty base list discards the previous
        // results.
        load(keyword, "", emptyList())
    }

    fun getDataIfNeeded(query: String) {
        if (query != keyword || _listSong.value == null) getData(query)
    }

    fun loadMoreYoutube() {
        // Refused without a keyword, without a next-page token, or while a request is out.
        val query = keyword ?: return
        val token = nextPageToken ?: return
        if (loading.value == true) return
        load(query, token, _listSong.value.orEmpty())
    }

    private fun load(query: String, pageToken: String, before: List<MediaInfo>) {
        loading.postValue(true)
        OKtv.instance.searchYoutubeOnline(query, pageToken, false, object : ICoreServiceApiCallback.Stub() {
            override fun onSuccess(response: String?) {
                // Answers for an earlier keyword are dropped, leaving loading as the newer request
                // set it.
                if (query != keyword) return
                // An unparsable response yields no items and no token, so the list stays as before
                // and paging stops.
                val page = try {
                    Gson().fromJson(response, Youtube::class.java)
                } catch (e: Exception) {
                    null
                }
                nextPageToken = page?.nextPageToken?.takeIf { it.isNotEmpty() }
                _listSong.postValue(before + page?.items.orEmpty().map { it.toMediaInfo() })
                loading.postValue(false)
            }

            override fun onError(code: Int, message: String?, data: String?) {
                if (query != keyword) return
                nextPageToken = null
                // An error posts the list as it was before the request and stops paging.
                _listSong.postValue(before)
                loading.postValue(false)
            }
        })
    }

    fun getSuggestSearch(q: String) {
        // Suggestion answers are not tied to their query, so they are posted in whatever order
        // they arrive.
        OKtv.instance.getSuggestSearch(q, object : ICoreServiceApiCallback.Stub() {
            override fun onSuccess(response: String?) {
                val list: List<String>? = try {
                    Gson().fromJson(response, object : TypeToken<List<String>>() {}.type)
                } catch (e: Exception) {
                    null
                }
                _listSuggestSearch.postValue(list.orEmpty())
            }

            override fun onError(code: Int, message: String?, data: String?) {
                _listSuggestSearch.postValue(emptyList())
            }
        })
    }

    /** A found video as an item of the queue; its id is random, the video travels in extra. */
    private fun Youtube.YoutubeVideo.toMediaInfo() = MediaInfo(
        id = (1000..9999).random().toString(),
        name = snippet.title,
        singer = "YOUTUBE",
        type = 6,
        extra = id.videoId,
        image = snippet.thumbnails["medium"]?.url ?: snippet.thumbnails.values.firstOrNull()?.url.orEmpty(),
    )
}
