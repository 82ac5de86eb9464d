/*
 * Runs the jobs end to end. JobsController gets its services through a dynamic ServiceComponent
 * proxy backed by the parts map, which mixes real workers talking to the test backend with proxies
 * giving fixed answers. Each test calls start(), then fires a job's Robolectric alarm and drains
 * the main looper so the receiver runs the job. The job's work continues on other threads, so
 * waitFor polls the backend, the alarms, the retry cache and the key-value store for results. A
 * wrapping RestCall records every URL and can make place event posts fail.
 */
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
import backend.BackendServer;

import com.qlabs.beacon.BeaconProcessor;
import com.zalsavo.faar.jobs.impl.BatteryStatusReceiver;
import com.zalsavo.faar.jobs.impl.JobExecutionReceiver;
import com.zalsavo.faar.jobs.impl.JobsController;
import com.zalsavo.faar.jobs.retry.RetryCache;
import com.zalsavo.faar.jobs.retry.RetryEntry;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.analytics.ClientEvent;
import com.zalsavo.faar.service.ServiceComponent;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStoreImpl;
import com.zalsavo.faar.service.content.ServerHarness;
import com.zalsavo.faar.service.content.TimeTriggerCache;
import com.zalsavo.faar.service.content.TimeTriggerFetcher;
import com.zalsavo.faar.service.content.TimeTriggerScheduler;
import com.zalsavo.faar.service.content.TimeTriggerAlarmScheduler;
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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** The jobs as UserContextService.start() wires them in server mode, run by their alarms. */
@RunWith(RobolectricTestRunner.class)
public class JobsControllerTest {
    /**
     * Lists the alarms start() is expected to set, one per job name; assertScheduled checks every
     * entry.
     */
    static final String[] JOBS = {"ProfileGenerationJob", "UploadClientLogsJob", "UserDataSyncJob", "ContentTimeTriggersJob",
            "UpdateOrganizationsAndPlacesJob", "GetUserApplicationsJob", "UploadPPOIJob", "PlaceStateJob"};

    @Rule
    public final BackendRule backend = new BackendRule();
    private BackendServer server;
    private ServerHarness services;
    private Context context;
    private KeyValueStore store;
    /**
     * Keyed by ServiceComponent getter name. The proxy built in setUp answers each getter with its
     * entry, or null when the name is missing.
     */
    private final Map<String, Object> parts = new HashMap<String, Object>();
    /**
     * Holds how many place event posts should still fail; each failing post takes one off.
     */
    private int placeEventFailures;
    /**
     * Copy-on-write because waitFor reads this list while the jobs' work may be appending to it.
     */
    private final List<String> sent = new CopyOnWriteArrayList<String>();
    private JobsController jobs;

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Before
    public void setUp() throws Exception {
        server = backend.server();
        services = new ServerHarness(server);
        context = services.context;
        store = new KeyValueStoreImpl(context);
        RestCall rest = new RestCall() { // records the URLs; the first placeEventFailures place event posts fail
            @Override public <T> T exchange(String url, HttpMethod method, HttpHeaders headers, Object body, Class<T> type) {
                sent.add(url);
                // Because of the short-circuit, the post-decrement only runs for place event URLs.
                // With 1, the first post sees 1 > 0 and fails, leaving 0; the next sees 0 and goes
                // through.
                if (url.endsWith("placeevents") && placeEventFailures-- > 0) {
                    throw new IllegalStateException("unreachable");
                }
                return services.restCall.exchange(url, method, headers, body, type);
            }
        };
        TimeTriggerCache triggers = new TimeTriggerCache();
        parts.put("getKeyValueStore", store);
        parts.put("getUserProcessor", services.userService);
        parts.put("getUserCache", services.account);
        parts.put("getEventLogProcessor", services.eventLog());
        // Every call to this InterestsProcessor proxy answers false.
        parts.put("getContentStore", new TimeTriggerFetcher(services.account, proxy(InterestsProcessor.class, (p, m, a) -> false),
                services.urlBuilder, rest, new Placeholder(), triggers, new TimeTriggerScheduler(new TimeTriggerAlarmScheduler(context,
                ObjectMapperFactory.createWrapper()), triggers, new Placeholder())));
        parts.put("getLocationProcessor", new PlaceWorker(services.urlBuilder, new PlaceEventStore(context), new PlaceStore(context),
                new FixScheduleConfig(), new RestGetWorker(rest), store, new Placeholder()));
        // Every GeofenceProcessor call answers true, which counts as location permitted and
        // runnable.
        parts.put("getGeofenceProcessor", proxy(GeofenceProcessor.class, (p, m, a) -> true)); // location permitted, runnable
        parts.put("getSensorProcessor", new GeofenceProcessorImpl(new GeofenceStore(context), services.eventLog(), null, null));
        parts.put("getBatchProcessor", new PlaceEventsPublisher(services.urlBuilder, services.account, new UserContextProperties(context),
                rest));
        // Getters are looked up by method name on each call. Parts added after setUp, as the
        // profile test does, therefore still reach the controller.
        jobs = new JobsController(context, proxy(ServiceComponent.class, (p, m, a) -> parts.get(m.getName())));
        // The controller listens to the application cache and the user service. This is how
        // unregistering removes the user jobs and registering again restores them.
        services.account.addListener(jobs);
        services.userService.addUserListener(jobs);
    }

