/*
 * Replacement for Firebase Storage's FileDownloadTask: the outcome of a copy, handed to the
 * listeners on the main thread.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class FileDownloadTask {
    private final Exception failure;

    /**
     * The outcome is fixed at construction, after the copy has already run; Firebase's task
     * downloads in the background.
     */
    FileDownloadTask(Exception failure) {
        this.failure = failure;
    }

    public FileDownloadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        if (failure == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(new TaskSnapshot());
                }
            });
        }
        return this;
    }

    public FileDownloadTask addOnFailureListener(final OnFailureListener listener) {
        if (failure != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(failure);
                }
            });
        }
        return this;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class TaskSnapshot {
    }
}
