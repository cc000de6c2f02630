/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no Maven registry serves.
 * Written for this project from its callers (util/log/LogSender.kt and its extracted classes,
 * util/webdav/WebdavRepo.kt); it holds only the members they use. The bucket is a local folder:
 * the system property firebase.storage.bucket.dir, else <java.io.tmpdir>/firebase-storage-bucket.
 * Uploads copy the file there on a worker thread; listeners run on the main thread.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String BUCKET_DIR_PROPERTY = "firebase.storage.bucket.dir";

    private static FirebaseStorage instance;

    private final File bucketDir;

    private FirebaseStorage(File bucketDir) {
        this.bucketDir = bucketDir;
    }

    public static synchronized FirebaseStorage getInstance() {
        String dir = System.getProperty(BUCKET_DIR_PROPERTY);
        File bucketDir = dir != null
                ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "firebase-storage-bucket");
        if (instance == null || !instance.bucketDir.equals(bucketDir)) {
            instance = new FirebaseStorage(bucketDir);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File getBucketDir() {
        return bucketDir;
    }
}
