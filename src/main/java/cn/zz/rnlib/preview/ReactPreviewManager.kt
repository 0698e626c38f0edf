/*
 * Connects the native HoverPreviewHome pager to React Native under the component name
 * HoverPreviewHome. JS sets the selected page and the tab list through props. JS also drives the
 * view with three numbered commands: select, pause all playback, and item change. In the other
 * direction, page selection and the view's item listener callbacks become direct events addressed
 * by view id. PreviewEvent supplies each event name and its registrationName. The click, share and
 * like callbacks store the item in PreviewCache before sending its fields to JS as a map.
 */
package cn.zz.rnlib.preview

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import cn.zz.rnlib.R
import com.facebook.infer.annotation.Assertions
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.util.Stack

/**
 * RN SimpleViewManager for HoverPreviewHome
 *
 * 这是一个 RN 的原生组件，负责 RN 视图和原生视图的视图转换
 */
class ReactPreviewManager : SimpleViewManager<HoverPreviewHome>() {

    /**
     * Each name string serves as both the event key and its JS registrationName, so it must match
     * the callback prop names used on the RN side.
     */
    enum class PreviewEvent(private val eventName: String) {
        OnPageChecked("onSelected"),
        OnPreviewItemClicked("onPreviewItemClicked"),
        OnItemShareClicked("onItemShareClicked"),
        OnItemLikeClicked("onItemLikeClicked"),
        OnNetworkError("onNetworkError");

        override fun toString() = eventName
    }

    companion object {

        /**
         * react 计算时用到的组件名，这里必须和 RN 代码中使用的组件名相同
         */
        const val REACT_CLASS = "HoverPreviewHome"
        /**
         * 当前选中项
         */
        const val PROP_CHECK = "selected"
        /**
         * 分类列表
         */
        const val PROP_TABS = "tabs"

        /**
         * getCommandsMap exports these ids under JS command names, and receiveCommand switches on
         * them.
         */
        const val COMMAND_SET_SELECTED = 1
        const val COMMAND_SET_PAUSE_ALL = 2
        const val COMMAND_ITEM_CHANGE = 3
    }

    override fun getName(): String = REACT_CLASS

    override fun getCommandsMap(): MutableMap<String, Int> {
        return MapBuilder.of(
                "setSelected", COMMAND_SET_SELECTED,
                "pauseAllPlay", COMMAND_SET_PAUSE_ALL,
                "itemChange", COMMAND_ITEM_CHANGE
        )
    }

    override fun receiveCommand(root: HoverPreviewHome?, commandId: Int, args: ReadableArray?) {
        Assertions.assertNotNull(root)
        // The select and item-change commands read their index from args.getInt(0), so JS must
        // pass at least one integer.
        Assertions.assertNotNull(args)
        when (commandId) {
            COMMAND_SET_SELECTED -> {
                root?.setCurrentItem(args!!.getInt(0), true)
            }
            COMMAND_SET_PAUSE_ALL -> {
                // Walks the view tree depth-first with an explicit stack instead of recursion.
                // Each ViewGroup pushes its children, except a video container, whose children are
                // not searched further.
                Stack<View>().let {
                    it.push(root)
                    while (!it.isEmpty()) {
                        val view = it.pop()
                        if (view is ViewGroup) {
                            // Inside a video container only the first child is checked. If it is a
                            // VideoView, it is released and the container is emptied; otherwise
                            // the container is left as it is.
                            if (view.id == R.id.video_container) {
                                (view.getChildAt(0) as? VideoView)?.run {
                                    release()
                                    view.removeAllViews()
                                }
                            } else for (i in 0 until view.childCount) it.push(view.getChildAt(i))
                        }
                    }
                    // Reached once the whole tree has been walked.
                    root?.reloadCurrentList()
                }
            }
            COMMAND_ITEM_CHANGE -> {
                // Passes the first argument to selectCurrentItem, unlike setSelected, which moves
                // the pager with animation.
                root?.selectCurrentItem(args!!.getInt(0))
            }
            else -> throw IllegalArgumentException(String.format(
                    "Unsupported command %d received by %s.",
                    commandId,
                    javaClass.simpleName))
        }
    }

