package cn.zz.rnlib.preview

import io.reactivex.f_2
import retrofit2.b.f
import retrofit2.b.o
import retrofit2.b.s
import retrofit2.b.t

interface PreViewApi {

    /**
     * skip and take page through the scene; test is sent as "test" unless given.
     */
    @f(a = "api/v1/showcase/scene.json")
    fun getSceneListByType(@t(a = "scene") scene: String,
                           @t(a = "skip") skip: Int,
                           @t(a = "take") take: Int,
                           @t(a = "test") tset: String = "test"): f_2<List<PreviewItem>>

    /**
     * The {cardId} path segment is filled from id.
     */
    @o(a = "api/v1/showcase/{cardId}/like")
    fun addLike(@s(a = "cardId") id: String, @t(a = "test") test: String = "test"): f_2<PostRespone>
}
