package com.dorbevex.android.internal.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;

import com.dorbevex.android.internal.Hub;

/**
 * Stands in for the connectivity broadcast, which apps no longer receive from Android 7.0 on. The
 * jobs wake the request service so logs stored while offline are sent.
 */
public class NetworkStateJob extends JobService {

    /**
     * Any runs once a network is up; None runs whatever the network. Both repeat at the shortest
     * period the system allows, since a job needs at least one constraint.
     */
    public enum Type {
        Any(5556, JobInfo.NETWORK_TYPE_ANY),
        None(5557, JobInfo.NETWORK_TYPE_NONE);

        private final int jobId;
        private final int networkType;

        Type(int jobId, int networkType) {
            this.jobId = jobId;
            this.networkType = networkType;
        }

        public JobInfo info() {
            return new JobInfo.Builder(jobId, new ComponentName(Hub.getContext(), NetworkStateJob.class))
                    .setRequiredNetworkType(networkType)
                    .setPeriodic(JobInfo.getMinPeriodMillis())
                    .build();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        RequestService.pendingAddedIntent(false);
        // The work goes on in the request service, so the job is done here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
