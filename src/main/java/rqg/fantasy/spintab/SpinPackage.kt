/*
 * Registers the spin indicator's view manager with React Native and provides no native modules.
 */
package rqg.fantasy.spintab

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class SpinPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext?): List<NativeModule> {
    return Collections.emptyList()
  }

  override fun createViewManagers(
    context: ReactApplicationContext?): List<ViewManager<*, *>> {
    return mutableListOf<ViewManager<*, *>>().apply {
      // Returns a new manager instance each time React Native asks for view managers.
      add(ReactSpinIndicatorManager())
    }
  }

}
