/*
 * Receives the execute-job broadcasts sent by the scheduler's alarms and passes the job name from
 * the intent to the job manager as a run request. The action is the app's package name joined to a
 * fixed suffix, matching the one AlarmJobScheduler builds.
 */
package com.zalsavo.faar.jobs.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zalsavo.faar.jobs.JobManager;
import com.zalsavo.faar.service.Lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecutionReceiver extends BroadcastReceiver implements Lifecycle {
    private final Context context;
    private final JobManager jobManager;
    private static final Logger logger = LoggerFactory.getLogger(JobExecutionReceiver.class);

    public JobExecutionReceiver(Context context, JobManager jobManager) {
        this.context = context;
        this.jobManager = jobManager;
    }
    @Override
    public final void start() {
        IntentFilter intentFilter = new IntentFilter(actionName());
        // From Android 13, a context-registered receiver must state whether it is exported. Not
        // exporting it keeps other apps from delivering this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }
    private String actionName() {
        String packageName = context.getPackageName();
        String action = "com.dorrizo.usercontext.EXECUTE_JOB";
        return packageName + "." + action;
    }
    public void onReceive(Context context, Intent intent) {
        logger.debug("on Receive");
        String action = intent.getAction();
        logger.debug("Action: " + action);

        // A missing job-name extra yields null. The dispatcher then finds no job, logs an error
        // and drops the entry.
        if (actionName().equals(action)) {
            final String jobName = intent.getStringExtra("com.dorrizo.usercontext.JOB_NAME");
            logger.debug("Job: {}", jobName);
            jobManager.requestRun(jobName);
        }
    }
    @Override
    public final void stop() {
        context.unregisterReceiver(this);
    }
}
