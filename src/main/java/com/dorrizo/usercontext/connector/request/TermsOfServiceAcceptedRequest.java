/*
 * Its constructor takes a UserService, a UserAccount and the service-side JobScheduler, the type
 * the internal JobScheduler's getScheduler returns. The class declares nothing else.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.jobs.JobScheduler;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * That the user accepted the terms of service, built over the user service, the user's account
 * and the job scheduler; it offers no members.
 */
public class TermsOfServiceAcceptedRequest {

    public TermsOfServiceAcceptedRequest(UserService userService, UserAccount userAccount, JobScheduler scheduler) {
    }
}