    private void fire(String job) {
        // Fires the job's alarm, then drains the main looper so its receiver handles the broadcast
        // before the test goes on.
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarm(context, job));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 50 ms apart, which is about 10 s. The final call asserts on
        // whatever the last state is.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, done.call());
    }

    private List<JsonNode> received(String kind) {
        return server.getReceived(services.userService.getUser().getId(), kind);
    }

    private long receivers() {
        // Counts only the two receiver types the controller registers, ignoring any others on the
        // application.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver
                instanceof JobExecutionReceiver || r.broadcastReceiver instanceof BatteryStatusReceiver).count();
    }

    private void assertScheduled() throws Exception {
        // PlaceStateJob's alarm is awaited first, and then all eight are checked at once.
        waitFor("scheduled", () -> alarm(context, "PlaceStateJob") != null);
        for (String job : JOBS) {
            assertNotNull(job, alarm(context, job));
        }
    }

    @Test
    public void startSchedulesTheJobsRestoringAPendingRetryAndStopUnregisters() throws Exception {
        // A retry entry carrying only a job name is stored before start, as a failed run left
        // pending.
        RetryEntry pending = new RetryEntry();
        pending.setJobName("PlaceStateJob");
        new RetryCache(context).putEntry(pending);
        jobs.start();
        // One JobExecutionReceiver and one BatteryStatusReceiver are registered, and stop() must
        // remove both.
        assertEquals(2, receivers());
        assertScheduled();
        // Restored from the cache, the retry runs now instead of at the job's usual time.
        assertTrue("pending retry runs now", alarm(context, "PlaceStateJob").triggerAtTime <= System.currentTimeMillis());
        jobs.stop();
        assertEquals(0, receivers());
    }

    @Test
    public void userJobsUploadTheLogSyncTheUserAndDropAnInvalidApplication() throws Exception {
        ClientEvent event = new ClientEvent();
        event.setType("JOB");
        // One client event is in the log, so the upload leaves exactly one on the backend.
        services.eventLog().logClientEvent(event);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed so the synced user carries it; the finally block restores it
        // so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            jobs.start();
            fire("UploadClientLogsJob");
            fire("UserDataSyncJob");
            waitFor("log uploaded", () -> server.getEvents().size() == 1);
            waitFor("time zone sent", () -> "Asia/Tokyo".equals(server.getUsers().get(0).path("timeZone").asText()));
        } finally {
            TimeZone.setDefault(zone);
        }
        // LAST_RUN is written when the job runs, so firing again within its gap must leave it
        // unchanged. The sleep gives a run that should not happen time to write, since an absence
        // cannot be polled for.
        Long ran = store.get("UserDataSyncJob_LAST_RUN");
        fire("UserDataSyncJob");
        Thread.sleep(300);
        assertEquals("not due again yet", ran, store.get("UserDataSyncJob_LAST_RUN"));

        // Marks the application invalid on the backend. The applications job then unregisters the
        // user, and through the listeners that cancels the user's jobs.
        server.getApplications(services.userService.getUser().getId()).get(0).put("valid", false);
        fire("GetUserApplicationsJob");
        waitFor("user unregistered", () -> server.getUsers().isEmpty());
        waitFor("its jobs removed", () -> alarm(context, "UserDataSyncJob") == null);

        // Registering a user and an application again reschedules every job through the same
        // listeners.
        ServerHarness.await(services.userService::register);
        ApplicationCredentials application = new ApplicationCredentials();
        application.setApiKey("key");
        application.setPackageName(context.getPackageName());
        ServerHarness.<ApplicationCredentials>await(cb -> services.account.register(application, cb));
        assertScheduled();
    }

    @Test
    public void placeJobsFetchTriggersAndPlacesAndPublishPlaceEventsRetryingAFailure() throws Exception {
        OrganizationPlace place = new OrganizationPlace();
        place.setId(5L);
        server.addOrganizationPlace(ServerHarness.ORG, place);
        GeofenceStore events = new GeofenceStore(context);
        // Two place events are stored: one for place 5, which exists on the backend, and one for
        // place 6, which does not. Only one of them ends up in the published batch.
        events.putEvent(placeEvent(5L, "AT"));
        events.putEvent(placeEvent(6L, "LEFT"));
        // The first place events post fails, so PlaceStateJob records a retry entry and schedules
        // its alarm within 5 s.
        placeEventFailures = 1;
        jobs.start();
        fire("ContentTimeTriggersJob");
        fire("UpdateOrganizationsAndPlacesJob");
        fire("PlaceStateJob");
        waitFor("time triggers fetched", () -> sent.stream().anyMatch(url -> url.contains("content/timetriggers")));
        PlaceWorker places = (PlaceWorker) parts.get("getLocationProcessor");
        waitFor("organization places fetched", () -> places.getOrganizationPlaces().size() == 1);
        waitFor("failure retried", () -> new RetryCache(context).getEntry("PlaceStateJob") != null);
        long retryIn = alarm(context, "PlaceStateJob").triggerAtTime - System.currentTimeMillis();
        assertTrue(retryIn > 0 && retryIn <= 5000);

        // Firing the retry alarm succeeds because the failure count is spent. The retry entry is
        // then removed and the job's execution time is written.
        fire("PlaceStateJob");
        waitFor("published", () -> received("placeevents").size() == 1);
        assertEquals(1, received("placeevents").get(0).get("organizationPlaceEvents").size());
        waitFor("retry dropped", () -> new RetryCache(context).getEntry("PlaceStateJob") == null);
        assertNotNull(store.get("PlaceStateJob.prevJobExecutionTime"));
    }

    private static OrganizationPlaceEvent placeEvent(long placeId, String type) {
        OrganizationPlaceEvent event = new OrganizationPlaceEvent();
        event.setPlaceId(placeId);
        event.setType(type);
        return event;
    }

    @Test
    public void profileIsGeneratedOnlyOnPowerAndPointsOfInterestAreUploaded() throws Exception {
        ProfileFixture fixture = new ProfileFixture();
        try {
            server.setRules(ProfileFixture.RULES, "v1");
            RemoteProfileManager profiles = new RemoteProfileManager(services.restCall, services.urlBuilder, new ProfileMapper(),
                    fixture.manager, new RulesUpdater(context, fixture.registry, new RulesDownloader(services.clientFactory.getHttpClient()),
                    services.urlBuilder, fixture.deviceInfo), fixture.denali, new UserContextInterestChangeNotifierImpl());
            fixture.manager.setListener(profiles);
            profiles.enable();
            // Added after setUp; the ServiceComponent proxy looks these up when called, so the
            // controller sees them.
            parts.put("getProfileProcessor", profiles);
            parts.put("getDataProcessor", new PoiSyncManager(new BeaconProcessor(fixture.denali), new PoiStore(context), services.restCall,
                    services.urlBuilder, store, new Placeholder(), fixture.denali));
            jobs.start();
            fire("UploadPPOIJob");
            fire("ProfileGenerationJob");
            waitFor("points uploaded", () -> received("ppoi").size() == 1);
            assertEquals(2, received("ppoi").get(0).size());
            // ProfileGenerationJob was fired but recorded no run, because it waits for power.
            assertNull("waits for power", store.get("ProfileGenerationJob_LAST_RUN"));

            // Only the plugged extra is sent. USB is enough for the profile job to run, which puts
            // interests on the user.
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("profile generated", () -> server.getUsers().get(0).has("interests"));
        } finally {
            // Stops the fixture even when an assertion fails.
            fixture.stop();
        }
    }
}
