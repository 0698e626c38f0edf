/*
 * Sets up the React Native host for the app. Fresco memory caches are given zero limits and passed
 * into the main React package, and a fixed list of packages is registered that includes
 * HoverPackage. SoLoader is initialized in onCreate before React Native loads native code.
 */
package cn.zz.rnlib

import cn.zz.rnlib.preview.PreviewPackage
import com.AlexanderZaytsev.RNI18n.RNI18nPackage
import com.brentvatne.react.ReactVideoPackage
import com.dylanvann.fastimage.FastImageViewPackage
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainPackageConfig
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.github.yamill.orientation.OrientationPackage
import rqg.fantasy.spintab.SpinPackage
import android.support.multidex.MultiDexApplication
import java.util.Arrays

open class MainApplication : MultiDexApplication(), ReactApplication {
    /**
     * Both suppliers return MemoryCacheParams with every limit at 0, so neither decoded nor
     * encoded images are kept in memory.
     */
    private val imagePipelineConfig =
        ImagePipelineConfig.newBuilder(this@MainApplication).setBitmapMemoryCacheParamsSupplier(
                BitmapCacheParamsSupplier
            )
            .setEncodedMemoryCacheParamsSupplier(EncodedCacheParamsSupplier)
            .build()
    private val mainPackageConfig =
        MainPackageConfig.Builder().setFrescoConfig(imagePipelineConfig).build();
    private val reactNativeHost =
        object : ReactNativeHost(this) {
            // Returning false turns off React Native developer support for this host.
            override fun getUseDeveloperSupport(): Boolean {
                return false
            }

            // Each package listed here contributes its modules to the bridge; PreviewPackage and
            // HoverPackage supply the modules defined in this codebase.
            override fun getPackages(): List<ReactPackage> {
                return Arrays.asList(
                    MainReactPackage(mainPackageConfig),
                    ReactVideoPackage(),
                    SpinPackage(),
                    PreviewPackage(),
                    HoverPackage(),
                    FastImageViewPackage(),
                    RNI18nPackage(),
                    OrientationPackage()

                )
            }

            override fun getJSMainModuleName(): String {
                return "index";
            }
        }

    /**
     * Returns the same host instance on every call, created along with the application.
     */
    override fun getReactNativeHost(): ReactNativeHost {
        return reactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this,  /* native exopackage */false)
    }
}
