/*
 * Loads event photos from the network one at a time, through a queue of task and photo ids. load
 * adds a request and calls processQueue. processQueue requests the first entry via
 * EventPhoto.netGetPhoto and records when it started. The callback removes the entry on success or
 * on a not-found error, publishes a loaded photo through visorOnNetLoadedPhoto, and schedules
 * another processQueue call 100 ms later while entries remain.
 */
package com.renvabex.tochki.entities.tasks.events.photos

import android.os.SystemClock
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.runDelayedInBackground
import java.util.UUID

object NetEventPhotoLoader {
  private const val LOG_TAG = "NetPhotoLoader"

  data class PhotoProps(val taskId: UUID, val photoId: UUID, val fileName: String? = null)

  /**
   * Holds the most recently loaded photo with its file name, and starts as null; assigning
   * mNetLoadedPhoto writes through the delegate to it.
   */
  val visorOnNetLoadedPhoto = Visor<PhotoProps?>(null)
  private var mNetLoadedPhoto by visorOnNetLoadedPhoto
  private val mQueue = mutableListOf<PhotoProps>()

  fun load(taskId: UUID, photoId: UUID) {
    require(!taskId.isEmpty()) { "NetPhotoLoader.load(): empty taskId!" }
    require(!photoId.isEmpty()) { "NetPhotoLoader.load(): empty photoId!" }

    // A photo already in the queue is not added again, but processQueue still runs. With 2 entries
    // the new one goes to index 2; with 3 or more it goes to index 0 and is requested next.
    if ((mQueue.indexOfFirst { it.photoId == photoId }) == -1) {
      val newPhotoProps = PhotoProps(taskId, photoId)
      // При 3 и более фото в очереди новое ставим в начало, чтобы оно загрузилось первым
      if (mQueue.size < 3) {
        mQueue.add(newPhotoProps)
      } else {
        mQueue.add(0, newPhotoProps)
      }
    }
    processQueue()
  }

  private var mWaitingResponseSince = 0L
  /**
   * A request counts as pending for at most 60 s. Started at 10_000 ms and checked at 75_000 ms,
   * 65_000 exceeds the limit, so the first entry is requested again.
   */
  private fun isWaitingResponse() =
    mWaitingResponseSince != 0L && (SystemClock.elapsedRealtime() - mWaitingResponseSince) <= 60_000

  fun processQueue() {
    if (mQueue.isEmpty()) {
      mWaitingResponseSince = 0L
    } else {
      if (!isWaitingResponse()) {
        Logs.d(LOG_TAG, "processQueue(), size = ${mQueue.size}")
        val photoProps = mQueue.first()
        mWaitingResponseSince = SystemClock.elapsedRealtime()
        EventPhoto.netGetPhoto(photoProps.taskId, photoProps.photoId) { fName, error ->
          mWaitingResponseSince = 0L
          // Any other outcome only clears the waiting mark; the entry stays first and nothing is
          // rescheduled here.
          when {
            error == "NOT_FOUND_404" -> doNext(photoProps.photoId)
            error == null && fName != null -> {
              removeFromQueue(photoProps.photoId)
              mNetLoadedPhoto = photoProps.copy(fileName = fName)
              doNext(null)
            }
          }
        }
      }
    }
  }

  private fun removeFromQueue(photoId: UUID) {
    val idx = mQueue.indexOfFirst { it.photoId == photoId }

    if (idx != -1) {
      mQueue.removeAt(idx)
    }
    Logs.d(LOG_TAG, "removeFromQueue(), size = ${mQueue.size}")
  }

  private fun doNext(removePhotoId: UUID?) {
    if (removePhotoId != null) removeFromQueue(removePhotoId)
    if (mQueue.isEmpty()) return
    runDelayedInBackground(100) {
      processQueue()
    }
  }
}
