/*
 * Builds the whole user-context object graph once per process and hands its parts out through
 * getters. getInstance migrates preferences, creates the single instance on the application
 * context, runs start, and then asks the platform to start the managed service by its configured
 * action. start reads two switches from properties: the clientMode string ("server" or "client")
 * and the client-only flag. For most parts it picks either a local or no-op implementation or a
 * server-backed one, and the server-backed one registers itself as a listener on the user service,
 * a dispatcher or the application service. Construction order matters because later steps read
 * fields or register on objects set by earlier steps. stop tears down the connection, the location
 * stack and the job controller.
 */
package com.zalsavo.faar.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qlabs.beacon.BeaconProcessor;
import com.qlabs.clientonly.enablers.ClientOnlyInterestsEnabler;
import com.qlabs.clientonly.enablers.ClientOnlyLocationEnabler;
import com.zalsavo.faar.jobs.impl.JobsController;
import com.zalsavo.faar.plugin.PluginManager;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStore;
import com.zalsavo.faar.service.cache.privateapi.KeyValueStoreImpl;
import com.zalsavo.faar.service.content.ClientOnlyContentService;
import com.zalsavo.faar.service.content.ClientOnlyTimeEventService;
import com.zalsavo.faar.service.content.ContentManager;
import com.zalsavo.faar.service.content.ContentRecordCache;
import com.zalsavo.faar.service.content.ContentRegistrar;
import com.zalsavo.faar.service.content.ContentService;
import com.zalsavo.faar.service.content.GetInstantPushReceiver;
import com.zalsavo.faar.service.content.GetTimeTriggerContentReceiver;
import com.zalsavo.faar.service.content.TimeEventListener;
import com.zalsavo.faar.service.content.TimeEventNotifier;
import com.zalsavo.faar.service.content.TimeTriggerCache;
import com.zalsavo.faar.service.content.TimeTriggerFetcher;
import com.zalsavo.faar.service.content.TimeTriggerScheduler;
import com.zalsavo.faar.service.content.TimeTriggerAlarmScheduler;
import com.zalsavo.faar.service.content.TimeTriggerSource;
import com.zalsavo.faar.service.enabler.EnablerHub;
import com.zalsavo.faar.service.eventlog.EventLogFile;
import com.zalsavo.faar.service.eventlog.EventLogNoop;
import com.zalsavo.faar.service.location.LocationManager;
import com.zalsavo.faar.service.location.LocationService;
import com.zalsavo.faar.service.location.SensorEventDispatcher;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.location.privateapi.GimbalLocationEnabler;
import com.zalsavo.faar.service.location.relay.GeofenceEventRelay;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.location.sensors.LocationSensor;
import com.zalsavo.faar.service.location.sensors.ScreenStateMonitor;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.PlaceEventDispatcher;
import com.zalsavo.faar.service.places.PlaceEventDispatcherClient;
import com.zalsavo.faar.service.places.PlaceStorage;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.zalsavo.faar.service.places.sink.PlaceEventsSinkFactory;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.placesync.PlaceEventStore;
import com.zalsavo.faar.service.placesync.PlaceNoop;
import com.zalsavo.faar.service.placesync.PlaceStore;
import com.zalsavo.faar.service.placesync.PlaceWorker;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.place.GeofenceProcessorImpl;
import com.zalsavo.faar.service.place.GeofenceStore;
import com.zalsavo.faar.service.place.OrganizationPlaceStub;
import com.zalsavo.faar.service.place.PlaceEventsPublisher;
import com.zalsavo.faar.service.poi.PoiStore;
import com.zalsavo.faar.service.poi.PoiSyncManager;
import com.zalsavo.faar.service.profile.AbstractProfileManager;
import com.zalsavo.faar.service.profile.ProfileMapper;
import com.zalsavo.faar.service.profile.ProfileNoop;
import com.zalsavo.faar.service.profile.RemoteProfileManager;
import com.zalsavo.faar.service.profile.privateapi.GimbalInterestsEnabler;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.push.PushDispatcher;
import com.zalsavo.faar.service.push.PushDispatcherImpl;
import com.zalsavo.faar.service.push.PushReceiverContext;
import com.zalsavo.faar.service.push.PushWorker;
import com.zalsavo.faar.service.rest.GzipFilePoster;
import com.zalsavo.faar.service.rest.RestPreloader;
import com.zalsavo.faar.service.rest.privateapi.FaarHttpClientFactory;
import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestGetWorker;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.rest.privateapi.RestTemplateWrapperFactory;
import com.zalsavo.faar.service.rest.privateapi.RestTemplateWrapperFactoryImpl;
import com.zalsavo.faar.service.rest.privateapi.UserAgentBuilder;
import com.zalsavo.faar.service.rules.HttpNoop;
import com.zalsavo.faar.service.rules.HttpProcessor;
import com.zalsavo.faar.service.rules.RulesDownloader;
import com.zalsavo.faar.service.rules.RulesUpdater;
import com.zalsavo.faar.service.user.LocalUserService;
import com.zalsavo.faar.service.user.RemoteUserService;
import com.zalsavo.faar.service.user.TimeZoneChangeBroadcastReceiver;
import com.zalsavo.faar.service.user.TimeZoneChangeLimiter;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.user.a.DisabledApplicationService;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.user.a.UserApplicationService;
import com.zalsavo.faar.service.user.a.UserInterestProvider;
import com.zalsavo.faar.service.user.a.UserInterestStore;
import com.zalsavo.faar.service.user.privateapi.UserCache;
import com.zalsavo.faar.service.user.privateapi.UserCredentialsImpl;
import com.zalsavo.faar.service.util.FaarPreferences;
import com.zalsavo.faar.service.util.Placeholder;
import com.zalsavo.faar.service.util.UserContextProperties;
import com.zalsavo.faar.service.util.privateapi.ObjectMapperFactory;
import com.zalsavo.faar.service.util.privateapi.UrlParser;
import com.zalsavo.gojira.denali.DenaliConnection;
import com.zalsavo.gojira.core.DeviceInfoProvider;
import com.zalsavo.gojira.engine.DeviceRegistry;
import com.zalsavo.gojira.profile.BatteryStatus;
import com.zalsavo.gojira.profile.ProfileEngineImpl;
import com.zalsavo.gojira.profile.ProfileManager;
import com.dorrizo.usercontext.connector.mapper.ConnectorMapper;
import com.dorrizo.usercontext.connector.mapper.PlaceMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.PlaceEventMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.PrivatePlaceMapper;
import com.dorrizo.usercontext.internal.PreferenceStore;
import com.dorrizo.usercontext.internal.core.EventDispatcherImpl;
import com.dorrizo.usercontext.internal.core.FeatureStore;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventNotifierImpl;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeNotifierImpl;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceNotifierImpl;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;
import com.dorrizo.usercontext.privateapi.EventLogProcessorImpl;
import com.dorrizo.usercontext.privateapi.places.GeofenceDebugProcessor;
import com.dorrizo.usercontext.privateapi.places.GeofenceDebugProcessorImpl;
import com.dorrizo.usercontext.privateapi.util.CorePermissionProcessor;
import com.dorrizo.usercontext.privateapi.util.CorePermissionProcessorImpl;

