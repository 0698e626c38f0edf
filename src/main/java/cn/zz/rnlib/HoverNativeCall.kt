/*
 * Declares the host-side actions that HoverNativeModule forwards from JavaScript. An
 * implementation is installed in HoverNativeModule.nativeCall, every action receives the React
 * context, and item-based actions get a PreviewItem already looked up from PreviewCache.
 */
package cn.zz.rnlib

import cn.zz.rnlib.preview.PreviewItem
import com.facebook.react.bridge.ReactApplicationContext

interface HoverNativeCall {
    fun refreshPage(reactApplicationContext: ReactApplicationContext?)

    fun shareItem(reactApplicationContext: ReactApplicationContext, item: PreviewItem)

    fun reportShare(reactApplicationContext: ReactApplicationContext, item: PreviewItem, page: String)

    fun goToFly(reactApplicationContext: ReactApplicationContext, scene: String)

    fun showAlbum(reactApplicationContext: ReactApplicationContext)

    fun reportView(reactApplicationContext: ReactApplicationContext, item: PreviewItem)

    fun reportLike(reactApplicationContext: ReactApplicationContext, item: PreviewItem, page: String)

    fun openSettingPage(reactApplicationContext: ReactApplicationContext)

    fun openServicePage(reactApplicationContext: ReactApplicationContext)

    /**
     * Its result is resolved to JavaScript by getConnectionState.
     */
    fun isConnected(reactApplicationContext: ReactApplicationContext): Boolean;
}
