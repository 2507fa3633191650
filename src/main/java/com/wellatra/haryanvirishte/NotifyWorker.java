package com.wellatra.haryanvirishte;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic background poller run by WorkManager. A failed poll asks
 * WorkManager to retry.
 */
public class NotifyWorker extends Worker {
    public NotifyWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    @NonNull
    @Override
    public Result doWork() {
        // False makes WorkManager retry this run with backoff instead of waiting for the next
        // period.
        return Push.pollOnce(getApplicationContext()) ? Result.success() : Result.retry();
    }
}
