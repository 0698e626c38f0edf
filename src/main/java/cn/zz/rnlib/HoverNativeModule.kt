/*
 * Bridges JavaScript and host code in both directions under the module name HoverNative. Calls
 * from JavaScript go to the static nativeCall hook, and item-based calls first look up a preview
 * id in PreviewCache. When the hook is unset, these calls do nothing, and the connection state is
 * reported as false. In the other direction, once the module has made itself MainActivity's
 * StateListener on host resume, state changes are sent to JavaScript as device events.
 */
package cn.zz.rnlib

import android.util.Log
import cn.zz.rnlib.preview.PreviewCache
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class HoverNativeModule(reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext),
    MainActivity.StateListener {

    init {
        reactContext?.also {
            // Runs on each resume, so a new MainActivity instance also gets this module as its
            // listener; other activity types are ignored.
            it.addLifecycleEventListener(object : LifecycleEventListener {
                override fun onHostResume() {
                    val activity = it.currentActivity
                    if (activity is MainActivity) {
                        activity.listener = this@HoverNativeModule
                    }
                }

                override fun onHostPause() {
                }

                override fun onHostDestroy() {
                }

            })
        }
    }
    companion object {
        private const val TAG = "HoverNativeModule"
        private const val REACT_CLASS = "HoverNative";

        private const val EVENT_NETWORK_STATE = "NetworkState";
        private const val EVENT_SERVICE_STATE = "ServiceState";
        private const val EVENT_SETTING_STATE = "SettingState";

        /**
         * Set by host code and shared by all module instances because it lives in the companion
         * object.
         */
        @JvmField
        var nativeCall: HoverNativeCall? = null
    }

    override fun getName() = REACT_CLASS

    /**
     * Not part of StateListener; it emits NetworkState with a payload such as {show: true}.
     */
    fun setNetworkNotifyState(show: Boolean) {
        val params = Arguments.createMap()
        params.putBoolean("show", show)
        reactApplicationContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NETWORK_STATE, params)
    }
    override fun setSettingRedPoint(show: Boolean) {
        Log.d(TAG, "setSettingRedPoint() called with: show = [ $show ]")
        val params = Arguments.createMap()
        params.putBoolean("show", show)
        reactApplicationContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_SETTING_STATE, params)
    }

    /**
     * Emits ServiceState with a msgCount payload, e.g. setServiceMsgCount(3) sends {msgCount: 3}.
     */
    override fun setServiceMsgCount(msgCount: Int) {
        val params = Arguments.createMap()
        params.putInt("msgCount", msgCount)
        reactApplicationContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_SERVICE_STATE, params)
    }

    @ReactMethod
    fun refreshUI() {
        nativeCall.also {
            it?.refreshPage(reactApplicationContext)
        }
    }

    @ReactMethod
    fun showAlbum() {
        nativeCall.also {
            it?.showAlbum(reactApplicationContext)
        }
    }

    @ReactMethod
    fun goToFly(scene: String) {
        nativeCall.also {
            it?.goToFly(reactApplicationContext, scene)
        }
    }

    @ReactMethod
    fun openSettingPage() {
        nativeCall.also {
            it?.openSettingPage(reactApplicationContext)
        }
    }

    @ReactMethod
    fun openServicePage() {
        nativeCall.also {
            it?.openServicePage(reactApplicationContext)
        }
    }

    @ReactMethod
    fun sharePreview(id: String) {
        nativeCall.also { call ->
            PreviewCache.getItem(id)?.also {
                call?.shareItem(reactApplicationContext, it)
            }
        }
    }

    /**
     * The share counter is updated even when nativeCall is null. A null count starts at 0, so null
     * becomes 1 and 4 becomes 5. An unknown id does nothing.
     */
    @ReactMethod
    fun trackShare(id: String, page: String) {
        nativeCall.also { call ->
            PreviewCache.getItem(id)?.also {
                it.shares = (it.shares ?: 0) + 1
                call?.reportShare(reactApplicationContext, it, page)
            }
        }
    }

    @ReactMethod
    fun trackLike(id: String, page: String) {
        nativeCall.also { call ->
            PreviewCache.getItem(id)?.also {
                // Only likes from the detail page change the cached count, but likes from every
                // page are still reported.
                if (page == "detail") {
                    it.likes = (it.likes ?: 0) + 1
                }
                call?.reportLike(reactApplicationContext, it, page)
            }
        }
    }

    @ReactMethod
    fun trackView(id: String) {
        nativeCall.also { call ->
            PreviewCache.getItem(id)?.also {
                call?.reportView(reactApplicationContext, it)
            }
        }
    }

    /**
     * Always resolves and never rejects, giving a map like {state: false} when no hook is set.
     */
    @ReactMethod
    fun getConnectionState(result: Promise) {
        var connected = nativeCall?.isConnected(reactApplicationContext) ?: false
        val state = Arguments.createMap();
        state.putBoolean("state", connected);
        result.resolve(state)
    }
}
