/*
 * Shares its simple name with the service type it returns, so the return type is fully qualified.
 */
package com.dorrizo.usercontext.internal;

/**
 * Hands the job scheduler to the requests that schedule jobs (register, terms of service).
 */
public interface JobScheduler {

    com.zalsavo.faar.jobs.JobScheduler getScheduler();
}