import java.util.UUID;

import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every instance field below is assigned inside start, not in the constructor. After start,
 * placeEventsPublisher and pluginProcessor still hold null in client-only mode, so their getters
 * return null there.
 */
public class UserContextService implements ServiceComponent, Lifecycle {
    /**
     * Used only by getInstance, to log which package triggered the first start.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UserContextService.class);

    /**
     * Set once by the first getInstance call and never cleared; stop leaves it in place, so a
     * later getInstance returns the same stopped object without running start again.
     */
    private static UserContextService instance;

    /**
     * Always the application context when built through getInstance, because that method is the
     * only caller of the private constructor.
     */
    private final Context context;
    /**
     * Supplies the clientMode string, the client-only flag, the base service URL, the credential
     * email domain and the service action used by getInstance.
     */
    private final UserContextProperties properties;
    /**
     * Built with the client-only flag and shared by the location enabler and the interests
     * enabler.
     */
    private final FaarPreferences faarPreferences;
    /**
     * Shared by the remote user service, its time-zone change limiter and the user application
     * service.
     */
    private final PreferenceStore preferenceStore;
    private DenaliConnection denaliProvider;
    private LocationService locationService;
    private LocationManager locationManager;
    private UserService userProcessor;
    private PlaceEventsSink placeEventsSink;
    private LocationSink locationSink;
    private PlaceDispatcher placeDispatcher;
    private GeofenceDispatcher geofenceDispatcher;
    private EnablerHub enablerHub;
    private KeyValueStore keyValueStore;
    private PlaceMonitorFilters placeMonitor;
    private UserAccount userAccount;
    private GeofenceProcessor geofenceEnabler;
    private InterestsProcessor interestsEnabler;
    /**
     * Typed as FeatureStore but holds an EventDispatcherImpl; initializeUserApplicationService
     * reads this field directly, so it must be assigned before that call.
     */
    private FeatureStore eventDispatcher;
    private ContentService contentHandler;
    private PoiSyncManager poiSyncManager;
    private HttpProcessor httpProcessor;
    private EventLogProcessor eventLogProcessor;
    private PluginManager pluginProcessor;
    private CorePermissionProcessor permissionProcessor;
    /**
     * Holds a JobsController; start registers it on both userAccount and userProcessor before
     * starting it.
     */
    private RunnerListener jobsController;
    private PlaceEventsPublisher placeEventsPublisher;
    /**
     * Fully qualified so it does not clash with the imported ProfileManager used as the
     * lower-level profile engine in start.
     */
    private com.zalsavo.faar.service.profile.ProfileManager profileProcessor;
    /**
     * Filled at the end of the sensor wiring in start from a local variable of the same name.
     */
    private SensorEventDispatcher sensorEventDispatcher;
    private GeofenceDebugProcessor geofenceDebugProcessor;
    private TimeEventListener timeEventListener;
    private TimeTriggerSource timeTriggerSource;
    private BeaconProcessor beaconProcessor;
    private UserContextInterestChangeNotifierImpl interestChangeNotifier;
    private UserContextPlaceEventNotifierImpl placeEventNotifier;
    private UserContextPlaceNotifierImpl placeNotifier;
    /**
     * Stays null until start creates it from userAccount.
     */
    private UserContextContentEventNotifierImpl contentEventNotifier;

