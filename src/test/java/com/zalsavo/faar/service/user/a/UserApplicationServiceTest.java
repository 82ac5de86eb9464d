/*
 * Tests UserApplicationService as the UserAccount of a registered app. newService builds it over
 * the shared ServerUser's user service, rest call and preferences, writes feature flags into
 * features, and releases permissionChanges on each permission notification. register sends
 * ApplicationCredentials and returns only the callback's code, 0 on success. The tests follow the
 * account status through user registration, app registration, listing and user unregistration, and
 * check that a rejected API key is refused again by a new service without asking the server.
 */
package com.zalsavo.faar.service.user.a;

import static com.zalsavo.faar.service.user.ServerUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendRule;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.user.ServerUser;
import com.dorrizo.usercontext.internal.core.content.privateapi.InternalContentConnectorReceiver;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventListener;
import com.dorrizo.usercontext.protocol.ApplicationCredentials;
import com.dorrizo.usercontext.protocol.ContentEvent;
import com.dorrizo.usercontext.protocol.ContextConnectorError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserApplicationServiceTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private ServerUser serverUser;
    /**
     * Receives feature name and value pairs through features::put; the asserts read them back.
     */
    private final Map<String, Boolean> features = new ConcurrentHashMap<String, Boolean>();
    /**
     * Starts with no permits; each notifyPermissionChanged adds one, so tryAcquire waits for the
     * next notification.
     */
    private final Semaphore permissionChanges = new Semaphore(0);

    @Before
    public void wire() {
        // One ServerUser per test; each newService call builds another service over it, which acts
        // as a restart.
        serverUser = new ServerUser();
    }

    /** Built and registered as UserContextService.initializeUserApplicationService does. */
    private UserAccount newService() {
        UserApplicationService service = new UserApplicationService(serverUser.service, new UserInterestProvider(serverUser.context),
                new UserInterestStore(serverUser.context), serverUser.restCall, serverUser.urls, null, features::put, serverUser.prefs,
                new RestGetWorker<UserApplication[]>(serverUser.restCall));
        service.setContentListener(new UserContextContentEventListener() {
            @Override public void notifyContent(ContentEvent contentEvent) {
            }
            @Override public void notifyPermissionChanged() {
                permissionChanges.release();
            }
            @Override public void addListener(InternalContentConnectorReceiver listener) {
            }
        });
        // Subscribing the service to user events lets it react when the user unregisters.
        serverUser.service.addUserListener(service);
        return service;
    }

    private static int register(UserAccount account, String apiKey) throws InterruptedException {
        ApplicationCredentials credentials = new ApplicationCredentials();
        credentials.setApiKey(apiKey);
        credentials.setFingerprint("AB:CD");
        credentials.setPackageName("com.example.app");
        // Only the code comes back: 0 when the registration succeeded.
        return ServerUser.<ApplicationCredentials>await(cb -> account.register(credentials, cb)).code;
    }

    @Test
    public void registeredApplicationIsListedAndDecidesTheStatus() throws Exception {
        UserAccount account = newService();
        // No user has been registered yet, so the account does not exist.
        assertFalse(account.exists());
        User user = await(serverUser.service::register).value;
        // The user exists but no app is registered: status USER_NOT_REGISTERED, exists true, not
        // authenticated.
        assertEquals(AccountStatus.USER_NOT_REGISTERED, account.getStatus());
        assertTrue(account.exists());
        assertFalse(account.isAuthenticated());

        // Gives the backend organization 7 under the API key "key", so the registration below
        // succeeds and the account reports organization 7.
        backend.server().addOrganization(7, "key");
        assertEquals(0, register(account, "key"));
        // Waiting for the permission notification orders the asserts after the state the
        // registration changed.
        assertTrue(permissionChanges.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(1, backend.server().getApplications(user.getId()).size());
        assertTrue(account.isAuthenticated());
        assertEquals(7, account.getOrganizationId());
        assertEquals(Boolean.TRUE, features.get("SUBSCRIPTION"));
        List<UserApplication> listed = ServerUser.<List<UserApplication>>await(account::fetchApplications).value;
        // The listed application carries the id the account holds.
        assertEquals(account.getApplicationId(), (long) listed.get(0).getApplicationId());

        // The user's unregister reaches the account through its user listener and fires another
        // permission change.
        await(serverUser.service::unregister);
        assertTrue(permissionChanges.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(AccountStatus.USER_DOES_NOT_EXIST, account.getStatus());
        assertFalse(account.isRegistered());
        assertEquals(Boolean.FALSE, features.get("SUBSCRIPTION"));
    }

    @Test
    public void registrationIsRefusedWithoutUserAndRejectedKeysAreRemembered() throws Exception {
        // With no user registered, the key is refused before any request.
        assertEquals(ContextConnectorError.NOT_REGISTERED_ERROR.getErrorCode(), register(newService(), "bad"));
        await(serverUser.service::register);
        // 10000 is the code the backend's refusal of the unknown key produces.
        assertEquals(10000, register(newService(), "bad"));
        // Remembered across restarts and refused without asking the server, which would now accept it.
        backend.server().addOrganization(7, "bad");
        assertEquals(10000, register(newService(), "bad"));

        // DisabledApplicationService fails the registration whatever the key.
        assertNotEquals(0, register(new DisabledApplicationService(), "key"));
    }
}
