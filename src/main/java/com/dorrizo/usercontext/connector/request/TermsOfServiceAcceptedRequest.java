package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * Records that the user accepted the terms of service.
 */
public class TermsOfServiceAcceptedRequest {
    private final UserService userService;
    private final UserAccount userAccount;
    private final JobScheduler scheduler;

    public TermsOfServiceAcceptedRequest(UserService userService, UserAccount userAccount, JobScheduler scheduler) {
        this.userService = userService;
        this.userAccount = userAccount;
        this.scheduler = scheduler;
    }
}