    /**
     * Maps each event name to a map holding a registrationName of the same name, for example
     * onSelected to registrationName onSelected. All five events therefore reach JS as direct
     * events under that prop name.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        val builder = mutableMapOf<String, Any>()
        for (event in PreviewEvent.values()) {
            builder[event.toString()] = mapOf("registrationName" to event.toString())
        }
        return builder
    }

    override fun createViewInstance(reactContext: ThemedReactContext): HoverPreviewHome {
                // The listeners below capture this home instance, so every event they send is
                // targeted at its view id.
                val home = HoverPreviewHome(reactContext)
                home.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) { }
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

                    override fun onPageSelected(position: Int) {
                        // Only page selection is reported; scroll and state callbacks are ignored.
                        // The event carries one field, pos, which is the newly selected page
                        // index.
                        reactContext?.let {
                            it.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                                    home.id, PreviewEvent.OnPageChecked.toString(),
                                    Arguments.createMap().apply {
                                        putInt("pos", position)
                                    }
                            )
                        }
                    }
                })
                home.itemListener = object : HoverPreviewHome.ItemListener {
                    /**
                     * 视频预览点击事件，需要缓存 PreviewItem 数据
                     */
                    override fun onItemClick(index: Int, item: PreviewItem) {
                        // Caching the item first lets later code fetch it with
                        // PreviewCache.getItem by id. An item with a null id is not cached, but
                        // the event is still sent.
                        PreviewCache.cacheItem(item)
                        reactContext!!.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                                home.id,
                                PreviewEvent.OnPreviewItemClicked.toString(),
                                Arguments.createMap().apply {
                                    putInt("index", index)
                                    putMap("item", itemWritableMap(item))
                                }
                        )
                    }

                    // The download callback is reported to JS as the share event,
                    // onItemShareClicked.
                    override fun onItemDownload(index: Int, item: PreviewItem) {
                        PreviewCache.cacheItem(item)
                        reactContext!!.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                                home.id,
                                PreviewEvent.OnItemShareClicked.toString(),
                                Arguments.createMap().apply {
                                    putInt("index", index)
                                    putMap("item", itemWritableMap(item))
                                }
                        )
                    }

                    override fun onItemLike(index: Int, item: PreviewItem) {
                        PreviewCache.cacheItem(item)
                        reactContext!!.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                                home.id,
                                PreviewEvent.OnItemLikeClicked.toString(),
                                Arguments.createMap().apply {
                                    putInt("index", index)
                                    putMap("item", itemWritableMap(item))
                                }
                        )
                    }

                    // This runs on every load finish, not only on failure. When e is null, err is
                    // the string "null"; show is passed through unchanged.
                    override fun onLoadFinished(show: Boolean, e: Throwable?) {
                        reactContext!!.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                                home.id,
                                PreviewEvent.OnNetworkError.toString(),
                                Arguments.createMap().apply {
                                    putString("err", e.toString())
                                    putBoolean("show", show)
                                }
                        )
                    }

                }
                // Starts the view at full parent width and height.
                home.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
                return home
    }

    /**
     * 将 PreviewItem 对象转换为 Map，用以传到 RN 用户代码中
     */
    private fun itemWritableMap(item: PreviewItem) = Arguments.createMap().apply {
        // Null strings are written as null values. A missing avatar or missing numbers are left
        // out entirely, so JS sees those keys as absent.
        putString("id", item.id)
        putString("authorName", item.author)
        item.authorInfo?.run { putString("avatar", avatar) }
        putString("mediaType", item.type)
        putString("thumbnailUri", item.thumbnail)
        putString("contentUri", item.download)
        item.width?.let { putInt("contentWidth", it) }
        item.height?.let { putInt("contentHeight", it) }
        item.likes?.let { putInt("likeNum", it) }
        item.shares?.let { putInt("shareNum", it) }
    }

    @ReactProp(name = PROP_CHECK)
    fun setSelected(view: HoverPreviewHome, index: Int) {
        // Performs the same animated move as the setSelected command, applied each time the
        // selected prop changes.
        view.setCurrentItem(index, true)
    }

    @ReactProp(name = PROP_TABS)
    fun setTabs(view: HoverPreviewHome, tabsJs: ReadableArray) {
        // Copies the JS strings first, then replaces sceneTypeList in place and notifies the
        // adapter last. An empty array clears all tabs.
        val tabStrings = ArrayList<String>()
        for (i in 0 until tabsJs.size()) {
            tabStrings.add(tabsJs.getString(i))
        }
        view.sceneTypeList.clear()
        view.sceneTypeList.addAll(tabStrings)
        // The adapter may not exist yet, in which case no notification is sent.
        view.adapter?.notifyDataSetChanged()
    }
}
