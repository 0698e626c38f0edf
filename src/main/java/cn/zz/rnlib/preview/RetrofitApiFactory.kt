/*
 * Builds the preview API client with Retrofit, using Gson for JSON, RxJava2 call adapters, and the
 * base URL from Hosts.previewApiUrl.
 */
package cn.zz.rnlib.preview

import com.galriro.core.config.Hosts
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitApiFactory {
    /**
     * Each call builds a new OkHttpClient and Retrofit instance; previewService calls this only
     * once.
     */
    fun createApi(): PreViewApi {
        // Connect, write and read each time out after ten seconds, and failed connections are not
        // retried.
        val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).build()
        return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl(Hosts.previewApiUrl())
                .build()
                .create(PreViewApi::class.java)
    }
}
