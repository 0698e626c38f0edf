/*
 * Hosts the React Native screen for the HoverRn component and is abstract, so host code supplies
 * the concrete activity. It drops Fresco's in-memory images on pause, rebroadcasts configuration
 * changes, and keeps the root view it creates. It also holds the StateListener that
 * HoverNativeModule installs.
 */
package cn.zz.rnlib

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView

abstract class MainActivity : ReactActivity() {

    companion object {
    }

    /**
     * Assigned by HoverNativeModule on host resume and null until then.
     */
    var listener: StateListener? = null

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    override fun getMainComponentName(): String? {
        return "HoverRn"
    }

    protected var rootView: ReactRootView? = null
    override fun onPause() {
        super.onPause()
        Fresco.getImagePipeline().clearMemoryCaches();

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.d("MainActivity", "onConfigurationChanged() called with: newConfig = [ $newConfig ]")
        super.onConfigurationChanged(newConfig)
        // The action string is "onConfigurationChanged" and the new Configuration travels as the
        // "newConfig" extra, so receivers must register for that action.
        val configIntent = Intent("onConfigurationChanged")
        configIntent.putExtra("newConfig", newConfig)
        this.sendBroadcast(configIntent)
    }

    /**
     * Returns the instance of the [ReactActivityDelegate].
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return MainActivityDelegate(this, mainComponentName)
    }

    inner class MainActivityDelegate internal constructor(activity: Activity?, mainComponentName: String?) :
        ReactActivityDelegate(activity, mainComponentName) {

        override fun createRootView(): ReactRootView {
            // Storing the view lets subclasses reach it through rootView.
            rootView = ReactRootView(this@MainActivity)
            return rootView!!
        }

    }


    interface StateListener {
        fun setServiceMsgCount(msgCount: Int)
        fun setSettingRedPoint(show: Boolean)
    }

}
