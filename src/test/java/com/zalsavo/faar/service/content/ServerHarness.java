/*
 * Builds a registered user and a registered application against a BackendServer, with one
 * RestCall, UrlBuilder and set of credentials shared by all the services. The constructor first
 * registers a user under fresh random credentials. It then adds organization ORG with API key
 * "key" to the backend and registers this package's application with that key. Tests take the
 * public fields and eventLog() from here. The static await turns callback-style service calls into
 * blocking calls with a timeout.
 */
package com.zalsavo.faar.service.content;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendServer;

import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.eventlog.EventLogFile;
import com.zalsavo.faar.service.rest.GzipFilePoster;
import com.zalsavo.faar.service.rest.privateapi.FaarHttpClientFactory;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.rest.privateapi.RestTemplateWrapperFactoryImpl;
import com.zalsavo.faar.service.rest.privateapi.UserAgentBuilder;
import com.zalsavo.faar.service.user.RemoteUserService;
import com.zalsavo.faar.service.user.TimeZoneChangeLimiter;
import com.zalsavo.faar.service.user.a.UserApplicationService;
import com.zalsavo.faar.service.user.a.UserInterestProvider;
import com.zalsavo.faar.service.user.a.UserInterestStore;
import com.zalsavo.faar.service.user.privateapi.UserCache;
import com.zalsavo.faar.service.user.privateapi.UserCredentialsImpl;
import com.zalsavo.faar.service.util.Placeholder;
import com.dorrizo.usercontext.internal.PreferenceStore;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventNotifierImpl;
import com.dorrizo.usercontext.privateapi.EventLogProcessorImpl;
import com.dorrizo.usercontext.protocol.ApplicationCredentials;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** The server-mode services joined as UserContextService.start() does: a user with an application of ORG. */
public final class ServerHarness {
    /**
     * This organization id is what EventLogTest expects as ORGANIZATION_ID.
     */
    public static final long ORG = 7;

    public final Context context = RuntimeEnvironment.getApplication();
    public final FaarHttpClientFactory clientFactory;
    public final RestCall restCall;
    public final UrlBuilder urlBuilder;
    public final RemoteUserService userService;
    public final UserApplicationService account;
    public final UserContextContentEventNotifierImpl notifier;

    public ServerHarness(BackendServer backend) throws InterruptedException {
        URI base = URI.create(backend.getBaseUrl());
        UserCache userCache = new UserCache(context);
        // A random UUID per harness gives every instance its own credentials.
        UserCredentialsImpl credentials = new UserCredentialsImpl(userCache, UUID.randomUUID().toString(), "test.example");
        // The HTTP client is aimed at the host and port taken from the backend's base URL.
        clientFactory = new FaarHttpClientFactory(base.getHost(), base.getPort(), credentials);
        restCall = new RestTemplateWrapperFactoryImpl(clientFactory.getHttpClient(), new UserAgentBuilder(context)).getRestCall();
        urlBuilder = new UrlBuilder(backend.getBaseUrl());
        PreferenceStore preferences = new PreferenceStore(context, new Placeholder());
        userService = new RemoteUserService(restCall, userCache, urlBuilder, credentials, preferences, new Placeholder(),
                new TimeZoneChangeLimiter(preferences, new Placeholder()));
        // Both links are made before register is called, so the client factory is already
        // listening when the credentials change.
        userService.addCredentialListener(clientFactory);
        urlBuilder.setUserProcessor(userService);
        // The constructor blocks until registration answers and fails the test on failure or after
        // 10 s.
        await(userService::register);

        // The service receives null for one collaborator and a no-op lambda for feature switches.
        // Its GET worker shares the same RestCall.
        account = new UserApplicationService(userService, new UserInterestProvider(context), new UserInterestStore(context),
                restCall, urlBuilder, null, (feature, enabled) -> { }, preferences, new RestGetWorker<UserApplication[]>(restCall));
        // The notifier and the account point at each other. ContentDeliveryTest hands this
        // notifier to every ContentManager it builds.
        notifier = new UserContextContentEventNotifierImpl(account);
        account.setContentListener(notifier);
        // The key registered here must match the API key set on the application two lines below.
        backend.addOrganization(ORG, "key");
        final ApplicationCredentials application = new ApplicationCredentials();
        application.setApiKey("key");
        application.setPackageName(context.getPackageName());
        // T is given explicitly because an implicitly typed lambda does not help infer it, and the
        // result is not assigned.
        ServerHarness.<ApplicationCredentials>await(cb -> account.register(application, cb));
    }

    /**
     * Each call builds a new processor that writes "eventlog.log" and gzip-posts it over the
     * harness's HTTP client. It is linked to the account, and EventLogTest expects organization
     * and package attributes on each line.
     */
    public EventLogProcessorImpl eventLog() {
        EventLogProcessorImpl eventLog = new EventLogProcessorImpl(userService, new Placeholder(), new EventLogFile(
                "eventlog.log", context, new GzipFilePoster(clientFactory.getHttpClient())), urlBuilder, context.getPackageName());
        eventLog.setUserApplicationProcessor(account);
        return eventLog;
    }

    /** Runs an asynchronous call and returns what it gave its callback; a failure fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<ServiceCallback<T>> call) throws InterruptedException {
        // The latch counts down on either callback. The outcome array carries the result in slot 0
        // and the failure text in slot 1 out of the anonymous callback.
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] outcome = new Object[2];
        call.accept(new ServiceCallback<T>() {
            @Override public void success(T result) {
                outcome[0] = result;
                done.countDown();
            }

            @Override public void failure(int errorCode, String errorMessage) {
                outcome[1] = errorCode + " " + errorMessage;
                done.countDown();
            }
        });
        // If neither callback comes within 10 s, the assertion fails with "no answer".
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        // A failure shows up as the assertion message "code message".
        assertNull(outcome[1]);
        return (T) outcome[0];
    }
}
