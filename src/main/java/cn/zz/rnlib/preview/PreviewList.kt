/*
 * A RecyclerView that pages one scene's preview items from previewService, appends each page to
 * items and tells the adapter which range was inserted. Two things ask for the next page:
 * scrolling to the last item, and the list first becoming visible while empty. The loading and
 * hasMore flags allow only one request at a time and stop paging after a short page. The
 * highlighted position is the only card that plays video. notifyCurrentItemChange moves it by
 * rebinding the old and new cards, and every bind or recycle empties a card's video container
 * first. Taps on like, share and media are passed to itemListener, and disposables holds every
 * request until the view leaves the window.
 */
package cn.zz.rnlib.preview

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.zz.rnlib.R
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * One page of HoverPreviewHome: the preview items of one scene, fetched from PreViewApi a page at
 * a time, the first page when the list is first shown and the next when its end comes into view.
 * The highlighted item is the one the JS side shows; a video item plays in its card while
 * highlighted.
 */
class PreviewList(context: Context, private val scene: String) : RecyclerView(context) {

    companion object {
        private const val TAG = "PreviewList"
        /**
         * Used both as the number of items requested and as the threshold for more: a page with
         * fewer than 10 items ends paging.
         */
        private const val PAGE_SIZE = 10
    }

    var itemListener: HoverPreviewHome.ItemListener? = null

    /**
     * The adapter's backing list. It grows only by whole pages appended on the main thread, and
     * its size is the offset of the next request.
     */
    private val items = ArrayList<PreviewItem>()
    private val disposables = CompositeDisposable()
    /**
     * True while a page request is in flight, so the repeated scroll events near the end start no
     * second request.
     */
    private var loading = false
    /**
     * Set from the size of each page that arrives; once false, loadMore returns at once.
     */
    private var hasMore = true
    /**
     * Adapter position of the card allowed to play video, or NO_POSITION when no card is
     * highlighted.
     */
    private var highlighted = NO_POSITION

    private class Holder(view: View) : ViewHolder(view) {
        /**
         * Each lookup throws when the holder is created if preview_list_item lacks that id.
         */
        val media = view.findViewById<RatioRelativeLayout>(R.id.preview_media)!!
        val thumbnail = view.findViewById<SimpleDraweeView>(R.id.preview_thumbnail)!!
        val videoContainer = view.findViewById<FrameLayout>(R.id.video_container)!!
        val avatar = view.findViewById<SimpleDraweeView>(R.id.preview_avatar)!!
        val author = view.findViewById<TextView>(R.id.preview_author)!!
        val like = view.findViewById<TextView>(R.id.preview_like)!!
        val share = view.findViewById<View>(R.id.preview_share)!!
    }

