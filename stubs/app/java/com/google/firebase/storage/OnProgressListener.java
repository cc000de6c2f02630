/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no Maven registry serves.
 * Written for this project from its callers (util/log/LogSender.kt and its extracted classes,
 * util/webdav/WebdavRepo.kt); it holds only the members they use. The bucket is a local folder:
 * the system property firebase.storage.bucket.dir, else <java.io.tmpdir>/firebase-storage-bucket.
 * Uploads copy the file there on a worker thread; listeners run on the main thread.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
