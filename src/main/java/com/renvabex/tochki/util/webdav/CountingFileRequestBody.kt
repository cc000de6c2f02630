/*
 * Streams a file as an OkHttp request body in segments of up to SEGMENT_SIZE bytes and reports the
 * running byte total to a ProgressListener. A count of writeTo calls limits reporting to the first
 * pass. Errors are rethrown as IOException, and the file source is closed on every path.
 */
package com.renvabex.tochki.util.webdav

import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly
import okio.BufferedSink
import okio.Source
import okio.source

open class CountingFileRequestBody(
    private val file: File,
    private val contentType: String?,
    private val listener: ProgressListener
) : RequestBody() {

    companion object {
        private const val SEGMENT_SIZE = 2048L
        private const val LOG_TAG = "CountingFileRequestBody"
    }

    /**
     * Incremented on each writeTo call and never reset, so only the first call sees the value 1
     * that enables progress callbacks.
     */
    var progressStage: Int = 0

    // Interface handling progress of file upload
    interface ProgressListener {
        fun onProgress(bytesTransferred: Long)
        fun onSuccess()
        fun onError(error: String)
    }

    override fun contentLength(): Long {
        return file.length()
    }

    override fun contentType(): MediaType? {
        if (contentType != null) {
            return contentType.toMediaTypeOrNull()
        }
        return null
    }

    override fun writeTo(sink: BufferedSink) {
        progressStage += 1
        Log.d(LOG_TAG, "sendFile - writeTo, sink=$sink")
        var source: Source? = null
        try {
            source = file.source()
            var total: Long = 0
            var read: Long

            // Okio's read returns -1 at end of file. With full reads, a 5000-byte file gives reads
            // of 2048, 2048 and 904 bytes, reporting totals of 2048, 4096 and 5000.
            while (source.read(sink.buffer, SEGMENT_SIZE)
                    .also { read = it } != -1L
            ) {
                total += read

                // Flushing after each segment pushes the bytes out so that the reported total
                // follows what has been written to the sink.
                sink.flush()
                // Only the first writeTo call reports progress
                if (progressStage == 1) {
                    listener.onProgress(total)
                }
            }
        } catch (e: Exception) {
            // Failures are rethrown; WebdavRepo.sendFile reports them to the listener once.
            throw e as? IOException ?: IOException(e)
        } finally {
            if (source != null) {
                source.closeQuietly()
            }
        }
    }
}