    private PushDispatcher pushDispatcher;

    /**
     * Only the first call does any work; every later call ignores its argument and returns the
     * cached instance, which has already been started.
     */
    public static UserContextService getInstance(Context context) {
        if (instance == null) {
            // migrate preferences first
            PreferencesMigrator.migrate(context);

            // singleton to ensure only one instance running in one process
            instance = new UserContextService(context.getApplicationContext()); // always use
            // application context
            instance.start();

            // additionally start the managed service explicitly
            Intent intent = new Intent(instance.properties.getContextServiceAction());
            // setPackage makes the intent explicit to the caller's own package, so only a service
            // in that package can match the configured action.
            intent.setPackage(context.getPackageName());
            // The managed service is started only after start has returned, so it runs against a
            // fully wired instance.
            context.startService(intent);
            LOG.info("Gimbal Service started by " + context.getPackageName());
        }
        return instance;
    }

    /**
     * Builds only the cheap configuration objects; all wiring that needs other components is
     * deferred to start.
     */
    private UserContextService(Context context) {
        this.context = context;
        properties = new UserContextProperties(context);
        // The preferences wrapper takes the client-only flag at construction, so that flag is
        // fixed for the life of the instance.
        faarPreferences = new FaarPreferences(context, properties.isClientOnlyMode());
        preferenceStore = new PreferenceStore(context, new Placeholder());
    }

