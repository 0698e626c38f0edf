/*
 * Declares Retrofit endpoints that return RxJava Observables. One fetches PreviewItem lists for a
 * scene with skip and take paging, and one posts a like for a card id. Unless overridden, both
 * send test=test.
 */
package cn.zz.rnlib.preview

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PreViewApi {

    @GET("api/v1/showcase/scene.json")
    fun getSceneListByType(@Query("scene") scene: String,
                           @Query("skip") skip: Int,
                           @Query("take") take: Int,
                           @Query("test") test: String = "test"): Observable<List<PreviewItem>>

    @POST("api/v1/showcase/{cardId}/like")
    fun addLike(@Path("cardId") id: String, @Query("test") test: String = "test"): Observable<PostRespone>
}
