/*
 * Exposes SpinIndicator to React Native under the name SpinIndicator. The props check, tabs,
 * textSize and triangle feed the view's setters. The setCheck command (id 1) selects a tab from JS
 * and passes false as the second argument, where the check prop passes true. Each new view gets a
 * listener that sends an onTabChecked event with index and tab through RCTEventEmitter, and
 * getExportedCustomDirectEventTypeConstants registers that same name so JS can receive it as a
 * direct event.
 */
package rqg.fantasy.spintab

import com.facebook.infer.annotation.Assertions
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

class ReactSpinIndicatorManager : SimpleViewManager<SpinIndicator>() {

    private enum class TabEvent private constructor (private val eventName: String) {
        OnTabChecked("onTabChecked");
        /**
         * Both event dispatch and the exported constants use this string, so the two names stay
         * the same.
         */
        override fun toString(): String { return eventName }
    }

    companion object {

        const val REACT_CLASS = "SpinIndicator"
        const val PROP_CHECK = "check"
        const val PROP_TABS = "tabs"
        const val PROP_TEXT_SIZE = "textSize"
        const val PROP_TRIANGLE = "triangle"

        const val COMMAND_SET_CHECK = 1
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun getCommandsMap(): Map<String, Int>? {
        return MapBuilder.of<String, Int>("setCheck", COMMAND_SET_CHECK)
    }

    override fun receiveCommand(indicator: SpinIndicator?, commandId: Int, array: ReadableArray?) {
        Assertions.assertNotNull<SpinIndicator>(indicator)
        Assertions.assertNotNull(array)
        when (commandId) {
            COMMAND_SET_CHECK -> {
                // A null first argument is ignored, while a null array fails at the !!.
                if (!array!!.isNull(0) && indicator != null) {
                    indicator.selectTab(array.getInt(0), false)
                }
            }
            else -> throw IllegalArgumentException(String.format(
                    "Unsupported command %d received by %s.",
                    commandId,
                    this@ReactSpinIndicatorManager.javaClass.simpleName))
        }
    }

    override fun createViewInstance(context: ThemedReactContext?): SpinIndicator {
        val indicator = SpinIndicator(context)
        indicator.listener = object : SpinIndicator.TabSelectListener {
            override fun onTabSelected(index: Int, tab: String) {
                if (context != null) {
                    val event = Arguments.createMap()
                    event.putInt("index", index)
                    event.putString("tab", tab)
                    // The event is addressed by the indicator's view id.
                    context.getJSModule(RCTEventEmitter::class.java).receiveEvent(
                            indicator.id,
                            TabEvent.OnTabChecked.toString(),
                            event)
                }
            }
        }
        return indicator
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? {
        val builder: MutableMap<String, Any> = mutableMapOf()
        TabEvent.values().forEach {
            // With the single enum value, this maps onTabChecked to a map whose registrationName
            // is onTabChecked.
            builder[it.toString()] = mapOf("registrationName" to it.toString())
        }
        return builder
    }

    @ReactProp(name = PROP_CHECK)
    fun setSelect(view: SpinIndicator, index: Int) {
        view.selectTab(index, true)
    }

    @ReactProp(name = PROP_TABS)
    fun setTabs(view: SpinIndicator, tabsJs: ReadableArray) {
        val tabs = arrayListOf<String>()
        // An empty array gives the range 0..-1, so no tabs are added and setTabs gets an empty
        // list.
        for (i in 0..tabsJs.size() - 1) {
            tabs.add(tabsJs.getString(i))
        }
        view.setTabs(tabs)
    }

    @ReactProp(name = PROP_TEXT_SIZE)
    fun setTextSize(view: SpinIndicator, textSize: Double) {
        // Converts the scale-independent size from JS into pixels.
        view.fontSize = PixelUtil.toPixelFromSP(textSize)
    }

    @ReactProp(name = PROP_TRIANGLE)
    fun setTriangle(view: SpinIndicator, props: ReadableArray) {
        // Arrays of any other length are ignored, and the triangle size stays as it was.
        if (props.size() == 3) {
            view.setIndicatorSize(
                    props.getDouble(0).toFloat(),
                    props.getDouble(1).toFloat(),
                    props.getDouble(2).toFloat())
        }
    }
}
