/*
 * Tests RemoteUserService and LocalUserService through ServerUser against the backend.
 * Registration caches the user and stores it on the server, and unregister removes it and notifies
 * user listeners. Separate cases show how unregister reacts to each kind of failure. The time-zone
 * test uses a second ServerUser to act as a restart, sends time-zone broadcasts, and checks that
 * the zone is stored and sent only until the limit is reached. The default TimeZone is captured
 * when the test instance is built and restored after each test, because that test changes it for
 * the whole JVM.
 */
package com.zalsavo.faar.service.user;

import static com.zalsavo.faar.service.user.ServerUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import backend.BackendRule;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.NoopListener;
import com.zalsavo.faar.service.user.privateapi.UserCredentialsImpl;
import com.dorrizo.usercontext.protocol.ContextConnectorError;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Counts calls to the user listener; the tests expect one per completed unregister and none
     * per register.
     */
    private final AtomicInteger deletions = new AtomicInteger();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void serverUserIsRegisteredCachedAuthenticatedAndDeleted() throws Exception {
        ServerUser serverUser = new ServerUser();
        serverUser.service.addUserListener(deletions::incrementAndGet);

        // register takes only a callback, so its method reference fits await's Consumer.
        User user = await(serverUser.service::register).value;

        assertEquals(user.getId(), serverUser.cache.get().getId());
        // The cached email matches the one the backend stored, so registration sent the cached
        // credential.
        assertEquals(serverUser.cache.get().getEmail(), backend.server().getUsers().get(0).get("email").asText());
        assertEquals(0, await(serverUser.service::unregister).code);
        // The backend deletes only for the user's own credentials.
        assertTrue(backend.server().getUsers().isEmpty());
        assertNull(serverUser.cache.get());
        assertEquals(1, deletions.get());
    }

    @Test
    public void unregisterCountsRefusedCredentialsAsDoneAndKeepsTheUserOnOtherErrors() throws Exception {
        ServerUser serverUser = new ServerUser();
        serverUser.service.addUserListener(deletions::incrementAndGet);
        // With no user yet, unregister is refused with NOT_REGISTERED_ERROR and the listener is
        // not called.
        assertEquals(ContextConnectorError.NOT_REGISTERED_ERROR.getErrorCode(), await(serverUser.service::unregister).code);

        await(serverUser.service::register);
        // With the password changed on the server, the backend refuses the cached credentials, yet
        // unregister reports 0 and clears the cache.
        backend.server().getUsers().get(0).put("password", "changed elsewhere");
        assertEquals(0, await(serverUser.service::unregister).code);
        assertNull(serverUser.cache.get());

        await(serverUser.service::register);
        // With the server unreachable, unregister fails with 10001 and keeps the user, so the
        // count stays at the one from the refused-credentials case.
        backend.server().stop();
        assertEquals(10001, await(serverUser.service::unregister).code);
        assertTrue(serverUser.service.isRegistered());
        assertEquals(1, deletions.get());
    }

    @Test
    public void clientUserIsRegisteredLocally() throws Exception {
        ServerUser serverUser = new ServerUser();
        LocalUserService local = new LocalUserService(new NoopListener(), serverUser.cache,
                new UserCredentialsImpl(serverUser.cache, "uuid", "test.example"));

        // The local service caches the user without any request, so the backend's user list stays
        // empty.
        assertEquals(await(local::register).value.getId(), serverUser.cache.get().getId());
        assertTrue(local.isRegistered());
        assertTrue(backend.server().getUsers().isEmpty());
        // The local unregister reports a failure code.
        assertNotEquals(0, await(local::unregister).code);
    }

    @Test
    public void timeZoneBroadcastSendsTheZoneAtMostThreeTimesInSixHours() throws Exception {
        // The first instance registers and caches the user and is then dropped.
        await(new ServerUser().service::register);
        // After a restart the credentials come from the cached user.
        ServerUser serverUser = new ServerUser();
        serverUser.context.registerReceiver(new TimeZoneChangeBroadcastReceiver(serverUser.service),
                new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        // Waits until the starting zone is stored before any change is sent.
        waitForStoredZone(serverUser, zone.getID());

        // Four changes in a row: Tokyo, Paris and Lima are stored and sent, and Cairo, the fourth,
        // is not.
        for (String id : new String[] {"Asia/Tokyo", "Europe/Paris", "America/Lima", "Africa/Cairo"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            serverUser.context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            // Runs the queued broadcast on the main looper, so the receiver is called now.
            shadowOf(Looper.getMainLooper()).idle();
            // For Cairo the wait uses up its full 20 × 50 ms, one second, without finding the
            // zone, and the test goes on.
            waitForStoredZone(serverUser, id);
        }

        // The fourth change is refused.
        assertEquals("America/Lima", serverUser.prefs.getUserTimeZone());
        assertEquals("America/Lima", backend.server().getUsers().get(0).get("timeZone").asText());
    }

    /**
     * Polls up to 20 times at 50 ms intervals and returns either way; the caller asserts
     * afterwards.
     */
    private static void waitForStoredZone(ServerUser serverUser, String id) throws InterruptedException {
        for (int i = 0; i < 20 && !id.equals(serverUser.prefs.getUserTimeZone()); i++) {
            Thread.sleep(50);
        }
    }
}
