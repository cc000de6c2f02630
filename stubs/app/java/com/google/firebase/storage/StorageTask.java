/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no Maven registry serves.
 * Written for this project from its callers (util/log/LogSender.kt and its extracted classes,
 * util/webdav/WebdavRepo.kt); it holds only the members they use. The bucket is a local folder:
 * the system property firebase.storage.bucket.dir, else <java.io.tmpdir>/firebase-storage-bucket.
 * Uploads copy the file there on a worker thread; listeners run on the main thread.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of a running transfer. Each event is posted to the main thread; a success or failure
 * listener added after the end still hears of it.
 */
public abstract class StorageTask<ResultT> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();
    private final List<OnPausedListener<? super ResultT>> pausedListeners = new ArrayList<>();
    private final List<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    private boolean complete;
    private ResultT result;
    private Exception exception;

    public synchronized StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    public synchronized StorageTask<ResultT> addOnPausedListener(OnPausedListener<? super ResultT> listener) {
        pausedListeners.add(listener);
        return this;
    }

    public synchronized StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        successListeners.add(listener);
        if (complete && exception == null) {
            ResultT r = result;
            mainHandler.post(() -> listener.onSuccess(r));
        }
        return this;
    }

    public synchronized StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete && exception != null) {
            Exception e = exception;
            mainHandler.post(() -> listener.onFailure(e));
        }
        return this;
    }

    protected synchronized void notifyProgress(ResultT snapshot) {
        List<OnProgressListener<? super ResultT>> listeners = new ArrayList<>(progressListeners);
        mainHandler.post(() -> {
            for (OnProgressListener<? super ResultT> listener : listeners) listener.onProgress(snapshot);
        });
    }

    protected synchronized void notifySuccess(ResultT snapshot) {
        complete = true;
        result = snapshot;
        List<OnSuccessListener<? super ResultT>> listeners = new ArrayList<>(successListeners);
        mainHandler.post(() -> {
            for (OnSuccessListener<? super ResultT> listener : listeners) listener.onSuccess(snapshot);
        });
    }

    protected synchronized void notifyFailure(Exception e) {
        complete = true;
        exception = e;
        List<OnFailureListener> listeners = new ArrayList<>(failureListeners);
        mainHandler.post(() -> {
            for (OnFailureListener listener : listeners) listener.onFailure(e);
        });
    }
}
