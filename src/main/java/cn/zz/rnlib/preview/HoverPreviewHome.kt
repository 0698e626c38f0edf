/*
 * Shows one PreviewList page per string in sceneTypeList inside a ViewPager. The inner Adapter
 * builds each page from its scene string and adds it to the pager with its visibility hint off.
 * When a page becomes primary, the Adapter turns the hint on for it, turns it off for the previous
 * page, and records the page as currentList. reloadCurrentList and selectCurrentItem act only on
 * that recorded page. Every requestLayout also posts a task that measures and lays out the pager
 * again at its current bounds.
 */
package cn.zz.rnlib.preview

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

class HoverPreviewHome(context: Context) : ViewPager(context) {

    companion object

    interface ItemListener {
        fun onLoadFinished(succeed: Boolean, throwable: Throwable?)
        fun onItemClick(position: Int, item: PreviewItem)
        fun onItemDownload(position: Int, item: PreviewItem)
        fun onItemLike(position: Int, item: PreviewItem)
    }

    /**
     * Copied into each page when it is instantiated, so pages built before an assignment keep the
     * listener they were given.
     */
    var itemListener: ItemListener? = null

    // Re-measures and re-lays out the pager with its current bounds after a layout request
    private val remeasureTask: Runnable

    inner class Adapter : PagerAdapter() {

        /**
         * Null until setPrimaryItem first receives a PreviewList, so callers that go through it do
         * nothing before then.
         */
        var currentList: PreviewList? = null
            private set

        override fun isViewFromObject(view: View, o: Any) = view === o

        /**
         * Acts only when the primary object changes. New pages start with the hint off, so at most
         * one page has its hint turned on.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, o: Any) {
            (o as? PreviewList)?.takeIf { it != currentList }?.also { newPrimary ->
                currentList?.setUserVisibleHint(false)
                newPrimary.setUserVisibleHint(true)
                currentList = newPrimary
            }
        }

        /**
         * The page count is read from sceneTypeList each time, so it follows the list's current
         * size.
         */
        override fun getCount(): Int = sceneTypeList.size

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container?.removeView(`object` as View)
        }

        /**
         * The position indexes sceneTypeList. For example, position 1 in ["a","b"] builds a page
         * for "b". The returned view is its own key, which matches the identity check in
         * isViewFromObject.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return PreviewList(context, sceneTypeList[position]).apply {
                container?.addView(this, this@HoverPreviewHome.generateDefaultLayoutParams())
                setUserVisibleHint(false)
                itemListener = this@HoverPreviewHome.itemListener
            }
        }
    }

    val sceneTypeList: MutableList<String> = ArrayList()

    private val adapter = Adapter()

    private val changeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) = Unit
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
        override fun onPageSelected(position: Int) = Unit
    }

    init {
        setAdapter(adapter)
        addOnPageChangeListener(changeListener)
        remeasureTask = Runnable {
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
    }

    /**
     * Forwards to the primary page only, and does nothing while no page has been made primary.
     */
    fun reloadCurrentList() {
        adapter.currentList?.clearHighlight()
    }

    override fun requestLayout() {
        super.requestLayout()
        // Each call posts one task. The task runs on a later message-loop turn, using the width,
        // height and edges the view has at that time.
        post(remeasureTask)
    }

    fun selectCurrentItem(position: Int) {
        adapter.currentList?.notifyCurrentItemChange(position)
    }
}