    /**
     * Wires the graph in a fixed order: transport and user service first, then place and geofence
     * dispatchers, the location stack, the application service, profile and interests, content and
     * time triggers, jobs and POI sync, and finally the mode-specific enablers, push and the
     * time-zone receiver.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void start() {
        // Read once here to choose the user service and place dispatcher; the sink factory reads
        // the same property again further down.
        String clientMode = properties.getClientMode();

        // construct factories and internal orchestrated services
        keyValueStore = new KeyValueStoreImpl(context);

        // The user cache is shared by the credentials object and by whichever user service is
        // built below.
        UserCache userCache = new UserCache(context);

        // A fresh random UUID string is generated on every start and passed to the credentials
        // along with the configured email domain.
        UserCredentialsImpl creds = new UserCredentialsImpl(userCache, UUID.randomUUID().toString(),
                properties.getUserCredentialEmailDomain());
        UserAgentBuilder uaBuilder = new UserAgentBuilder(context);
        // The parser splits the base service URL so the HTTP client factory gets the host and port
        // separately.
        UrlParser parser = new UrlParser(properties.getBaseServiceUrl());
        // This factory supplies the authenticated HTTP client used by the rest template
        // (server-connected), the event-log uploader and the rules downloader, and in server mode
        // it also listens for credential changes.
        FaarHttpClientFactory authHttpClientFactory = new FaarHttpClientFactory(parser
                .getHost(), parser
                .getPort(), creds);
        // Starts as null and is always assigned by one of the two branches below, so every later
        // getRestCall call has a factory.
        RestTemplateWrapperFactory templateWrapperFactory = null;
        if (properties.isClientOnlyMode()) {
            templateWrapperFactory = new ClientOnlyRestTemplateWrapperFactory();
        } else {
            // The server-connected factory wraps the authenticated client and attaches the
            // user-agent builder.
            templateWrapperFactory = new RestTemplateWrapperFactoryImpl(authHttpClientFactory
                    .getHttpClient(), uaBuilder);
        }
        // A single URL builder is shared by nearly every server-backed component built below.
        UrlBuilder urlBuilder = new UrlBuilder(properties.getBaseServiceUrl());

        // clientMode must be "server" or "client". With any other value userProcessor stays null,
        // and start() cannot complete: initializePlaceDispatcher throws
        // IllegalArgumentException, or an earlier call dereferences the null user service.
        if ("server".equals(clientMode)) {
            // server mode uses the remote user service
            userProcessor = new RemoteUserService(templateWrapperFactory
                    .getRestCall(), userCache, urlBuilder, creds, preferenceStore, new Placeholder(), new
                    TimeZoneChangeLimiter(preferenceStore, new Placeholder()));
            // Registering the HTTP client factory as a credential listener lets it follow
            // credential changes made by the remote user service.
            userProcessor.addCredentialListener(authHttpClientFactory);
            // The URL builder and user-agent builder get the user service only in server mode; in
            // client mode they are never given one.
            urlBuilder.setUserProcessor(userProcessor);
            uaBuilder.setUserProcessor(userProcessor);

        } else if ("client".equals(clientMode)) {
            // Client mode uses the local user service with a no-op listener and no REST call.
            userProcessor = new LocalUserService(new NoopListener(), userCache, creds);
        }

        // Client-only mode keeps event logging as a no-op; otherwise events go to a local file
        // that a gzip poster uploads.
        if (properties.isClientOnlyMode()) {
            eventLogProcessor = new EventLogNoop();
        } else {
            DefaultHttpClient httpClient = authHttpClientFactory.getHttpClient();
            // The file poster reuses the same authenticated client as the rest template.
            EventLogFile eventLog = new EventLogFile(EventLogProcessor.FILE_NAME, context, new
                    GzipFilePoster(httpClient));
            // Needs userProcessor, so this depends on the mode branch above having assigned it.
            eventLogProcessor = new EventLogProcessorImpl(userProcessor, new Placeholder(),
                    eventLog,
                    urlBuilder, context.getPackageName());
        }

        // Created before initializeUserApplicationService, which reads this field directly.
        eventDispatcher = new EventDispatcherImpl();

        placeEventNotifier = new UserContextPlaceEventNotifierImpl();
        placeNotifier = new UserContextPlaceNotifierImpl();

        interestChangeNotifier = new UserContextInterestChangeNotifierImpl();

        // Client-only mode gets a no-op sink; otherwise a PlaceWorker that is also registered as a
        // user listener.
        locationSink = initializePlaceWorker(userProcessor, urlBuilder,
                templateWrapperFactory.getRestCall(), keyValueStore);

        // For clientMode values other than "client" or "server" this call throws
        // IllegalArgumentException.
        placeDispatcher = initializePlaceDispatcher(clientMode, userProcessor, placeNotifier,
                templateWrapperFactory.getRestCall(), urlBuilder);

        // The mapper needs both the location sink and the place dispatcher, so it can only be
        // built after the two calls above.
        PlaceEventMapper placeMapper = new PlaceEventMapper(locationSink, placeDispatcher, new
                PlaceMapper(), new PrivatePlaceMapper());
        ConnectorMapper connectorMapper = new ConnectorMapper();

        PlaceEventsSinkFactory sinkFactory = new PlaceEventsSinkFactory(context, placeDispatcher,
                templateWrapperFactory.getRestCall(), userProcessor, eventLogProcessor,
                placeEventNotifier, placeMapper);
        // The factory chooses the sink implementation from the clientMode string, not from the
        // client-only flag.
        placeEventsSink = sinkFactory.create(properties.getClientMode());

        // Must run before initializePlaceEventsPublisher and initializeContentHandler, which both
        // add listeners to this dispatcher.
        geofenceDispatcher = initializeGeofenceDispatcher(userProcessor, eventLogProcessor,
                placeEventNotifier, placeMapper);

        ScreenStateMonitor screenStateMonitor = new ScreenStateMonitor(context);
        // The enabler hub is driven by the screen-state monitor and is later shared with the
        // location manager and the server-connected location enabler.
        enablerHub = new EnablerHub(screenStateMonitor);
        placeMonitor = new PlaceMonitorFilters(new PlaceMapper());
        // The location manager takes most of the parts built so far, so it has to come after the
        // sink, dispatchers and hub.
        locationManager = new LocationManager(context, properties, userProcessor,
                placeEventsSink, geofenceDispatcher, placeDispatcher, locationSink,
                enablerHub, placeMonitor);
        // The manager builds the location service and receives a reference to itself as the second
        // argument.
        locationService = locationManager.createLocationService(context, locationManager);
        // Started before the location enabler is created, because the enabler is constructed
        // around the resulting location service.
        locationManager.start();

        // The enabler needs the location service and sink first, so the back-references below are
        // set through setters rather than constructors.
        geofenceEnabler = initializeLocationEnabler(locationService, locationSink,
                enablerHub);
        // The sink, place dispatcher and place event notifier all get the same enabler instance,
        // so they share one enabled state.
        locationSink.setGeofenceProcessor(geofenceEnabler);
        placeDispatcher.setGeofenceProcessor(geofenceEnabler);
        placeEventNotifier.setGeofenceProcessor(geofenceEnabler);

        // Both the geofence relay and the location service listen on the manager's event router;
        // the relay forwards events to the place sink and the geofence dispatcher.
        locationManager.getEventRouter().addListener(new GeofenceEventRelay(placeEventsSink,
                geofenceDispatcher));
        locationManager.getEventRouter().addListener(locationService);
        LocationSensor locationSensor = locationManager.getLocationSensor();
        // The dispatcher is tied to the manager's location sensor and will report to the event
        // log.
        SensorEventDispatcher sensorEventDispatcher = new SensorEventDispatcher(locationSensor,
                context);
        sensorEventDispatcher.setEventLogProcessor(eventLogProcessor);
        // Only the server-connected sink is a PlaceWorker; in client-only mode the sink is
        // PlaceNoop and this two-way link is skipped.
        if (locationSink instanceof PlaceWorker) {
            PlaceWorker placeWorker = (PlaceWorker) locationSink;
            placeWorker.setSensorEventDispatcher(sensorEventDispatcher);
            sensorEventDispatcher.setPlaceWorker(placeWorker);
        }
        locationSensor.addListener(sensorEventDispatcher);
        // The event log hears each fix before the geofence monitor turns it into place events.
        locationSensor.removeListener(locationManager.getGeofenceMonitor());
        locationSensor.addListener(locationManager.getGeofenceMonitor());

        // Copies the local into the field so getLocationManager can return it.
        this.sensorEventDispatcher = sensorEventDispatcher;

        // The debug processor reads the manager's geofence monitor and registry alongside the
        // place dispatcher and sink.
        geofenceDebugProcessor = new GeofenceDebugProcessorImpl(locationManager.getGeofenceMonitor(),
                locationManager
                        .getGeofenceRegistry(), placeDispatcher, locationSink);

        // the content event notifier is created only after the application service exists
        userAccount = initializeUserApplicationService(userProcessor,
                templateWrapperFactory.getRestCall(), urlBuilder, contentEventNotifier);
        // The notifier is built from the account, and the next line registers it back on the
        // account as its content listener.
        contentEventNotifier = new UserContextContentEventNotifierImpl(userAccount);
        userAccount.setContentListener(contentEventNotifier);
        // Gives the event log access to the application service once that service exists.
        eventLogProcessor.setUserApplicationProcessor(userAccount);

        // initializePlaceEventsPublisher registers the publisher on the geofenceDispatcher
        // field, so it must run after initializeGeofenceDispatcher has assigned that field.
        placeEventsPublisher = initializePlaceEventsPublisher(userAccount, urlBuilder,
                templateWrapperFactory);

        // The permission processor is built from the application service.
        permissionProcessor = new CorePermissionProcessorImpl(userAccount);

        denaliProvider = new DenaliConnection(context);
        // The connection is started here and unbound in stop; the profile engine, POI sync and
        // beacon processor all use it.
        denaliProvider.startService(context);

        DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider(context);
        // The device registry is shared by the profile engine, the rules updater and the profile
        // engine listener.
        DeviceRegistry deviceRegistry = new DeviceRegistry(context, deviceInfoProvider);

        BatteryStatus batteryStatus = new BatteryStatus();
        // The battery receiver is registered on the application context and handed to the profile
        // engine below.
        context.registerReceiver(batteryStatus, new IntentFilter(Intent
                .ACTION_BATTERY_CHANGED));
        ProfileManager manager = new ProfileManager(context, deviceRegistry, denaliProvider);
        manager.setBatteryStatus(batteryStatus);

        // Built before the profile manager because the server-connected profile manager takes it
        // as a constructor argument.
        httpProcessor = initRulesUpdater(authHttpClientFactory.getHttpClient(), deviceRegistry,
                urlBuilder, deviceInfoProvider);
        AbstractProfileManager iface = getProfileManager(manager,
                templateWrapperFactory,
                urlBuilder, httpProcessor, denaliProvider, interestChangeNotifier);
        // The lower-level profile engine reports back to the wrapper, and the wrapper is then
        // stored as profileProcessor.
        manager.setListener(iface);
        profileProcessor = iface;
        // ProfileEngineImpl is added as a listener on the wrapper it was built with.
        profileProcessor.addListener(new ProfileEngineImpl(deviceRegistry, profileProcessor));

        new RestPreloader();

        // initializeInterestsEnabler reads the profileProcessor field, so it must run after that
        // field is assigned above.
        interestsEnabler = initializeInterestsEnabler(userProcessor);

        timeEventListener = initializeTimeEventListener(properties);

        // In server-connected mode the ContentManager registers itself with the user service, the
        // geofence dispatcher and the time-event listener. timeEventListener must therefore
        // already exist.
        contentHandler = initializeContentHandler(userProcessor, eventLogProcessor,
                geofenceDispatcher, contentEventNotifier,
                timeEventListener, connectorMapper, urlBuilder,
                templateWrapperFactory.getRestCall(), interestsEnabler);

        // initialize content processors

        new GetTimeTriggerContentReceiver(context, timeEventListener, ObjectMapperFactory
                .createWrapper()).start();

        // Instant push content is routed straight to the content handler, so the handler must
        // already exist.
        new GetInstantPushReceiver(context, contentHandler).start();

        // The time trigger source needs userAccount and interestsEnabler, so it must come after
        // both.
        timeTriggerSource = initializeTimeTriggerSource(properties, userAccount,
                interestsEnabler, urlBuilder, templateWrapperFactory.getRestCall());

        // The beacon processor shares the connection and is also passed into POI sync below.
        beaconProcessor = new BeaconProcessor(denaliProvider);
        // The job manager is wired as a listener of both the application and user services, and
        // the POI user listener is added, before jobsController.start() runs.
        jobsController = new JobsController(context, this);
        userAccount.addListener(jobsController);
        userProcessor.addUserListener(jobsController);

        poiSyncManager = new PoiSyncManager(beaconProcessor, new PoiStore(context),
                templateWrapperFactory
                .getRestCall(), urlBuilder, keyValueStore, new Placeholder(), denaliProvider);

        // The POI sync manager's user listener is attached before the job controller starts.
        userProcessor.addUserListener(poiSyncManager.getUserListener());
        jobsController.start();

        // Client-only mode enables the local enablers directly, while server-connected mode builds
        // the plugin manager instead.
        if (properties.isClientOnlyMode()) {
            // client-only mode enables the local enablers directly
            ClientOnlyLocationEnabler clientOnlyLocationEnabler = (ClientOnlyLocationEnabler)
                    geofenceEnabler;
            // Location is enabled only when the enabler reports it should be; interests are
            // enabled unconditionally.
            if (clientOnlyLocationEnabler.shouldEnable()) {
                clientOnlyLocationEnabler.enable();
            }
            ClientOnlyInterestsEnabler clientOnlyInterestsEnabler = (ClientOnlyInterestsEnabler)
                    interestsEnabler;
            clientOnlyInterestsEnabler.enable();
        } else {
            pluginProcessor = new PluginManager(context, properties, userAccount);
        }
        // In client-only mode pluginProcessor has not been assigned, so the notifier receives null
        // as the plugin manager.
        contentEventNotifier.setProcessors(userAccount, pluginProcessor);

        // Built the same way in both modes; only the rest call behind it changes with the mode.
        pushDispatcher = initializePushDispatcher(urlBuilder, templateWrapperFactory);

        TimeZoneChangeBroadcastReceiver timezoneReceiver = new TimeZoneChangeBroadcastReceiver
                (userProcessor);
        // The time-zone receiver forwards time-zone change broadcasts to the user service; it is
        // registered on the application context.
        context.registerReceiver(timezoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

    }

    @Override
    public final void stop() {
        denaliProvider.unbind();
        locationService.shutdown();
        locationManager.stop();
        jobsController.stop();
    }

    @Override
    public final PlaceDispatcher getContextProcessor() {
        return placeDispatcher;
    }

    @Override
    public final UserService getUserProcessor() {
        return userProcessor;
    }

    @Override
    public final UserContextProperties getUserContextProperties() {
        return properties;
    }

    /**
     * Client-only mode returns PlaceNoop. Otherwise it builds a PlaceWorker over its own event and
     * place stores, a fix schedule and a GET worker, and registers it as a user listener so it
     * sees user changes.
     */
    private LocationSink initializePlaceWorker(UserService userService, UrlBuilder urlBuilder, RestCall restCall, KeyValueStore keyValueStore) {
        if (properties.isClientOnlyMode()) {
            return new PlaceNoop();
        } else {
            PlaceEventStore placeEventStore = new PlaceEventStore(context);
            PlaceStore placeStore = new PlaceStore(context);
            FixScheduleConfig scheduleConfig = new FixScheduleConfig();
            RestGetWorker restGetWorker = new RestGetWorker(restCall);
            PlaceWorker placeWorker = new PlaceWorker(urlBuilder, placeEventStore, placeStore, scheduleConfig, restGetWorker, keyValueStore, new Placeholder());
            userService.addUserListener(placeWorker);
            return placeWorker;
        }
    }

