/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no Maven registry serves.
 * Written for this project from its callers (util/log/LogSender.kt and its extracted classes,
 * util/webdav/WebdavRepo.kt); it holds only the members they use. The bucket is a local folder:
 * the system property firebase.storage.bucket.dir, else <java.io.tmpdir>/firebase-storage-bucket.
 * Uploads copy the file there on a worker thread; listeners run on the main thread.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a local file into the bucket in chunks, reporting each chunk as progress. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private static final int CHUNK_SIZE = 16 * 1024;

    private final File source;
    private final File target;

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    UploadTask(File source, File target) {
        this.source = source;
        this.target = target;
    }

    void start() {
        new Thread(this::run, "FirebaseStorage upload").start();
    }

    private void run() {
        long total = source.length();
        File partFile = new File(target.getPath() + ".part");
        try {
            File folder = target.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Can't create " + folder);
            }
            long done = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    notifyProgress(new TaskSnapshot(done, total));
                }
            }
            if (target.exists() && !target.delete() || !partFile.renameTo(target)) {
                throw new IOException("Can't store " + target);
            }
            notifySuccess(new TaskSnapshot(done, total));
        } catch (IOException e) {
            partFile.delete();
            notifyFailure(e);
        }
    }
}