    private val itemAdapter = object : Adapter<Holder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.preview_list_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder, position)

        // Empties the video container as a card is recycled, so a reused card starts without the
        // previous item's video.
        override fun onViewRecycled(holder: Holder) = stopVideo(holder.videoContainer)
    }

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = itemAdapter
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // With 10 items, a last visible position of 9 passes 9 >= 9 and asks for more. An
                // empty list reports -1, which also passes -1 >= -1.
                val last = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                if (last >= items.size - 1) {
                    loadMore()
                }
            }
        })
    }

    /**
     * Loads the first page when the list is first shown; a hidden list plays nothing.
     */
    fun setUserVisibleHint(visible: Boolean) {
        if (!visible) {
            clearHighlight()
        } else if (items.isEmpty()) {
            // Only an empty list fetches here; later visibility changes keep the loaded items.
            loadMore()
        }
    }

    fun clearHighlight() {
        // Rebinding only the old card is enough, because bind empties its video container and does
        // not replay it once it is no longer highlighted.
        val old = highlighted
        highlighted = NO_POSITION
        if (old != NO_POSITION) {
            itemAdapter.notifyItemChanged(old)
        }
    }

    /**
     * Highlights the item at position and scrolls to it.
     */
    fun notifyCurrentItemChange(position: Int) {
        // An out-of-range position is ignored and the current highlight stays in place.
        if (position !in items.indices) return
        // Clearing first rebinds the old card, so its video stops before the new card is bound
        // with a player.
        clearHighlight()
        highlighted = position
        itemAdapter.notifyItemChanged(position)
        scrollToPosition(position)
    }

    private fun loadMore() {
        if (loading || !hasMore) return
        loading = true
        // The offset is the count already held: with 20 items loaded, this asks for 10 items
        // starting at 20.
        disposables.add(previewService.getSceneListByType(scene, items.size, PAGE_SIZE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                loading = false
                // A page of 7 sets hasMore false. A full page of 10 keeps it true, so one more
                // request follows and may return an empty page.
                hasMore = page.size >= PAGE_SIZE
                // Captured before addAll: appending 10 items to 20 reports positions 20 to 29 as
                // inserted.
                val start = items.size
                items.addAll(page)
                itemAdapter.notifyItemRangeInserted(start, page.size)
                itemListener?.onLoadFinished(true, null)
            }, { e ->
                loading = false
                // On failure hasMore is unchanged, so the next scroll to the end or the next
                // visible call on an empty list tries again.
                itemListener?.onLoadFinished(false, e)
            }))
    }

    private fun bind(holder: Holder, position: Int) {
        val item = items[position]
        // The ratio is set only when both sizes are known and the width is positive, which avoids
        // dividing by zero. For example, a height of 1920 and a width of 1080 give about 1.78.
        if (item.width != null && item.height != null && item.width > 0) {
            holder.media.aspectRatio = item.height.toFloat() / item.width
        }
        holder.thumbnail.setImageURI(item.thumbnail)
        holder.avatar.setImageURI(item.authorInfo?.avatar)
        holder.author.text = item.author
        holder.like.text = context.getString(R.string.preview_likes, item.likes ?: 0)
        // Each handler captures the position and item of this bind. Handlers are replaced on every
        // bind, so a reused card never reports an old item.
        holder.like.setOnClickListener { like(position) }
        holder.share.setOnClickListener { itemListener?.onItemDownload(position, item) }
        holder.media.setOnClickListener { itemListener?.onItemClick(position, item) }
        // The container is emptied on every bind before the check below, so a non-highlighted card
        // never keeps a player.
        stopVideo(holder.videoContainer)
        if (position == highlighted && item.type == "video" && item.download != null) {
            playVideo(holder.videoContainer, item.download)
        }
    }

    /**
     * The like counts at once on the card; the service is told in the background.
     */
    private fun like(position: Int) {
        val item = items[position]
        // A null count is treated as 0, so the first like shows 1. A failed request is only
        // logged, and the raised count stays.
        item.likes = (item.likes ?: 0) + 1
        itemAdapter.notifyItemChanged(position)
        // An item without an id is counted on the card and reported to the listener, but nothing
        // is sent.
        item.id?.let { id ->
            disposables.add(previewService.addLike(id)
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { e -> Log.w(TAG, "like $id failed", e) }))
        }
        itemListener?.onItemLike(position, item)
    }

    private fun playVideo(container: FrameLayout, url: String) {
        val video = VideoView(context)
        container.addView(video, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        try {
            video.setDataSource(url)
            video.setLooping(true)
            // start runs only once preparation finishes, so the call returns before playback
            // begins.
            video.prepareAsyncWithListener { video.start() }
        } catch (e: Exception) {
            Log.w(TAG, "can't play $url", e)
            // Removes the view just added when the source cannot be set, leaving the container
            // empty.
            stopVideo(container)
        }
    }

    /**
     * A video view releases its player as it leaves the window.
     */
    private fun stopVideo(container: FrameLayout) {
        container.removeAllViews()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing disposes pending requests, whose callbacks then never run. loading is reset so
        // that a list attached again can still request pages.
        disposables.clear()
        loading = false
    }
}
