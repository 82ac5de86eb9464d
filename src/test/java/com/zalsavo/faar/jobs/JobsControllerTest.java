package com.zalsavo.faar.jobs;

import static com.zalsavo.faar.jobs.JobRulesTest.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import backend.BackendRule;

import com.qlabs.beacon.BeaconProcessor;
import com.zalsavo.faar.jobs.impl.BatteryStatusReceiver;
import com.zalsavo.faar.jobs.impl.JobExecutionReceiver;
import com.zalsavo.faar.jobs.impl.JobsController;
import com.zalsavo.faar.jobs.retry.RetryCache;
import com.zalsavo.faar.jobs.retry.RetryEntry;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.service.ServiceComponent;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStoreImpl;
import com.zalsavo.faar.service.content.ServerHarness;
import com.zalsavo.faar.service.content.TimeTriggerCache;
import com.zalsavo.faar.service.content.TimeTriggerFetcher;
import com.zalsavo.faar.service.content.TimeTriggerScheduler;
import com.zalsavo.faar.service.content.TimeTriggerScheduler2;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.place.GeofenceProcessorImpl;
import com.zalsavo.faar.service.place.GeofenceStore;
import com.zalsavo.faar.service.place.PlaceEventsPublisher;
import com.zalsavo.faar.service.placesync.PlaceEventStore;
import com.zalsavo.faar.service.placesync.PlaceStore;
import com.zalsavo.faar.service.placesync.PlaceWorker;
import com.zalsavo.faar.service.poi.PoiStore;
import com.zalsavo.faar.service.poi.PoiSyncManager;
import com.zalsavo.faar.service.profile.ProfileMapper;
import com.zalsavo.faar.service.profile.RemoteProfileManager;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.rules.RulesDownloader;
import com.zalsavo.faar.service.rules.RulesUpdater;
import com.zalsavo.faar.service.util.Placeholder;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.zalsavo.faar.service.util.privateapi.ObjectMapperFactory;
import com.zalsavo.gojira.profile.ProfileFixture;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeNotifierImpl;
import com.dorrizo.usercontext.protocol.ApplicationCredentials;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs as UserContextService.start() wires them in server mode, run by their alarms. */
@RunWith(RobolectricTestRunner.class)
public class JobsControllerTest {
    static final String[] USER_JOBS = {"UploadClientLogsJob", "UserDataSyncJob", "ContentTimeTriggersJob",
            "UpdateOrganizationsAndPlacesJob", "GetUserApplicationsJob", "UploadPPOIJob", "PlaceStateJob"};

