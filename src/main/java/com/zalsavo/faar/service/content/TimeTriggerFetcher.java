/*
 * Builds the user's trigger URL and GETs an array of triggers through RestGetWorker. On an answer
 * it replaces the whole trigger cache, asks the scheduler to set alarms and only then reports
 * success to the caller. Application events rerun the same fetch with a callback that only logs
 * failures, and start, stop and userDeleted do nothing.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.protocol.content.ContentTimeTrigger;
import com.zalsavo.faar.service.RunnerListener;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.exception.UserNotFoundException;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.Placeholder;
import com.dorrizo.usercontext.protocol.ContextConnectorError;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the time triggers of the user's applications from the server, caches them and has the
 * scheduler set alarms for those due within the next day. Fetches again when an application is
 * registered.
 */
public final class TimeTriggerFetcher implements TimeTriggerSource, RunnerListener<UserApplication> {
	private static final Logger logger = LoggerFactory.getLogger(TimeTriggerFetcher.class);

	private final InterestsProcessor interestsProcessor;
	private final UrlBuilder urlBuilder;
	private final RestCall restCall;
	private final TimeTriggerCache triggerCache;
	private final TimeTriggerScheduling scheduler;

	public TimeTriggerFetcher(UserAccount userAccount, InterestsProcessor interestsProcessor, UrlBuilder urlBuilder,
			RestCall restCall, Placeholder placeholder, TimeTriggerCache triggerCache, TimeTriggerScheduler scheduler) {
		this.interestsProcessor = interestsProcessor;
		this.urlBuilder = urlBuilder;
		this.restCall = restCall;
		this.triggerCache = triggerCache;
		this.scheduler = scheduler;
	}

	@Override
	public final void fetchTimeTriggers(final ServiceCallback<Void> callback) {
		String url;
		try {
			// The query carries the profiling flag, e.g. timetriggers?filter=false; without a
			// cached user the builder throws, which is caught below.
			url = urlBuilder.buildUrlWithUserId("content", "timetriggers?filter=" + interestsProcessor.isProfilingAllowed());
		} catch (UserNotFoundException e) {
			// Reported as a not-registered error, and no request is made.
			callback.failure(ContextConnectorError.NOT_REGISTERED_ERROR.getErrorCode(),
					ContextConnectorError.NOT_REGISTERED_ERROR.getErrorMessage());
			return;
		}
		// A new worker for each fetch, so concurrent fetches share no worker state.
		new RestGetWorker<ContentTimeTrigger[]>(restCall).get(url, ContentTimeTrigger[].class,
				new ServiceCallback<ContentTimeTrigger[]>() {
					@Override
					public void success(ContentTimeTrigger[] triggers) {
						logger.debug("Fetched {} time triggers", triggers == null ? 0 : triggers.length);
						// A null body counts as no triggers, so the cache is emptied rather than
						// left holding old triggers; the array is copied into a mutable list.
						triggerCache.setTimeTriggers(triggers == null ? new ArrayList<ContentTimeTrigger>()
								: new ArrayList<ContentTimeTrigger>(Arrays.asList(triggers)));
						// Runs after the cache update so the scheduler sees the new triggers; the
						// caller's success comes last.
						scheduler.scheduleTriggers();
						callback.success(null);
					}

					@Override
					public void failure(int errorCode, String errorMessage) {
						// Errors pass through unchanged, and the cache and alarms are left as they
						// were.
						callback.failure(errorCode, errorMessage);
					}
				});
	}

	@Override
	public final void onEvent(UserApplication application) {
		// Any registered application causes a full refetch; success needs nothing more, because
		// the fetch has already cached and scheduled.
		fetchTimeTriggers(new ServiceCallback<Void>() {
			@Override
			public void success(Void result) {
			}

			@Override
			public void failure(int errorCode, String errorMessage) {
				logger.error("Unable to fetch time triggers: {}", errorMessage);
			}
		});
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void userDeleted() {
	}
}
