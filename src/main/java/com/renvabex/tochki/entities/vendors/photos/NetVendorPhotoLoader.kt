/*
 * Downloads vendor photos one at a time through a shared queue and publishes each saved file
 * through visorOnNetLoadedPhoto. load adds a photo, skipping one whose photoId is already queued,
 * and calls processQueue. processQueue requests the head of the queue unless a request is still
 * outstanding. The callback drops finished or 404 entries and, through doNext, schedules the next
 * round after 100 ms. A request counts as outstanding for at most 60 s, after which the head is
 * sent again; other errors leave the entry queued until a later processQueue call.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.os.SystemClock
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.runDelayedInBackground
import java.util.UUID

object NetVendorPhotoLoader {
    private const val LOG_TAG = "NetPhotoLoader"

    data class PhotoProps(val vendorId: UUID, val photoId: UUID,
                          val fileName: String? = null)

    private val mQueue: MutableList<PhotoProps> = mutableListOf()
    private var mWaitingResponseSince: Long = 0

    val visorOnNetLoadedPhoto = Visor<PhotoProps?>(null)
    private var mNetLoadedPhoto by visorOnNetLoadedPhoto


    fun load(vendorId: UUID, photoId: UUID) {
        if (vendorId.isEmpty()) throw IllegalArgumentException("NetPhotoLoader.load(): empty vendorId!")
        if (photoId.isEmpty()) throw IllegalArgumentException("NetPhotoLoader.load(): empty photoId!")

        var found = -1
        for ((i, index) in mQueue.withIndex()) {
            if (index.photoId == photoId) {
                found = i; break
            }
        }
        if (found == -1) {
            val props = PhotoProps(vendorId, photoId)
            // With fewer than 3 entries queued, a new photo goes to the end; otherwise it goes to
            // the front, so the latest request is fetched next.
            if (mQueue.size < 3) mQueue.add(props)
            else mQueue.add(0, props)
        }

        processQueue()
    }

    private fun isWaitingResponse(): Boolean {
        // Zero means no request in flight; a start time more than 60000 ms ago is treated as lost,
        // so processQueue resends.
        return mWaitingResponseSince != 0L &&
                SystemClock.elapsedRealtime() - mWaitingResponseSince <= 60000
    }

    // Returns true if at least 1 photo is in the queue
    fun processQueue(): Boolean {
        if (mQueue.isEmpty()) {
            mWaitingResponseSince = 0
            return false
        }
        if (isWaitingResponse()) return true

        Logs.d(LOG_TAG, "processQueue(), size = ${mQueue.size}")
        val props = mQueue.first()
        mWaitingResponseSince = SystemClock.elapsedRealtime()

        VendorPhoto.netGetPhoto(props.vendorId, props.photoId) { fileName, error ->
            mWaitingResponseSince = 0
            // A 404 removes the photo for good. A success without a fileName clears the wait, but
            // the photo stays queued and nothing is scheduled.
            if (error == "NOT_FOUND_404") doNext(props.photoId)
            else if (error == null) {
                fileName?.let {
                    removeFromQueue(props.photoId)
                    mNetLoadedPhoto = PhotoProps(props.vendorId, props.photoId, fileName)
                    doNext(null)
                }
            }
            // otherwise the photo stays in the queue
        }
        return true
    }

    private fun removeFromQueue(photoId: UUID) {
        val index = mQueue.indexOfFirst { it.photoId == photoId }
        if (index != -1) mQueue.removeAt(index)
        Logs.d(LOG_TAG, "removeFromQueue(), size = ${mQueue.size}")
    }

    private fun doNext(removePhotoId: UUID?) {
        removePhotoId?.let {
            removeFromQueue(it)
        }
        if (mQueue.isEmpty()) return
        runDelayedInBackground(100) {
            processQueue()
        }
    }
}