    /**
     * Example: "client" gives PlaceEventDispatcherClient with no REST wiring; "server" gives
     * PlaceEventDispatcher with the rest call and URL builder set and a user-listener
     * registration; "Server" or null match neither case-sensitive test and throw
     * IllegalArgumentException.
     */
    private PlaceDispatcher initializePlaceDispatcher(String clientMode, UserService userService, UserContextPlaceNotifierImpl placeNotifier,
                                                         RestCall restCall, UrlBuilder urlBuilder) {
        PlaceStorage placeStorage = new PlaceStorage(context);
        PlaceDispatcher placeDispatcher;
        if ("client".equals(clientMode)) {
            placeDispatcher = new PlaceEventDispatcherClient(placeStorage, new NoopListener());
        } else if ("server".equals(clientMode)) {
            PlaceEventDispatcher placeEventDispatcher = new PlaceEventDispatcher(placeStorage, userService, placeNotifier, new NoopListener());
            placeEventDispatcher.setRestCall(restCall, urlBuilder);
            userService.addUserListener(placeEventDispatcher);
            placeDispatcher = placeEventDispatcher;
        } else {
            throw new IllegalArgumentException();
        }
        return placeDispatcher;
    }

    @Override
    public final PlaceEventsSink getRequestProcessor() {
        return placeEventsSink;
    }

