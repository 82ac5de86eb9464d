/*
 * Drives place handling end to end against the fake server of BackendRule. PlaceWorker fetches and
 * stores organization places, PlaceEventDispatcher keeps private places on the server, and
 * PlaceEventMapper joins both for the geofence processor and the sinks. Fixes fed to
 * LocationManager become geofence crossings that reach runner listeners, the event notifier, the
 * sinks, the server and the event log. All notifications land in the one told list, so assertions
 * depend on its order. The permitted flag is what a proxy GeofenceProcessor answers, and it
 * decides what the notifier passes on.
 */
package com.zalsavo.faar.service.place;

import static org.junit.Assert.*;

import android.content.Context;

import backend.BackendRule;
import com.zalsavo.faar.jobs.Job;
import com.zalsavo.faar.protocol.*;
import com.zalsavo.faar.service.NoopListener;
import com.zalsavo.faar.service.RunnerListener;
import com.zalsavo.faar.service.content.ServerHarness;
import com.zalsavo.faar.service.enabler.EnablerHub;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationManager;
import com.zalsavo.faar.service.location.geofence.GeofenceRegistry;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.location.relay.GeofenceEventRelay;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.location.sensors.ScreenStateMonitor;
import com.zalsavo.faar.service.places.*;
import com.zalsavo.faar.service.places.sink.*;
import com.zalsavo.faar.service.placesync.*;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.user.ServerUser;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.Placeholder;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.dorrizo.usercontext.connector.mapper.PlaceMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.PlaceEventMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.PrivatePlaceMapper;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;
import com.dorrizo.usercontext.internal.place.privateapi.*;
import com.dorrizo.usercontext.privateapi.EventLogProcessorImpl;
import com.dorrizo.usercontext.protocol.PlaceEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Organization and private places in server mode, wired as UserContextService.start() does. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    @Rule public BackendRule backend = new BackendRule();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared log, in arrival order, of the place listener's names and deleted ids and of the
     * connector's place events.
     */
    private final List<Object> told = new ArrayList<Object>();
    private final UserContextPlaceEventListener connector = told::add; // held: the notifier keeps weak references
    private final UserContextPlaceListener placeListener = new UserContextPlaceListener() {
        @Override public void notifyPlaceChanged(PrivatePlace place) { told.add(place.getName()); }
        @Override public void notifyPlaceDeleted(Long id) { told.add(id); }
    };
    /**
     * Returned by the proxy GeofenceProcessor for every call; setting it to false stops events
     * reaching the connector.
     */
    private boolean permitted = true;
    private ServerHarness services;
    private EventLogProcessorImpl eventLog;
    private UserContextPlaceEventNotifierImpl notifier = new UserContextPlaceEventNotifierImpl();
    private PlaceWorker worker;
    private PlaceEventDispatcher privatePlaces;
    private PlaceEventMapper mapper;
    /**
     * Monitoring filters that tests add to; GeofenceRegistry and LocationManager receive this same
     * instance.
     */
    private PlaceMonitorFilters filters = new PlaceMonitorFilters(new PlaceMapper());

    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object answer, List<String> calls) {
        // Logs each call as its method name, followed by the first argument if there is one.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            calls.add(m.getName() + (args == null ? "" : " " + args[0]));
            // Answers with answer only for boolean or long return types and with null otherwise;
            // stub(UserAccount.class, 999L, calls) makes every long-returning method return 999.
            return m.getReturnType() == boolean.class || m.getReturnType() == long.class ? answer : null;
        });
    }

    /**
     * Fills in a place: the given id, name "p" + id, the given latitude, longitude 5.0 and radius
     * 200; place(p, 1, 52.0) gives "p1" at 52.0, 5.0.
     */
    static <P extends Place> P place(P place, long id, double lat) {
        place.setId(id);
        place.setName("p" + id);
        place.setLatitude(lat);
        place.setLongitude(5.0);
        place.setRadius(200);
        return place;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, at most 200 times (about ten seconds), and stops early once the
        // condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked again so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        services = new ServerHarness(backend.server());
        eventLog = services.eventLog();
        // Two organization places two degrees of latitude apart, so a fix near one is far from the
        // other.
        backend.server().addOrganizationPlace(ServerHarness.ORG, place(new OrganizationPlace(), 1, 52.0));
        backend.server().addOrganizationPlace(ServerHarness.ORG, place(new OrganizationPlace(), 2, 54.0));
        // Every GeofenceProcessor method returns the current value of permitted, read at call
        // time.
        notifier.setGeofenceProcessor((GeofenceProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GeofenceProcessor.class}, (p, m, args) -> permitted));
        notifier.addListener(connector);
        worker = new PlaceWorker(services.urlBuilder, new PlaceEventStore(app), new PlaceStore(app), new FixScheduleConfig(),
                new RestGetWorker(services.restCall), null, new Placeholder());
        UserContextPlaceNotifierImpl placeNotifier = new UserContextPlaceNotifierImpl();
        placeNotifier.addListener(placeListener);
        privatePlaces = new PlaceEventDispatcher(new PlaceStorage(app), services.userService, placeNotifier, new NoopListener());
        // Gives the dispatcher the REST call and URL builder it uses to keep private places on the
        // server.
        privatePlaces.setRestCall(services.restCall, services.urlBuilder);
        // The mapper resolves places from both the organization worker and the private places.
        mapper = new PlaceEventMapper(worker, privatePlaces, new PlaceMapper(), new PrivatePlaceMapper());
    }

    @Test
    public void workerFetchesStoresAndServesTheOrganizationPlacesTheFiltersAllow() throws Exception {
        // Fetches and stores the server's two organization places before the filter is added.
        ServerHarness.await(worker::fetchOrganizationPlaces);
        ContextPlaceMonitoringFilter notTwo = place -> place.getId() != 2;
        filters.addFilter(notTwo);
        // A restarted worker serves the stored places.
        PlaceWorker restarted = new PlaceWorker(services.urlBuilder, new PlaceEventStore(app), new PlaceStore(app), null, null, null, null);
        // The restarted worker has no REST getter, so both places come from the stores the first
        // worker wrote.
        assertEquals(2, restarted.getOrganizationPlaces().size());
        // The filter rejects id 2, so only place 1 is monitored.
        List<Place> monitored = new GeofenceRegistry(privatePlaces, restarted, filters).getPlaces();
        assertEquals(1, monitored.size());
        assertEquals(Long.valueOf(1), monitored.get(0).getId());
    }

    @Test
    public void entryAndExitGivePlaceEventsWhileLocationIsPermittedUntilTheUserIsDeleted() throws Exception {
        ServerHarness.await(worker::fetchOrganizationPlaces);
        // Creating the private place first tells the place listener its name, "p0", which is why
        // the event counts below subtract one.
        PrivatePlace home = ServerHarness.await(cb -> privatePlaces.createPrivatePlace(place(new PrivatePlace(), 0, 53.0), cb));
        GeofenceProcessorImpl geofences = new GeofenceProcessorImpl(new GeofenceStore(app), eventLog, notifier, mapper);
        List<String> heard = new ArrayList<String>();
        geofences.addListener(stub(RunnerListener.class, null, heard));
        PlaceEventsSink sink = new PlaceEventsSinkFactory(app, privatePlaces, services.restCall, services.userService, eventLog,
                notifier, mapper).create("server");
        LocationManager locations = new LocationManager(app, new UserContextProperties(app), services.userService, sink,
                geofences, privatePlaces, worker, new EnablerHub(new ScreenStateMonitor(app)), filters);
        // Relays router events to both the sink and the geofence processor.
        locations.getEventRouter().addListener(new GeofenceEventRelay(sink, geofences));
        long now = System.currentTimeMillis();
        // Fixes one millisecond apart: 52.001 is about 111 m from p1's centre, inside its 200 m
        // radius; 52.5 is outside every place; 53.0 is at home; 52.5 leaves home again.
        for (double lat : new double[] {52.001, 52.5, 53.0, 52.5}) {
            locations.getLocationSensor().findFixFrom(new LocationFix(lat, 5.0, 10f, "gps", now++));
        }
        // The runner listener heard two calls, and the connector heard four events after the name:
        // the first for p1 and the third an AT.
        assertEquals(2, heard.size());
        assertEquals("LEFT", geofences.getEvents().get(0).getType());
        assertEquals(4, told.size() - 1); // after the created place's name
        assertEquals("p1", ((PlaceEvent) told.get(1)).getPlace().getName());
        assertEquals("AT", ((PlaceEvent) told.get(3)).getType());
        assertEquals(home.getId(), sink.getPrivatePlaceEvents().get(0).getPlaceId());
        // Private-place events reach the server asynchronously, so the test polls until both have
        // arrived.
        waitFor(() -> backend.server().getReceived(services.userService.getUser().getId(), "place/event").size() == 2);
        // Uploading the event log lets the server hold organization and private entries alike.
        ServerHarness.<String>await(eventLog::uploadLogsToServer);
        List<String> logged = new ArrayList<String>();
        for (JsonNode event : backend.server().getEvents()) {
            logged.add(event.path("type").asText());
        }
        assertTrue(logged.toString(), logged.containsAll(List.of("PLACE_AT", "PLACE_LEFT", "PRIVATE_PLACE_AT")));

        permitted = false; // listeners still hear it, the connector does not
        // A fix at 52.0 enters p1 again: the runner listener's count rises to 3 while told stays
        // at 5.
        locations.getLocationSensor().findFixFrom(new LocationFix(52.0, 5.0, 10f, "gps", now));
        assertEquals(3, heard.size());
        assertEquals(5, told.size());

        // Deleting the user clears the stored places and events.
        services.userService.addUserListener(worker);
        // Registered as user listeners only now, so that unregistering clears their stored places
        // and events.
        services.userService.addUserListener(privatePlaces);
        services.userService.addUserListener(geofences);
        ServerHarness.await(services.userService::unregister);
        assertTrue(worker.getOrganizationPlaces().isEmpty() && privatePlaces.getPrivatePlaces().isEmpty());
        assertTrue(geofences.getEvents().isEmpty() && sink.getPrivatePlaceEvents().isEmpty());
    }

    @Test
    public void publisherPostsEventsAndReportsAFailedPost() throws Exception {
        // Publisher using the harness account; a post lands under "placeevents" for that user.
        PlaceEventsPublisher publisher = new PlaceEventsPublisher(services.urlBuilder, services.account, null, services.restCall);
        OrganizationPlaceEvents events = new OrganizationPlaceEvents();
        events.getOrganizationPlaceEvents().add(new OrganizationPlaceEvent());
        ServerHarness.await(cb -> publisher.publish(events, cb));
        assertEquals(1, backend.server().getReceived(services.userService.getUser().getId(), "placeevents").size());

        List<String> calls = new ArrayList<String>();
        // An account stub answering 999 to every long-returning call, whose post the server
        // answers with 400.
        PlaceEventsPublisher stranger = new PlaceEventsPublisher(services.urlBuilder, stub(UserAccount.class, 999L, calls),
                null, services.restCall);
        assertEquals(400, ServerUser.await(cb -> stranger.publish(events, cb)).code);
        // A new event runs the PlaceStateJob, whose failure path retries.
        stranger.setPlaceStateJob(stub(Job.class, null, calls));
        // After setPlaceStateJob swaps in a stub job, onEvent must run it, which shows up as "run"
        // in calls.
        stranger.onEvent(new OrganizationPlaceEvent());
        assertTrue(calls.contains("run"));
    }

    @Test
    public void privatePlacesLiveOnTheServerInServerModeAndOnTheDeviceInClientMode() throws Exception {
        // Server mode: creates, renames and deletes a private place, checking the server's copy
        // after each step.
        PrivatePlace made = ServerHarness.await(cb -> privatePlaces.createPrivatePlace(place(new PrivatePlace(), 0, 53.0), cb));
        made.setName("home");
        ServerHarness.<PrivatePlace>await(cb -> privatePlaces.updatePrivatePlace(made, cb));
        long user = services.userService.getUser().getId();
        assertEquals("home", backend.server().getPrivatePlaces(user).get(0).path("name").asText());
        ServerHarness.<Void>await(cb -> privatePlaces.deletePrivatePlace(made.getId(), cb));
        assertTrue(backend.server().getPrivatePlaces(user).isEmpty());
        // The place listener heard the created name, the new name and the deleted id, in that
        // order.
        assertEquals(List.of("p0", "home", made.getId()), told);
        // Deleting again fails with 404 because the server no longer holds the place.
        assertEquals(404, ServerUser.<Void>await(cb -> privatePlaces.deletePrivatePlace(made.getId(), cb)).code);
        ServerHarness.<PrivatePlace>await(cb -> privatePlaces.createPrivatePlace(place(new PrivatePlace(), 0, 53.0), cb));
        assertEquals(1, ServerHarness.await(privatePlaces::fetchPrivatePlaces).size());

        PlaceStorage storage = new PlaceStorage(app);
        // Cleared so client-mode ids start over, and the first stored place gets id 1.
        storage.clear();
        PlaceEventDispatcherClient local = new PlaceEventDispatcherClient(storage, new NoopListener());
        PrivatePlace kept = ServerHarness.await(cb -> local.createPrivatePlace(place(new PrivatePlace(), 0, 53.0), cb));
        assertEquals(Long.valueOf(1), kept.getId());
        // The factory picks the sink by mode name: "server" gives a RemotePlaceEventsSink,
        // "client" another kind, and any other name throws IllegalArgumentException.
        PlaceEventsSinkFactory factory = new PlaceEventsSinkFactory(app, local, null, services.userService, eventLog, notifier, mapper);
        assertTrue(factory.create("server") instanceof RemotePlaceEventsSink);
        assertFalse(factory.create("client") instanceof RemotePlaceEventsSink);
        try {
            factory.create("other");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
