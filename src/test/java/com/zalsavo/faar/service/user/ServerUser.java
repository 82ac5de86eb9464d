/*
 * Builds the user-side services for tests the way the server mode start does: a credential over
 * the UserCache, an authenticated HttpClient, the RestCall on that client, and RemoteUserService.
 * The constructor registers the client factory as a credential listener and makes the service the
 * URL builder's user processor. Cache and preferences live in the Robolectric application context,
 * so a second ServerUser in the same test sees what the first one stored. The static await and
 * Outcome let a test block on one callback.
 */
package com.zalsavo.faar.service.user;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.FaarHttpClientFactory;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestTemplateWrapperFactoryImpl;
import com.zalsavo.faar.service.rest.privateapi.UserAgentBuilder;
import com.zalsavo.faar.service.user.privateapi.UserCache;
import com.zalsavo.faar.service.user.privateapi.UserCredentialsImpl;
import com.zalsavo.faar.service.util.Placeholder;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.internal.PreferenceStore;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** The user services wired as UserContextService.start() does in "server" mode (a new one = a restart). */
public class ServerUser {
    public final Context context = RuntimeEnvironment.getApplication();
    public final UserCache cache = new UserCache(context);
    public final PreferenceStore prefs = new PreferenceStore(context, new Placeholder());
    public final String baseUrl = new UserContextProperties(context).getBaseServiceUrl();
    public final UrlBuilder urls = new UrlBuilder(baseUrl);
    public final RestCall restCall;
    public final RemoteUserService service;

    public ServerUser() {
        // Host and port are split out of the base URL for the client factory.
        URI base = URI.create(baseUrl);
        // A random UUID per instance; the email domain is fixed to test.example.
        UserCredentialsImpl creds = new UserCredentialsImpl(cache, UUID.randomUUID().toString(), "test.example");
        FaarHttpClientFactory http = new FaarHttpClientFactory(base.getHost(), base.getPort(), creds);
        restCall = new RestTemplateWrapperFactoryImpl(http.getHttpClient(), new UserAgentBuilder(context)).getRestCall();
        service = new RemoteUserService(restCall, cache, urls, creds, prefs, new Placeholder(),
                new TimeZoneChangeLimiter(prefs, new Placeholder()));
        // The factory hears credential changes from the service, so later requests authenticate
        // with the service's current credentials.
        service.addCredentialListener(http);
        urls.setUserProcessor(service);
    }

    /** What a call reported to its callback (code 0: success). */
    public static final class Outcome<T> implements ServiceCallback<T> {
        /**
         * Counted down once by either callback; await waits on it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        public T value;
        /**
         * Only the code is kept from a failure; the message is dropped.
         */
        public int code;

        @Override public void success(T result) {
            value = result;
            done.countDown();
        }

        @Override public void failure(int errorCode, String errorMessage) {
            code = errorCode;
            done.countDown();
        }
    }

    /**
     * Gives up after 10 seconds with "no answer", so a callback that never comes fails the test
     * instead of hanging it.
     */
    public static <T> Outcome<T> await(Consumer<Outcome<T>> call) throws InterruptedException {
        Outcome<T> outcome = new Outcome<T>();
        call.accept(outcome);
        assertTrue("no answer", outcome.done.await(10, TimeUnit.SECONDS));
        return outcome;
    }
}
