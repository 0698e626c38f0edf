/*
 * Holds the preview API client, built once on first use.
 */
package cn.zz.rnlib.preview

/**
 * 预览接口服务，首次访问时创建
 */
val previewService by lazy {
    RetrofitApiFactory.createApi()
}