    @Override
    public final SensorEventDispatcher getLocationManager() {
        return sensorEventDispatcher;
    }

    @Override
    public final com.zalsavo.faar.service.profile.ProfileManager getProfileProcessor() {
        return profileProcessor;
    }

    @Override
    public final LocationSink getLocationProcessor() {
        return locationSink;
    }

    @Override
    public final GeofenceDispatcher getSensorProcessor() {
        return geofenceDispatcher;
    }

    /**
     * Client-only mode returns OrganizationPlaceStub. Otherwise it returns a geofence processor
     * backed by its own store, reporting to the event log and place event notifier and registered
     * as a user listener.
     */
    private GeofenceDispatcher initializeGeofenceDispatcher(UserService userService,
                                                         EventLogProcessor eventLogProcessor,
                                                         UserContextPlaceEventNotifierImpl placeEventNotifier, PlaceEventMapper placeMapper) {
        if (properties.isClientOnlyMode()) {
            return new OrganizationPlaceStub();
        } else {
            GeofenceStore geofenceStore = new GeofenceStore(context);
            GeofenceProcessorImpl geofenceProcessor = new GeofenceProcessorImpl(geofenceStore,
                    eventLogProcessor, placeEventNotifier, placeMapper);
            userService.addUserListener(geofenceProcessor);
            return geofenceProcessor;
        }
    }

