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
    private final AtomicInteger deletions = new AtomicInteger();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void serverUserIsRegisteredCachedAuthenticatedAndDeleted() throws Exception {
        ServerUser s = new ServerUser();
        s.service.addUserListener(deletions::incrementAndGet);

        User user = await(s.service::register).value;

        assertEquals(user.getId(), s.cache.get().getId());
        assertEquals(s.cache.get().getEmail(), backend.server().getUsers().get(0).get("email").asText());
        assertEquals(0, await(s.service::unregister).code);
        // The backend deletes only for the user's own credentials.
        assertTrue(backend.server().getUsers().isEmpty());
        assertNull(s.cache.get());
        assertEquals(1, deletions.get());
    }

    @Test
    public void unregisterCountsRefusedCredentialsAsDoneAndKeepsTheUserOnOtherErrors() throws Exception {
        ServerUser s = new ServerUser();
        s.service.addUserListener(deletions::incrementAndGet);
        assertEquals(ContextConnectorError.NOT_REGISTERED_ERROR.getErrorCode(), await(s.service::unregister).code);

        await(s.service::register);
        backend.server().getUsers().get(0).put("password", "changed elsewhere");
        assertEquals(0, await(s.service::unregister).code);
        assertNull(s.cache.get());

        await(s.service::register);
        backend.server().stop();
        assertEquals(10001, await(s.service::unregister).code);
        assertTrue(s.service.isRegistered());
        assertEquals(1, deletions.get());
    }

    @Test
    public void clientUserIsRegisteredLocally() throws Exception {
        ServerUser s = new ServerUser();
        LocalUserService local = new LocalUserService(new NoopListener(), s.cache,
                new UserCredentialsImpl(s.cache, "uuid", "test.example"));

        assertEquals(await(local::register).value.getId(), s.cache.get().getId());
        assertTrue(local.isRegistered());
        assertTrue(backend.server().getUsers().isEmpty());
        assertNotEquals(0, await(local::unregister).code);
    }

    @Test
    public void timeZoneBroadcastSendsTheZoneAtMostThreeTimesInSixHours() throws Exception {
        await(new ServerUser().service::register);
        // After a restart the credentials come from the cached user.
        ServerUser s = new ServerUser();
        s.context.registerReceiver(new TimeZoneChangeBroadcastReceiver(s.service),
                new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        waitForStoredZone(s, zone.getID());

        for (String id : new String[] {"Asia/Tokyo", "Europe/Paris", "America/Lima", "Africa/Cairo"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            s.context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            waitForStoredZone(s, id);
        }

        // The fourth change is refused.
        assertEquals("America/Lima", s.prefs.getUserTimeZone());
        assertEquals("America/Lima", backend.server().getUsers().get(0).get("timeZone").asText());
    }

    private static void waitForStoredZone(ServerUser s, String id) throws InterruptedException {
        for (int i = 0; i < 20 && !id.equals(s.prefs.getUserTimeZone()); i++) {
            Thread.sleep(50);
        }
    }
}
