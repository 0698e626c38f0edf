/*
 * Registers HoverNativeModule with React Native, creating a new module for the given context on
 * each call, and contributes no view managers.
 */
package cn.zz.rnlib

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class HoverPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext?): MutableList<NativeModule> =
        mutableListOf<NativeModule>(HoverNativeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<*, *>> =
        Collections.emptyList()
}