    @Rule
    public final BackendRule backend = new BackendRule();
    private ServerHarness h;
    private Context context;
    private KeyValueStore store;
    private final Map<String, Object> parts = new HashMap<String, Object>();
    private int placeEventFailures;
    private final List<String> sent = new CopyOnWriteArrayList<String>();
    private JobsController jobs;

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer);
    }

    @Before
    public void setUp() throws Exception {
        h = new ServerHarness(backend.server());
        context = h.context;
        store = new KeyValueStoreImpl(context);
        RestCall rest = new RestCall() { // records the URLs; the first placeEventFailures place event posts fail
            @Override public <T> T exchange(String url, org.springframework.http.HttpMethod method,
                    org.springframework.http.HttpHeaders headers, Object body, Class<T> type) {
                sent.add(url);
                if (url.endsWith("placeevents") && placeEventFailures-- > 0) {
                    throw new IllegalStateException("unreachable");
                }
                return h.restCall.exchange(url, method, headers, body, type);
            }
        };
        TimeTriggerCache triggers = new TimeTriggerCache();
        GeofenceProcessorImpl geofences = new GeofenceProcessorImpl(new GeofenceStore(context), h.eventLog(), null, null);
        PlaceEventsPublisher publisher = new PlaceEventsPublisher(h.urlBuilder, h.account, new UserContextProperties(context), rest);
        geofences.addListener(publisher);
        parts.put("getKeyValueStore", store);
        parts.put("getUserProcessor", h.userService);
        parts.put("getUserCache", h.account);
        parts.put("getEventLogProcessor", h.eventLog());
        parts.put("getContentStore", new TimeTriggerFetcher(h.account, proxy(InterestsProcessor.class, false), h.urlBuilder,
                rest, new Placeholder(), triggers, new TimeTriggerScheduler(new TimeTriggerScheduler2(context,
                ObjectMapperFactory.createWrapper()), triggers, new Placeholder())));
        parts.put("getLocationProcessor", new PlaceWorker(h.urlBuilder, new PlaceEventStore(context), new PlaceStore(context),
                new FixScheduleConfig(), new RestGetWorker(rest), store, new Placeholder()));
        parts.put("getGeofenceProcessor", proxy(GeofenceProcessor.class, true)); // location permitted, runnable
        parts.put("getSensorProcessor", geofences);
        parts.put("getBatchProcessor", publisher);
        ServiceComponent services = (ServiceComponent) Proxy.newProxyInstance(ServiceComponent.class.getClassLoader(),
                new Class<?>[] {ServiceComponent.class}, (p, m, a) -> parts.get(m.getName()));
        jobs = new JobsController(context, services);
        h.account.addListener(jobs);
        h.userService.addUserListener(jobs);
    }

    private void fire(String job) {
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarm(context, job));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, done.call());
    }

    private long receivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver
                instanceof JobExecutionReceiver || r.broadcastReceiver instanceof BatteryStatusReceiver).count();
    }

    @Test
    public void startSchedulesTheJobsUntilTheUserIsDeletedAndANewApplicationBringsThemBack() throws Exception {
        RetryEntry pending = new RetryEntry();
        pending.setJobName("PlaceStateJob");
        new RetryCache(context).putEntry(pending);
        jobs.start();
        assertEquals(2, receivers());
        assertNotNull(alarm(context, "ProfileGenerationJob"));
        for (String job : USER_JOBS) {
            assertNotNull(job, alarm(context, job));
        }
        assertTrue("pending retry runs now", alarm(context, "PlaceStateJob").triggerAtTime <= System.currentTimeMillis());

        ServerHarness.await(h.userService::unregister);
        assertNull(alarm(context, "ProfileGenerationJob"));
        assertNull(alarm(context, "UserDataSyncJob"));

        ServerHarness.await(h.userService::register);
        ApplicationCredentials application = new ApplicationCredentials();
        application.setApiKey("key");
        application.setPackageName(context.getPackageName());
        ServerHarness.<ApplicationCredentials>await(cb -> h.account.register(application, cb));
        waitFor("jobs back", () -> alarm(context, "PlaceStateJob") != null);
        for (String job : USER_JOBS) {
            assertNotNull(job, alarm(context, job));
        }
        jobs.stop();
        assertEquals(0, receivers());
    }

    @Test
    public void userJobsUploadTheLogSyncTheUserAndDropAnInvalidApplication() throws Exception {
        ClientEvent event = new ClientEvent();
        event.setType("JOB");
        h.eventLog().logClientEvent(event);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            jobs.start();
            fire("UploadClientLogsJob");
            fire("UserDataSyncJob");
            waitFor("log uploaded", () -> backend.server().getEvents().size() == 1);
            waitFor("time zone sent", () -> "Asia/Tokyo".equals(backend.server().getUsers().get(0).path("timeZone").asText()));
        } finally {
            TimeZone.setDefault(zone);
        }
        Long ran = store.get("UserDataSyncJob_LAST_RUN");
        assertTrue(ran >= System.currentTimeMillis() - 60000);
        fire("UserDataSyncJob");
        Thread.sleep(300);
        assertEquals("not due again yet", ran, store.get("UserDataSyncJob_LAST_RUN"));

        long userId = h.userService.getUser().getId();
        backend.server().getApplications(userId).get(0).put("valid", false);
        fire("GetUserApplicationsJob");
        waitFor("user unregistered", () -> backend.server().getUsers().isEmpty());
        waitFor("its jobs removed", () -> alarm(context, "UserDataSyncJob") == null);
    }

    @Test
    public void placeJobsFetchTriggersAndPlacesAndPublishPlaceEventsRetryingAFailure() throws Exception {
        OrganizationPlace place = new OrganizationPlace();
        place.setId(5L);
        backend.server().addOrganizationPlace(ServerHarness.ORG, place);
        GeofenceStore events = new GeofenceStore(context);
        events.putEvent(placeEvent(5L, "AT"));
        events.putEvent(placeEvent(6L, "LEFT"));
        placeEventFailures = 1;
        jobs.start();
        fire("ContentTimeTriggersJob");
        fire("UpdateOrganizationsAndPlacesJob");
        fire("PlaceStateJob");
        PlaceWorker places = (PlaceWorker) parts.get("getLocationProcessor");
        waitFor("organization places fetched", () -> places.getOrganizationPlaces().size() == 1);
        waitFor("failure retried", () -> new RetryCache(context).getEntry("PlaceStateJob") != null);
        long retryAt = alarm(context, "PlaceStateJob").triggerAtTime;
        assertTrue(retryAt > System.currentTimeMillis() && retryAt <= System.currentTimeMillis() + 5000);

        fire("PlaceStateJob");
        long userId = h.userService.getUser().getId();
        waitFor("published", () -> backend.server().getReceived(userId, "placeevents").size() == 1);
        waitFor("retry dropped", () -> new RetryCache(context).getEntry("PlaceStateJob") == null);
        assertEquals(1, backend.server().getReceived(userId, "placeevents").get(0).get("organizationPlaceEvents").size());
        assertNotNull(store.get("PlaceStateJob.prevJobExecutionTime"));
        waitFor("time triggers fetched", () -> sent.stream().anyMatch(url -> url.contains("content/timetriggers")));
    }

    private static OrganizationPlaceEvent placeEvent(long placeId, String type) {
        OrganizationPlaceEvent event = new OrganizationPlaceEvent();
        event.setPlaceId(placeId);
        event.setType(type);
        return event;
    }

    @Test
    public void profileIsGeneratedOnlyOnPowerAndPointsOfInterestAreUploaded() throws Exception {
        ProfileFixture f = new ProfileFixture();
        try {
            backend.server().setRules(ProfileFixture.RULES, "v1");
            RemoteProfileManager profiles = new RemoteProfileManager(h.restCall, h.urlBuilder, new ProfileMapper(), f.manager,
                    new RulesUpdater(context, f.registry, new RulesDownloader(h.clientFactory.getHttpClient()), h.urlBuilder,
                    f.deviceInfo), f.denali, new UserContextInterestChangeNotifierImpl());
            f.manager.setListener(profiles);
            profiles.enable();
            parts.put("getProfileProcessor", profiles);
            parts.put("getDataProcessor", new PoiSyncManager(new BeaconProcessor(f.denali), new PoiStore(context), h.restCall,
                    h.urlBuilder, store, new Placeholder(), f.denali));
            jobs.start();
            fire("UploadPPOIJob");
            fire("ProfileGenerationJob");
            long userId = h.userService.getUser().getId();
            waitFor("points uploaded", () -> backend.server().getReceived(userId, "ppoi").size() == 1);
            assertEquals(2, backend.server().getReceived(userId, "ppoi").get(0).size());
            assertNull("waits for power", store.get("ProfileGenerationJob_LAST_RUN"));

            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("profile generated", () -> backend.server().getUsers().get(0).has("interests"));
        } finally {
            f.stop();
        }
    }
}