    /**
     * Both variants take faarPreferences and the location service; the server-connected one also
     * takes the sink, the enabler hub and properties.
     */
    private GeofenceProcessor initializeLocationEnabler(LocationService locationService,
                                                        LocationSink locationSink,
                                                        EnablerHub enablerHub) {
        if (properties.isClientOnlyMode()) {
            return new ClientOnlyLocationEnabler(faarPreferences, locationService);
        } else {
            return new GimbalLocationEnabler(faarPreferences, locationService, locationSink,
                    enablerHub, properties);
        }
    }

    /**
     * Besides its parameters this reads the eventDispatcher and preferenceStore fields, so both
     * must be set first; client-only mode gets DisabledApplicationService.
     */
    private UserAccount initializeUserApplicationService(UserService userService, RestCall restCall,
                                                         UrlBuilder urlBuilder,
                                                         UserContextContentEventNotifierImpl contentEventNotifier) {
        if (properties.isClientOnlyMode()) {
            return new DisabledApplicationService();
        } else {
            UserInterestStore userInterestStore = new UserInterestStore(context);
            UserInterestProvider userInterestProvider = new UserInterestProvider(context);
            RestGetWorker restGetWorker = new RestGetWorker(restCall);
            UserApplicationService applicationService = new UserApplicationService(userService,
                    userInterestProvider, userInterestStore, restCall, urlBuilder,
                    contentEventNotifier, eventDispatcher, preferenceStore, restGetWorker);
            userService.addUserListener(applicationService);
            return applicationService;
        }
    }

    /**
     * Adds the publisher to the geofenceDispatcher field, not a parameter, which is why it must
     * run after that field is assigned.
     */
    private PlaceEventsPublisher initializePlaceEventsPublisher(UserAccount userAccount,
                                                                UrlBuilder urlBuilder,
                                                                RestTemplateWrapperFactory restTemplateWrapperFactory) {
        if (properties.isClientOnlyMode()) {
            return null;
        } else {
            PlaceEventsPublisher publisher = new PlaceEventsPublisher(urlBuilder, userAccount,
                    properties, restTemplateWrapperFactory.getRestCall());
            geofenceDispatcher.addListener(publisher);
            return publisher;
        }
    }

    @Override
    public final ContentService getContentProcessor() {
        return contentHandler;
    }

    /**
     * The ContentManager receives the userAccount field rather than a parameter, so this must run
     * after the application service is created; client-only mode skips all listener registration.
     */
    private ContentService initializeContentHandler(UserService userService,
                                                                   EventLogProcessor eventLogProcessor,
                                                                   GeofenceDispatcher geofenceDispatcher,
                                                                   UserContextContentEventNotifierImpl contentEventNotifier,
                                                                   TimeEventListener timeEventListener,
                                                                   ConnectorMapper connectorMapper,
                                                                   UrlBuilder urlBuilder,
                                                                   RestCall restCall,
                                                                   InterestsProcessor interestsProcessor) {
        if (properties.isClientOnlyMode()) {
            return new ClientOnlyContentService();
        } else {
            ContentRecordCache contentRecordCache = new ContentRecordCache(context);
            ContentManager contentManager = new ContentManager(interestsProcessor,
                    contentRecordCache,
                    restCall, urlBuilder, contentEventNotifier,
                    connectorMapper, properties, eventLogProcessor,
                    userAccount);
            userService.addUserListener(contentManager);
            // Content reacts to place events through the geofence dispatcher and to time events
            // through the time event listener.
            geofenceDispatcher.addListener(contentManager.getPlaceEvents());
            timeEventListener.addListener(contentManager.getTimeEvents());
            return contentManager;
        }
    }

    @Override
    public final GeofenceProcessor getGeofenceProcessor() {
        return geofenceEnabler;
    }

    @Override
    public final UserAccount getUserCache() {
        return userAccount;
    }

    @Override
    public final EventLogProcessor getEventLogProcessor() {
        return eventLogProcessor;
    }

    @Override
    public final InterestsProcessor getInterestsProcessor() {
        return interestsEnabler;
    }

    /**
     * Both variants read the profileProcessor field; the server-connected one also takes the user
     * service.
     */
    private InterestsProcessor initializeInterestsEnabler(UserService userService) {
        if (properties.isClientOnlyMode()) {
            return new ClientOnlyInterestsEnabler(faarPreferences, profileProcessor);
        } else {
            return new GimbalInterestsEnabler(faarPreferences, profileProcessor, userService);
        }
    }

    @Override
    public final BeaconProcessor getDiagnostics() {
        return beaconProcessor;
    }

    @Override
    public final TimeTriggerSource getContentStore() {
        return timeTriggerSource;
    }

