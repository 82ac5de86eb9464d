package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * Registration of the application for the user.
 */
public class RegisterRequest {
    private final UserAccount userAccount;
    private final JobScheduler scheduler;

    public RegisterRequest(UserAccount userAccount, JobScheduler scheduler) {
        this.userAccount = userAccount;
        this.scheduler = scheduler;
    }
}
