/*
 * Registers the preview view with React Native. It exports no native modules, and each
 * createViewManagers call returns a new ReactPreviewManager.
 */
package cn.zz.rnlib.preview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class PreviewPackage: ReactPackage{

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return Collections.emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return mutableListOf(ReactPreviewManager())
    }
}
