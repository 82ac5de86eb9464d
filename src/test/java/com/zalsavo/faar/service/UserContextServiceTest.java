/*
 * Drives the whole SDK as created by UserContextService.getInstance in a Robolectric application,
 * against the test backend. start() registers a user and an application and grants permissions,
 * and bind() reaches the singleton through its bound Android Service. The place and interests
 * connectors then issue requests, and await turns their callbacks into return values. Everything
 * the listeners hear goes into the told queue in order, which tests read with timed polls. Because
 * getInstance keeps a static instance, tearDown stops it and clears the field so each test builds
 * a fresh one.
 */
package com.zalsavo.faar.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal.ULTRA_LOW_BATTERY_CONSUMPTION;

import android.app.AlarmManager;
import android.app.Application;
import android.content.*;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import backend.BackendRule;
import com.qlabs.clientonly.enablers.ClientOnlyLocationEnabler;
import com.qualcomm.denali.contextEngineService.*;
import com.zalsavo.faar.protocol.*;
import com.zalsavo.faar.service.place.PlacesTest;
import com.zalsavo.faar.service.places.PlaceEventDispatcherClient;
import com.zalsavo.faar.service.user.LocalUserService;
import com.zalsavo.faar.service.user.a.*;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.zalsavo.gojira.profile.ProfileFixture;
import com.zalsavo.gojira.engine.source.denali.DenaliAdapter;
import com.dorrizo.usercontext.*;
import com.dorrizo.usercontext.connector.mapper.privateapi.RemoteProfileMapper;
import com.dorrizo.usercontext.internal.core.content.privateapi.InternalContentConnectorReceiver;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.internal.interests.InterestsConnectorImpl;
import com.dorrizo.usercontext.internal.place.PlaceConnectorImpl;
import com.dorrizo.usercontext.internal.place.privateapi.*;
import com.dorrizo.usercontext.privateapi.*;
import com.dorrizo.usercontext.protocol.*;
import com.dorrizo.usercontext.protocol.Place;
import com.dorrizo.usercontext.protocol.PlaceEvent;
import com.dorrizo.usercontext.protocol.profile.*;
import com.dorrizo.usercontext.service.UserContextAndroidService;
import com.dorrizo.usercontext.service.privateapi.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The SDK started as an app starts it (UserContextService.getInstance), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserContextServiceTest {
    @Rule public BackendRule backend = new BackendRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects place events, interest changes, place names, deleted ids, content events and
     * "permission" notices in arrival order. Being a blocking queue, it lets tests wait with a
     * timeout for notices that arrive asynchronously.
     */
    private final BlockingQueue<Object> told = new LinkedBlockingQueue<Object>();
    // Held here: the notifiers keep weak references.
    private final UserContextPlaceEventListener placeEvents = told::add;
    private final UserContextInterestChangeListener interests = told::add;
    /**
     * A changed place adds its name; a deleted one adds its id.
     */
    private final UserContextPlaceListener places = new UserContextPlaceListener() {
        @Override public void notifyPlaceChanged(PrivatePlace place) { told.add(place.getName()); }
        @Override public void notifyPlaceDeleted(Long id) { told.add(id); }
    };
    private final InternalContentConnectorReceiver content = new InternalContentConnectorReceiver() {
        @Override public void contentEvent(ContentEvent event) { told.add(event); }
        @Override public void permissionChanged() { told.add("permission"); }
    };
    private UserContextService ucs;

    @After
    public void tearDown() throws Exception {
        // The mode properties choose services inside getInstance, so clearing them keeps one
        // test's mode out of the next.
        System.clearProperty("usercontext.clientMode");
        System.clearProperty("usercontext.clientOnlyMode");
        reset();
    }

    private void reset() throws Exception {
        if (ucs != null) {
            ucs.stop();
        }
        // The singleton lives in a private static field. Clearing it by reflection makes the next
        // getInstance build everything anew.
        Field instance = UserContextService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The assignment sets ucs to null and also supplies the null target that a static field
        // needs.
        instance.set(ucs = null, null);
    }

    /** Starts the SDK, registers the user and an application of organization 7, grants location and profiling. */
    private PrivateCoreConnector start() throws Exception {
        ucs = UserContextService.getInstance(app);
        ucs.getBackwardCompatiblePermissionChangeNotifier().addListener(content);
        backend.server().addOrganization(7, "key");
        // Account status moves from no user, to a user without an application, to enabled.
        assertEquals(AccountStatus.USER_DOES_NOT_EXIST, status());
        await(ucs.getUserProcessor()::register);
        assertEquals(AccountStatus.USER_NOT_REGISTERED, status());
        ApplicationCredentials application = new ApplicationCredentials();
        application.setApiKey("key");
        UserContextServiceTest.<ApplicationCredentials>await(cb -> ucs.getUserCache().register(application, cb));
        assertEquals(AccountStatus.ENABLED, status());
        // Enabling the account sends a permission change to the content receiver added above; up
        // to 10 s are allowed for it.
        assertEquals("permission", told.poll(10, TimeUnit.SECONDS)); // the content receivers are told
        // A separately built connector shares the service's processors, as the first test asserts,
        // so its grants apply to the running SDK.
        PrivateCoreConnector core = new PrivateCoreConnector(app);
        core.getGeofenceProcessor().setPermissionState(true, true);
        core.getInterestsProcessor().setPermissionState(true);
        core.getInterestsProcessor().setRunnable(true);
        return core;
    }

    /** The status query of the connectors. */
    private AccountStatus status() {
        AccountStatus[] status = new AccountStatus[1];
        // The one-element array captures the callback's value. The status is read right after
        // execute, so it is null unless the callback ran before execute returned.
        new RequestFactory(null).getGetStatusRequest(ucs.getPluginManager(), ucs.getUserCache()).execute(s -> status[0] = s);
        return status[0];
    }

    /** Binds the SDK's Service as the connectors do and returns what it hands over. */
    private UserContextService bind() {
        Intent intent = new Intent(ucs.getUserContextProperties().getContextServiceAction()).setPackage(app.getPackageName());
        // Robolectric binds only to services it has been told about. This maps the action intent
        // to UserContextAndroidService and to the binder its onBind returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app,
                UserContextAndroidService.class), Robolectric.setupService(UserContextAndroidService.class).onBind(intent));
        EachRequestBindingUserContextServiceHelper helper = new EachRequestBindingUserContextServiceHelper(app);
        UserContextService[] bound = new UserContextService[1];
        helper.bindToService(new UnbindingServiceConnectionCallback(helper) {
            @Override public void serviceConnected(UserContextService service) {
                bound[0] = service;
            }
        });
        // The connection callback runs on the main looper, so bound stays empty until the looper
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // The binder hands over the same singleton instance that getInstance returned.
        assertSame(ucs, bound[0]);
        return bound[0];
    }

    private PlaceConnectorImpl placeConnector() {
        return new PlaceConnectorImpl(bind(), new RequestFactory(null), places, placeEvents);
    }

    /** An organization place at 52,5 on the backend, the SDK started and monitoring places. */
    private PlaceConnectorImpl monitoring() throws Exception {
        // Sets up place 1 with radius 200 around 52,5; the fix test later reports a location
        // exactly at that point.
        backend.server().addOrganizationPlace(7, Map.of("id", 1, "name", "p1", "latitude", 52.0, "longitude", 5.0, "radius", 200));
        start();
        PlaceConnectorImpl connector = placeConnector();
        connector.startMonitoringPlaces();
        connector.monitorPlacesInBackground();
        // Enabling monitoring fetches organization places in the background. Waiting here means
        // callers find them already present.
        PlacesTest.waitFor(() -> !ucs.getLocationProcessor().getOrganizationPlaces().isEmpty()); // fetched on enabling
        return connector;
    }

    private List<ScheduledAlarm> locationAlarms() {
        // Location wake-ups are recognised by their action suffix. There is one while monitoring
        // and none after stopping.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(".LOCATION")).toList();
    }

    @Test
    public void getInstanceMigratesBuildsAndStartsEveryPartAndTheServiceAndTheAppRegisters() throws Exception {
        PrivateCoreConnector core = start();
        // getInstance leaves the migration version at 2 in the shared preferences.
        assertEquals(2, app.getSharedPreferences("FaarPrefs", 0).getInt("MIGRATION_VERSION", 0));
        // Every ServiceComponent getter, invoked reflectively on the instance, must return a built
        // part.
        for (Method getter : ServiceComponent.class.getMethods()) {
            assertNotNull(getter.getName(), getter.invoke(ucs));
        }
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)));
        assertEquals("com.zalsavo.faar.USER_CONTEXT_SERVICE", shadowOf(app).getNextStartedService().getAction());
        assertEquals(1, backend.server().getApplications(ucs.getUserProcessor().getUser().getId()).size());
        assertSame(ucs.getGeofenceProcessor(), core.getGeofenceProcessor());
        assertSame(ucs.getInterestsProcessor(), core.getInterestsProcessor());
        assertTrue(core.getCorePermissionProcessor().isEnabled());
    }

    @Test
    public void privatePlacesAndPointsOfInterestThroughTheBoundService() throws Exception {
        start();
        PlaceConnectorImpl connector = placeConnector();
        Place home = new Place();
        home.setName("home");
        // Each step goes through the bound service to the backend. The listener hears "home" on
        // creation, "house" on the update and the id on deletion, which is the order asserted
        // below.
        Place made = await(cb -> connector.createPlace(home, cb));
        made.setName("house");
        UserContextServiceTest.<Place>await(cb -> connector.updatePlace(made, cb));
        assertEquals("house", await(connector::allPlaces).get(0).getName());
        assertEquals("house", backend.server().getPrivatePlaces(ucs.getUserProcessor().getUser().getId()).get(0).path("name").asText());
        UserContextServiceTest.<Void>await(cb -> connector.deletePlace(made.getId(), cb));
        assertTrue(await(connector::allPlaces).isEmpty());
        // List.copyOf snapshots the queue without removing anything from it.
        assertEquals(List.of("home", "house", made.getId()), List.copyOf(told));
        assertTrue(await(connector::requestLatestPlaceEvents).isEmpty());

        DenaliContextEngineService engine = new DenaliConnection(app).getService();
        // The points of interest come from an engine plugin, which appears only once the engine
        // has started.
        PlacesTest.waitFor(() -> engine.getPlugin(DenaliAdapter.POINTS_OF_INTEREST) != null);
        // A cluster row is written straight into the engine's database, as a place the engine
        // learnt. Its fourth value, 12, comes back as the point's visit count.
        DenaliDBAdapter db = new DenaliDBAdapter(app, name -> { }).open(); // a place the engine learnt
        DBUtil.create(db._database, "VUInferenceEngineClusters", DenaliContextEngineConstants.VU_INFERENCE_ENGINE_CLUSTERS_TABLE_SCHEMA);
        db._database.execSQL("INSERT INTO VUInferenceEngineClusters VALUES (3, 52.0, 5.0, 12, 52.1, 4.9, 51.9, 5.1, 0)");
        assertEquals(12, await(connector::allPrivatePointsOfInterest).get(0).getVisits());
        db.close();
    }

    @Test
    public void monitoringSwitchesBatteryAndFiltersReachTheLocationEngine() throws Exception {
        PlaceConnectorImpl connector = monitoring();
        assertTrue(connector.isMonitoringPlaces() && connector.isMonitoringPlacesInBackground());
        assertEquals(1, locationAlarms().size());
        assertEquals(Long.valueOf(1), await(connector::allOrganizationPlaces).get(0).getId());
        // The connector's setting reaches the geofence store unchanged.
        connector.setAllowableBatteryConsumption(ULTRA_LOW_BATTERY_CONSUMPTION);
        assertEquals(ULTRA_LOW_BATTERY_CONSUMPTION, ucs.getGeofenceStore().getBatteryConsumption());

        OrganizationPlace one = ucs.getLocationProcessor().getOrganizationPlaces().get(0);
        // While this filter is added, the place processor refuses place 1; removing it admits the
        // place again.
        ContextPlaceMonitoringFilter notOne = place -> place.getId() != 1;
        connector.addPlaceMonitorFilter(notOne);
        assertFalse(ucs.getPlaceProcessor().allowsPlace(one));
        connector.removePlaceMonitorFilter(notOne);
        assertTrue(ucs.getPlaceProcessor().allowsPlace(one));

        // Both kinds of monitoring must be turned off before the location alarm goes away.
        connector.dontMonitorPlacesInBackground();
        connector.stopMonitoringPlaces();
        assertFalse(connector.isMonitoringPlaces() || connector.isMonitoringPlacesInBackground());
        assertTrue(locationAlarms().isEmpty());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void requestsFailAsNotEnabledUntilTheAppIsRegistered() throws Exception {
        ucs = UserContextService.getInstance(app);
        // A user exists but no application is registered, so the account is not enabled.
        await(ucs.getUserProcessor()::register); // a user, but no application yet
        ucs.getGeofenceProcessor().setPermissionState(true, true);
        ucs.getInterestsProcessor().setPermissionState(true);
        PlaceConnectorImpl places = placeConnector();
        List<Integer> codes = new ArrayList<Integer>();
        Callback callback = new Callback() {
            @Override public void success(Object result) { codes.add(0); }
            @Override public void failure(int code, String message) { codes.add(code); }
        };
        // codes is checked right after these calls. So each of the eight requests, seven on places
        // and one for the profile, fails with the same not-enabled code before its call returns.
        places.requestLatestPlaceEvents(callback);
        places.createPlace(new Place(), callback);
        places.updatePlace(new Place(), callback);
        places.deletePlace(1L, callback);
        places.allPlaces(callback);
        places.allOrganizationPlaces(callback);
        places.allPrivatePointsOfInterest(callback);
        new InterestsConnectorImpl(ucs, new RequestFactory(null), new RemoteProfileMapper(), interests).requestProfile(callback);
        assertEquals(Collections.nCopies(8, ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorCode()), codes);
        // The failed create never reached the backend.
        assertTrue(backend.server().getPrivatePlaces(ucs.getUserProcessor().getUser().getId()).isEmpty());
    }

    @Test
    public void interestsConnectorGivesTheProfileKeepsCustomAttributesAndTellsOfNewInterests() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        backend.server().setRules(ProfileFixture.RULES, "r1");
        start();
        InterestsConnectorImpl connector = new InterestsConnectorImpl(bind(), new RequestFactory(null),
                new RemoteProfileMapper(), interests);
        CustomAttributes attributes = new CustomAttributes();
        attributes.getAttributes().put("tier", "gold");
        connector.setCustomAttributes(attributes);
        assertEquals("gold", connector.getCustomAttributes().getAttributes().get("tier"));

        // The interest listener is told before generateProfile returns, which is why poll without
        // a timeout finds the profile.
        ucs.getProfileProcessor().generateProfile(); // what the daily ProfileGenerationJob runs
        com.qlabs.profile.Profile heard = (com.qlabs.profile.Profile) told.poll();
        Profile profile = await(connector::requestProfile);
        // The connector returns the interests the listener heard, together with the custom
        // attribute set earlier. The backend user holds the same number of interests.
        assertEquals(heard.getInterests(), profile.getInterests());
        assertEquals("gold", profile.getCustomAttributes().getAttributes().get("tier"));
        assertEquals(heard.getInterests().size(), backend.server().getUsers().get(0).get("interests").size());
    }

    @Test
    public void aFixInsideAnOrganizationPlaceReachesTheAppTheBackendAndTheContentReceiver() throws Exception {
        // Content attached to place 1, which the content receiver should get once the user is at
        // the place.
        backend.server().addPlaceContent(1, Map.of("title", "Coffee", "expires", 60000));
        PlaceConnectorImpl connector = monitoring();

        Location location = new Location("gps");
        location.setLatitude(52.0);
        location.setLongitude(5.0);
        location.setTime(System.currentTimeMillis());
        // The fix lands exactly on the place centre and is taken up when the location alarm fires.
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(location);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(locationAlarms().get(0)); // the next wake-up
        shadowOf(Looper.getMainLooper()).idle();

        // The place event and the content event arrive in no fixed order, so each is picked out by
        // type. Each poll waits up to 20 s.
        Object first = told.poll(20, TimeUnit.SECONDS), second = told.poll(20, TimeUnit.SECONDS);
        PlaceEvent event = (PlaceEvent) (first instanceof PlaceEvent ? first : second);
        assertEquals("AT", event.getType());
        assertEquals("p1", event.getPlace().getName());
        assertEquals("Coffee", ((ContentEvent) (first == event ? second : first)).getContent().get(0).getTitle());
        // The event log file holds one JSON line per event, and the PLACE_AT line must carry the
        // fix coordinates as strings.
        String placeAt = java.nio.file.Files.readAllLines(app.getFileStreamPath("eventlog.log").toPath()).stream()
                .filter(line -> line.contains("\"PLACE_AT\"")).findFirst().get();
        assertTrue(placeAt, placeAt.contains("\"latitude\":\"52.0\"") && placeAt.contains("\"longitude\":\"5.0\""));
        long user = ucs.getUserProcessor().getUser().getId();
        // The place event is also posted to the backend, and requestLatestPlaceEvents then returns
        // it.
        PlacesTest.waitFor(() -> backend.server().getReceived(user, "placeevents").size() == 1);
        assertEquals(1, await(connector::requestLatestPlaceEvents).size());
    }

    @Test
    public void stopEndsTheEngineTheLocationServiceAndTheJobs() throws Exception {
        monitoring();
        // The job broadcast action is prefixed with the package name. Its receiver is registered
        // only while the jobs run.
        Intent job = new Intent(app.getPackageName() + ".com.dorrizo.usercontext.EXECUTE_JOB");
        assertTrue(shadowOf(app).hasReceiverForIntent(job));
        new DenaliConnection(app).getService(); // running
        // The engine thread count is compared with this count rather than with zero, and stop must
        // end exactly one thread.
        long engines = denaliThreads();
        ucs.stop();
        // Cleared so that tearDown does not stop the instance a second time.
        ucs = null;
        assertTrue(locationAlarms().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(job));
        PlacesTest.waitFor(() -> denaliThreads() == engines - 1);
    }

    private static long denaliThreads() {
        // Counts live threads carrying the engine's exact thread name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Denali") && t.isAlive()).count();
    }

    @Test
    public void modeStringsChooseTheServicesAndAnUnknownModeIsRefused() throws Exception {
        // "client" selects the local user service and the client place event dispatcher.
        System.setProperty("usercontext.clientMode", "client");
        ucs = UserContextService.getInstance(app);
        assertTrue(ucs.getUserProcessor() instanceof LocalUserService);
        assertTrue(ucs.getContextProcessor() instanceof PlaceEventDispatcherClient);
        // getInstance returns the kept instance, so it is reset before each new mode.
        reset();
        // With clientMode still "client", client-only mode also swaps in the client-only location
        // enabler and the disabled application service, and builds no plugin manager.
        System.setProperty("usercontext.clientOnlyMode", "true");
        ucs = UserContextService.getInstance(app);
        assertTrue(ucs.getGeofenceProcessor() instanceof ClientOnlyLocationEnabler);
        assertTrue(ucs.getUserCache() instanceof DisabledApplicationService);
        assertNull(ucs.getPluginManager());
        reset();
        // Any other clientMode value makes getInstance throw IllegalArgumentException.
        System.setProperty("usercontext.clientMode", "other");
        try {
            UserContextService.getInstance(app);
            fail("unknown client mode");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Runs a call and returns what it gave its callback; a failure fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T await(Consumer<Both<T>> call) throws InterruptedException {
        // Waits up to 10 s for either callback. A failure is kept as "code message", so assertNull
        // shows it in the error.
        CountDownLatch done = new CountDownLatch(1);
        Object[] outcome = new Object[2];
        call.accept(new Both<T>() {
            @Override public void success(T result) { outcome[0] = result; done.countDown(); }
            @Override public void failure(int code, String message) { outcome[1] = code + " " + message; done.countDown(); }
        });
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        assertNull(outcome[1]);
        return (T) outcome[0];
    }

    /** The SDK's and the connector API's callbacks in one. */
    interface Both<T> extends ServiceCallback<T>, Callback<T> {
    }
}
