/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no Maven registry serves.
 * Written for this project from its callers (util/log/LogSender.kt and its extracted classes,
 * util/webdav/WebdavRepo.kt); it holds only the members they use. The bucket is a local folder:
 * the system property firebase.storage.bucket.dir, else <java.io.tmpdir>/firebase-storage-bucket.
 * Uploads copy the file there on a worker thread; listeners run on the main thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A path in the bucket; "" is the root. */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    /** Copies a file: Uri's file to this path in the bucket. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(new File(uri.getPath()), bucketFile());
        task.start();
        return task;
    }

    /** Reads this path's content; fails when it is missing or longer than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        File file = bucketFile();
        new Thread(() -> {
            try {
                if (!file.isFile()) {
                    throw new IOException("Object does not exist at location: " + getPath());
                }
                if (file.length() > maxDownloadSizeBytes) {
                    throw new IOException("Object " + getPath() + " is larger than " + maxDownloadSizeBytes + " bytes");
                }
                source.setResult(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                source.setException(e);
            }
        }, "FirebaseStorage getBytes").start();
        return source.getTask();
    }

    private File bucketFile() {
        return new File(storage.getBucketDir(), path);
    }
}
