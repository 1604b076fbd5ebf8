/*
 * Runs SmsOutbox.flush on a background thread and asks for a reschedule while any report failed or
 * stays pending.
 */
package ru.garlanex.operator;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class SmsReportJob extends JobService {
    private volatile Thread worker;

    @Override public boolean onStartJob(JobParameters parameters) {
        worker = new Thread(() -> {
            boolean ok = SmsOutbox.flush(this);
            // onStopJob clears worker, so an interrupted thread skips jobFinished; its true return
            // already requests a retry.
            if (worker != Thread.currentThread()) return;
            worker = null;
            boolean pending = !SmsOutbox.pending(this).isEmpty();
            jobFinished(parameters, !ok || pending);
        }, "operator-sms-reports");
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Thread running = worker;
        worker = null;
        if (running != null) running.interrupt();
        return true;
    }
}
