/*
 * Checks how the REST workers report backend answers to their ServiceCallback when the client
 * authenticates as a freshly registered user. registerUser builds the credential, the
 * authenticated HttpClient and the RestCall the way the service start does. It then posts a new
 * user and keeps its id and URL for the tests. Each test drives a worker through await, which
 * hands an Outcome to the worker as its callback and blocks until success or failure counts down
 * its latch, so the asserts read the reported value, code or message. The last test sends more
 * requests than the client has connections, so every response must release its connection.
 */
package com.zalsavo.faar.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendRule;
import backend.BackendServer;

import com.zalsavo.faar.protocol.Application;
import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.FaarHttpClientFactory;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.rest.privateapi.RestTemplateWrapperFactoryImpl;
import com.zalsavo.faar.service.rest.privateapi.UserAgentBuilder;
import com.zalsavo.faar.service.rules.RulesDownloader;
import com.zalsavo.faar.service.user.privateapi.UserCache;
import com.zalsavo.faar.service.user.privateapi.UserCredential;
import com.zalsavo.faar.service.user.privateapi.UserCredentialsImpl;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.zalsavo.faar.service.util.privateapi.UrlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.client.params.ClientPNames;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The REST workers over the SDK's authenticated client against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestErrorHandlingTest {

    /**
     * JUnit rule whose server() the tests use to read what the backend stored and to stop it
     * partway through a test.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Kept so a test can swap the credential or tune the shared HttpClient after setup.
     */
    private FaarHttpClientFactory clientFactory;
    private RestCall restCall;
    private UrlBuilder urls;
    private String userUrl;
    /**
     * Id the backend assigned at registration; the user URL and the analytics URL are built from
     * it.
     */
    private Long userId;

    @Before
    public void registerUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Built as UserContextService.start() builds them.
        UserContextProperties properties = new UserContextProperties(context);
        UrlParser parser = new UrlParser(properties.getBaseServiceUrl());
        // A random UUID per run, so each test registers a distinct credential.
        UserCredential credential = new UserCredentialsImpl(new UserCache(context), UUID.randomUUID().toString(),
                properties.getUserCredentialEmailDomain());
        clientFactory = new FaarHttpClientFactory(parser.getHost(), parser.getPort(), credential);
        // restCall wraps this factory's client, so a credential change made later through
        // clientFactory applies to calls made through restCall.
        restCall = new RestTemplateWrapperFactoryImpl(clientFactory.getHttpClient(), new UserAgentBuilder(context)).getRestCall();
        final User user = new User();
        user.setEmail(credential.getUsername());
        user.setPassword(credential.getPassword());
        user.setRole("ANONYMOUS");
        urls = new UrlBuilder(properties.getBaseServiceUrl());
        // Blocks until the POST to the base URL answers. On failure value stays null and getId
        // throws, so setup stops here. The explicit type witness is needed because T would
        // otherwise be inferred only from the lambda.
        userId = RestErrorHandlingTest.<User>await(cb -> new RestPostWorker<User, User>(restCall)
                .post(urls.buildUrl(), user, User.class, cb)).value.getId();
        userUrl = urls.buildUrl(String.valueOf(userId));
    }

    @Test
    public void backendRefusalReachesFailureWithItsStatusCode() throws Exception {
        final Application application = new Application();
        application.setApiKey("no-such-key");
        application.setPlatform("android");

        // Answered after the 401 challenge with the user's credentials: 400 + {statusCode:10000}.
        Outcome<UserApplication> outcome = await(cb -> new RestPostWorker<Application, UserApplication>(restCall)
                .post(userUrl + "/application", application, UserApplication.class, cb));

        // The reported code is the statusCode from the error body, not the HTTP status, and the
        // body's message text reaches failure as well.
        assertEquals(BackendServer.BAD_CREDENTIALS, outcome.code);
        assertEquals("Bad credentials", outcome.message);
    }

    @Test
    public void otherFailuresReachFailureAsHttpStatusOrNetworkError() throws Exception {
        User stranger = new User();
        stranger.setEmail("stranger@test.example");
        stranger.setPassword("wrong");
        // After the swap, requests authenticate as a user the backend does not know, and the HTTP
        // status 401 arrives as the code.
        clientFactory.userCredentialChanged(stranger);
        assertEquals(401, fetchApplications().code);

        // With the server stopped the request cannot connect; 10001 is the code the worker then
        // reports.
        backend.server().stop();
        assertEquals(10001, fetchApplications().code);
    }

    /**
     * Lists the registered user's applications with whatever credential the client currently
     * holds.
     */
    private Outcome<UserApplication[]> fetchApplications() throws InterruptedException {
        return await(cb -> new RestGetWorker<UserApplication[]>(restCall)
                .get(userUrl + "/application", UserApplication[].class, cb));
    }

    @Test
    public void responsesGiveBackTheirConnection() throws Exception {
        // The shared client allows two connections to a host; a third call must not wait for a leased one.
        clientFactory.getHttpClient().getParams().setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, 3000L);
        // Two JSON lines, so each upload adds two events.
        File log = File.createTempFile("eventlog", ".log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("{\"type\":\"CONTENT_DELIVERED\"}\n{\"type\":\"CONTENT_DELIVERED\"}\n");
        }
        String url = urls.buildTrimmedUrl("analytics", "clientlogfile", "?user_id=") + userId;
        GzipFilePoster poster = new GzipFilePoster(clientFactory.getHttpClient());
        // Three posts against a limit of two connections; 3 uploads × 2 lines gives the six events
        // checked below.
        for (int i = 0; i < 3; i++) {
            poster.postGzipFile(url, log);
        }
        assertEquals(6, backend.server().getEvents().size());

        // No rules on the server: 404.
        RulesDownloader rules = new RulesDownloader(clientFactory.getHttpClient());
        for (int i = 0; i < 3; i++) {
            // On the 404 the tag passed in, v1, comes back unchanged, and three calls again exceed
            // the two connections.
            assertEquals("v1", rules.downloadRules(urls.buildTrimmedUrl("rules"), "v1", new FileOutputStream(log)));
        }
    }

    /** What a worker reported to its callback. */
    static final class Outcome<T> implements ServiceCallback<T> {
        /**
         * Counts down once on either callback, so await can tell an answer from a timeout.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T value;
        /**
         * Left at 0 on success.
         */
        int code;
        String message;

        @Override
        public void success(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void failure(int errorCode, String errorMessage) {
            code = errorCode;
            message = errorMessage;
            done.countDown();
        }
    }

    /**
     * Passes a fresh Outcome to the call as its callback and waits up to 10 seconds; if neither
     * callback arrives, it fails with "no answer" instead of hanging.
     */
    static <T> Outcome<T> await(Consumer<Outcome<T>> call) throws InterruptedException {
        Outcome<T> outcome = new Outcome<T>();
        call.accept(outcome);
        assertTrue("no answer", outcome.done.await(10, TimeUnit.SECONDS));
        return outcome;
    }
}