    /**
     * Client-only mode returns ContentRegistrar; otherwise the fetcher shares one cache and one
     * placeholder with the alarm-backed scheduler and is registered on the application service.
     */
    private TimeTriggerSource initializeTimeTriggerSource(UserContextProperties properties, UserAccount userAccount, InterestsProcessor interestsProcessor, UrlBuilder urlBuilder, RestCall restCall) {
        TimeTriggerSource timeTriggerSource;
        if (properties.isClientOnlyMode()) {
            timeTriggerSource = new ContentRegistrar();
        } else {
            Placeholder placeholder = new Placeholder();
            TimeTriggerAlarmScheduler scheduler = new TimeTriggerAlarmScheduler(context, ObjectMapperFactory.createWrapper());
            TimeTriggerCache timeTriggerCache = new TimeTriggerCache();
            TimeTriggerScheduler timeEventScheduler = new TimeTriggerScheduler(scheduler,
                    timeTriggerCache, placeholder);
            TimeTriggerFetcher timeTriggerFetcher = new TimeTriggerFetcher(userAccount, interestsProcessor, urlBuilder, restCall, placeholder, timeTriggerCache, timeEventScheduler);
            userAccount.addListener(timeTriggerFetcher);
            timeTriggerSource = timeTriggerFetcher;
        }

        return timeTriggerSource;
    }

    @Override
    public final FeatureStore getCoreProcessor() {
        return eventDispatcher;
    }

    @Override
    public UserContextPlaceEventNotifierImpl getPlaceEventNotifier() {
        return placeEventNotifier;
    }

    @Override
    public UserContextPlaceNotifierImpl getPlaceNotifier() {
        return placeNotifier;
    }

    @Override
    public final CorePermissionProcessor getCorePermissionProcessor() {
        return permissionProcessor;
    }

    @Override
    public final PluginManager getPluginManager() {
        return pluginProcessor;
    }

    @Override
    public final LocationContext getGeofenceStore() {
        return locationManager.getLocationContext();
    }

    @Override
    public final UserContextInterestChangeNotifierImpl getInterestChangeNotifier() {
        return interestChangeNotifier;
    }

    @Override
    public final EnablerHub getSyncProcessor() {
        return enablerHub;
    }

    /**
     * Picks the client-only time event service or a TimeEventNotifier; the content manager later
     * registers on the notifier.
     */
    private TimeEventListener initializeTimeEventListener(UserContextProperties properties) {
        TimeEventListener notifier;
        if (properties.isClientOnlyMode()) {
            notifier = new ClientOnlyTimeEventService();
        } else {
            notifier = new TimeEventNotifier();
        }

        return notifier;
    }

    /**
     * Client-only mode returns HttpNoop; otherwise a RulesUpdater that downloads through the given
     * authenticated client.
     */
    private HttpProcessor initRulesUpdater(DefaultHttpClient httpClient,
                                           DeviceRegistry deviceRegistry, UrlBuilder urlBuilder,
                                           DeviceInfoProvider deviceInfoProvider) {
        HttpProcessor rulesUpdater;
        if (properties.isClientOnlyMode()) {
            rulesUpdater = new HttpNoop();
        } else {
            RulesDownloader rulesDownloader = new RulesDownloader(httpClient);
            rulesUpdater = new RulesUpdater(context, deviceRegistry, rulesDownloader, urlBuilder, deviceInfoProvider);
        }

        return rulesUpdater;
    }

    @Override
    public final PoiSyncManager getDataProcessor() {
        return poiSyncManager;
    }

    /**
     * Not part of the implemented interfaces, so callers need this concrete type to reach it.
     */
    public final GeofenceDebugProcessor getGeofenceDebugProcessor() {
        return geofenceDebugProcessor;
    }

    /**
     * Client-only mode wraps the engine in ProfileNoop; the server-connected manager also gets the
     * rest call, URL builder, rules processor and interest change notifier.
     */
    private AbstractProfileManager getProfileManager(
            ProfileManager profileManager, RestTemplateWrapperFactory restTemplateWrapperFactory, UrlBuilder urlBuilder,
            HttpProcessor httpProcessor, DenaliConnection denaliConnection, UserContextInterestChangeNotifierImpl interestChangeNotifier) {
        ProfileMapper profileMapper = new ProfileMapper();
        AbstractProfileManager profileEngine;
        if (properties.isClientOnlyMode()) {
            profileEngine = new ProfileNoop(profileMapper, profileManager, denaliConnection);
        } else {
            profileEngine = new RemoteProfileManager(restTemplateWrapperFactory.getRestCall(), urlBuilder, profileMapper,
                    profileManager, httpProcessor, denaliConnection, interestChangeNotifier);
        }

        return profileEngine;

    }

    /**
     * The push worker posts through a POST worker over the factory's rest call, and the dispatcher
     * pairs it with a receiver context bound to the application context.
     */
    private PushDispatcher initializePushDispatcher(UrlBuilder urlBuilder, RestTemplateWrapperFactory restTemplateWrapperFactory) {
        PushWorker pushWorker = new PushWorker(new RestPostWorker(restTemplateWrapperFactory.getRestCall()), urlBuilder);
        return new PushDispatcherImpl(new PushReceiverContext(context), pushWorker);
    }

    @Override
    public UserContextContentEventNotifierImpl getBackwardCompatiblePermissionChangeNotifier() {
        return contentEventNotifier;
    }

    @Override
    public final PlaceMonitorFilters getPlaceProcessor() {
        return placeMonitor;
    }

    @Override
    public final PushDispatcher getEventProcessor() {
        return pushDispatcher;
    }

    @Override
    public final PlaceEventsPublisher getBatchProcessor() {
        return placeEventsPublisher;
    }

    @Override
    public final KeyValueStore getKeyValueStore() {
        return keyValueStore;
    }
}
