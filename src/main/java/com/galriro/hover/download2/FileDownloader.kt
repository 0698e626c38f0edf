/*
 * Downloads a URL to a local file on an RxJava IO thread and reports start, progress, error and
 * finish through a listener. start() wraps the blocking download() in a one-item Observable, so
 * every listener callback runs on an IO thread. download() streams the response body into path in
 * 8 KB chunks. Any thrown error reaches the subscriber, which deletes the partial file and then
 * calls onError.
 */
package com.galriro.hover.download2

import com.galriro.core.BaseApplication
import com.zz.combine.util.ResourceUtils2
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Request
import okhttp3.Response

class FileDownloader(private val url: String, val path: String, val downloadListener: DownloadListener) {
    /**
     * Checked before each chunk is read; once true, the loop stops at the next chunk.
     */
    private var cancelled = false

    interface DownloadListener {
        fun onStart()

        fun onProgress(progress: Float)

        fun onError(error: Throwable)

        fun onFinish()
    }

    fun start() {
        // The empty string only triggers the chain, and map passes it through unchanged after
        // download() returns.
        Observable.just("")
                .observeOn(Schedulers.io())
                .map { download(); it }
                .subscribe(EmptyStringConsumer, Consumer<Throwable> {
                    ResourceUtils2.deleteFile(path)
                    downloadListener.onError(it)
                })
    }

    private fun download() {
        val startTime = System.currentTimeMillis()
        downloadListener.onStart()
        val httpClient = BaseApplication.getAppComponent().okHttpClient
        val request = Request.Builder()
                .url(url)
                .build()
        var inStream: InputStream? = null
        var fileOutStream: FileOutputStream? = null
        var response: Response? = null
        try {
            response = httpClient.newCall(request).execute()
            // A non-2xx status becomes an exception, so the error consumer deletes the file and
            // reports it.
            if (!response!!.isSuccessful) {
                throw RuntimeException("response error , code = " + response.code() + " , message = " + response.message())
            }
            val totalBytes = response.body()!!.contentLength()
            inStream = response.body()!!.byteStream()
            val outputFile = path
            ResourceUtils2.deleteFile(outputFile)
            fileOutStream = FileOutputStream(outputFile)
            val buffer = ByteArray(8 * 1024)
            var downloadedBytes: Long = 0
            var bufferRead: Int
            while (!cancelled) {
                bufferRead = inStream!!.read(buffer)
                if (bufferRead < 0) {
                    break
                }
                downloadedBytes += bufferRead.toLong()
                if (totalBytes > 0) {
                    // Gives a fraction from 0 to 1: 4096 of 16384 bytes gives 0.25. It is skipped
                    // when OkHttp reports an unknown length as -1.
                    downloadListener.onProgress(downloadedBytes / totalBytes.toFloat())
                }
                fileOutStream.write(buffer, 0, bufferRead)
            }
        } finally {
            try {
                fileOutStream?.close()
                inStream?.close()
            } catch (e: IOException) {
            }

            response?.close()
        }
        // Reached only when no exception escaped the try block.
        downloadListener.onFinish()
    }

    // The successful result carries no data, so it is ignored.
    private object EmptyStringConsumer : Consumer<String> {
        override fun accept(t: String) {
        }
    }
}
