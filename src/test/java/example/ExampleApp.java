/*
 * Walks one app through the SDK end to end: it registers a user and the app, grants location and
 * binds the SDK's Android service. It then creates a private place, starts monitoring, feeds a GPS
 * fix at that place and fires the location alarm until a place event comes back. Every SDK and
 * connector callback lands in one queue, and next() takes answers in the order the calls were
 * made, so each step waits for the one before it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import backend.BackendRule;
import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UserContextService;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.internal.place.PlaceConnectorImpl;
import com.dorrizo.usercontext.internal.place.privateapi.*;
import com.dorrizo.usercontext.privateapi.*;
import com.dorrizo.usercontext.protocol.*;
import com.dorrizo.usercontext.service.UserContextAndroidService;
import com.dorrizo.usercontext.service.privateapi.*;

import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * An app's part, with Robolectric as the device and the backend stand-in on localhost. Run:
 * mvn -q -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Rule public BackendRule backend = new BackendRule();
    /**
     * Shared by every callback: results go in as they are, and failures go in as exceptions that
     * next() rethrows on the test thread.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
    private final UserContextPlaceEventListener placeEvents = answers::add;
    private final UserContextPlaceListener places = new UserContextPlaceListener() {
        @Override public void notifyPlaceChanged(PrivatePlace place) { System.out.println("place changed: " + place.getName()); }
        @Override public void notifyPlaceDeleted(Long id) { }
    };
    private PlaceConnectorImpl connector;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same API key goes into the credentials below, so application registration resolves
        // to organization 7.
        backend.server().addOrganization(7, "my-api-key");

        // Start the SDK, register the user and this app, allow location.
        UserContextService sdk = UserContextService.getInstance(app);
        sdk.getUserProcessor().register(answer());
        System.out.println("user registered: id " + ((User) next()).getId());
        ApplicationCredentials credentials = new ApplicationCredentials();
        credentials.setApiKey("my-api-key");
        credentials.setPackageName(app.getPackageName());
        sdk.getUserCache().register(credentials, answer());
        // The app registration's answer is only awaited here; its value is not used.
        next();
        System.out.println("app registered: account " + sdk.getUserCache().getStatus());
        // Sets both permission flags to true before any place monitoring starts.
        new PrivateCoreConnector(app).getGeofenceProcessor().setPermissionState(true, true);

        // Bind the SDK's Service (Robolectric plays the platform's part) and create the place connector.
        Intent intent = new Intent(sdk.getUserContextProperties().getContextServiceAction()).setPackage(app.getPackageName());
        // Robolectric resolves a bind to this intent to the service's own binder, so the helper's
        // bind reaches UserContextAndroidService in process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, UserContextAndroidService.class),
                Robolectric.setupService(UserContextAndroidService.class).onBind(intent));
        EachRequestBindingUserContextServiceHelper helper = new EachRequestBindingUserContextServiceHelper(app);
        helper.bindToService(new UnbindingServiceConnectionCallback(helper) {
            @Override public void serviceConnected(UserContextService service) {
                connector = new PlaceConnectorImpl(service, new RequestFactory(null), places, placeEvents);
            }
        });
        // Robolectric delivers the service connection on the main looper; without this idle,
        // connector would still be null at createPlace.
        shadowOf(Looper.getMainLooper()).idle();

        // Create a private place and monitor places.
        Place home = new Place();
        home.setName("home");
        home.setLatitude(52.0);
        home.setLongitude(5.0);
        home.setRadius(100);
        connector.createPlace(home, answer());
        System.out.println("place created: id " + ((Place) next()).getId());
        connector.startMonitoringPlaces();
        connector.monitorPlacesInBackground();

        // The device has a fix at home at its next location wake-up.
        Location fix = new Location("gps");
        fix.setLatitude(52.0);
        fix.setLongitude(5.0);
        fix.setTime(System.currentTimeMillis());
        // The fix has the same coordinates as home, inside its 100 m radius.
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Fires only alarms whose PendingIntent action ends in ".LOCATION", so other scheduled SDK
        // work does not run here.
        shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getSavedIntent()
                .getAction().endsWith(".LOCATION")).forEach(shadowOf(alarms)::fireAlarm);
        // Runs what the fired alarms posted to the main looper; the place event then reaches the
        // queue through placeEvents.
        shadowOf(Looper.getMainLooper()).idle();
        PlaceEvent event = (PlaceEvent) next();
        System.out.println("place event: " + event.getType() + " " + event.getPlace().getName());
        sdk.stop();
    }

    /**
     * One object serves both callback interfaces, since the SDK's processors and the place
     * connector take different callback types.
     */
    private <T> Answer<T> answer() {
        return new Answer<T>() {
            @Override public void success(T result) { answers.add(result); }
            @Override public void failure(int code, String message) { answers.add(new IllegalStateException(code + " " + message)); }
        };
    }

    /** The next answer, within 20 s: the SDK answers on its own threads. */
    private Object next() throws Exception {
        // After 20 s without an answer, poll gives null, which is returned as it is.
        Object answer = answers.poll(20, TimeUnit.SECONDS);
        if (answer instanceof Exception) {
            throw (Exception) answer;
        }
        return answer;
    }

    /** The SDK's and the connectors' callbacks in one. */
    interface Answer<T> extends ServiceCallback<T>, Callback<T> {
    }
}
