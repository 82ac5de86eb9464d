/*
 * Constructed with a UserAccount and the service's JobScheduler, not this package's internal
 * JobScheduler interface, and it declares nothing else.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * Registration of the application for the user, built over the user's account and the job
 * scheduler; it offers no members.
 */
public class RegisterRequest {

    public RegisterRequest(UserAccount userAccount, JobScheduler scheduler) {
    }
}
