package com.qualcomm.denali.contextEngineService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.qualcomm.denali.contextEngineService.dataAbstraction.BluetoothManager;
import com.qualcomm.denali.contextEngineService.dataAbstraction.BluetoothManagerAndroidImpl;
import com.qualcomm.denali.contextEngineService.dataAbstraction.LocationFactory;
import com.qualcomm.denali.contextEngineService.dataAbstraction.PreferencePersistance;
import com.qualcomm.denali.contextEngineService.dataAbstraction.PreferencePersistanceAndroidImpl;
import com.qualcomm.denali.contextEngineService.dataAbstraction.WifiManager;
import com.qualcomm.denali.contextEngineService.dataAbstraction.WifiManagerAndroidImpl;
import com.qualcomm.denali.cxsinterface.ContextEngineSignalInterface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to read the configuration file {@code denalicontextengine.cfg} and start up
 * and shutdown the {@code DenaliContextEnginePlugins} specified in the file.
 * <p>
 * Each line of the configuration file is formatted as follows; lines beginning with ';'
 * are comments:
 * <pre>
 * {@code plugin.class.Name}, {enabled,disabled}[, key, value ...]
 * </pre>
 */
public class DenaliContextEngineConfiguration {

    /**
     * Slf4J logger
     */
    public static final Logger LOG = LoggerFactory.getLogger(DenaliContextEngineConfiguration.class);

    /**
     * Data structure to hold plugin information read from the configuration file.
     */
    private static final class PluginEntry {
        // The plugin class name.
        public String name;
        // Whether or not the plugin is enabled.
        public boolean enabled;
        // Any of the plugin's specific configuration parameters are stored here.
        public String[][] config;
        /**
         * Null until StartPlugins creates the instance, or until reconcilePlugins copies over the
         * running one.
         */
        public DenaliContextEnginePlugin plugin = null;

        /**
         * Needs at least two comma-separated fields, or indexing the second throws
         * ArrayIndexOutOfBoundsException. Name, keys and values keep any spaces around them; only
         * the enabled field is trimmed.
         */
        PluginEntry(final String input) {
            String[] fields = input.split(",");
            // name is always first parameter.
            name = new String(fields[0]);
            enabled = "enabled".equalsIgnoreCase(new String(fields[1]).trim());
            int si = 2;
            // Pairs are counted by integer division, so an odd trailing field is dropped: "a.B,
            // enabled, k1, v1, k2" has 5 fields, giving (5-2)/2 = 1 pair.
            config = new String[(fields.length - 2) / 2][2];
            for (int ci = 0; ci < config.length; ci++) {
                // First string is the key.
                config[ci][0] = new String(fields[si++]);
                // Second string is the value.
                config[ci][1] = new String(fields[si++]);
            }
        }
    }

    /**
     * {@link android.content.BroadcastReceiver} implementation for use with
     * {@link android.app.AlarmManager AlarmManager}.  This class is used to call
     * {@link DenaliContextEngineConfiguration#ProcessPlugins()} when the pending interval has
     * elapsed.
     * <p>
     * Specific intervals can be set by plugins.
     */
    public class DenaliContextEngineAlarmReceiver extends BroadcastReceiver {

        private DenaliContextEngineConfiguration configuration;

        public DenaliContextEngineAlarmReceiver() {
            super();
            //noinspection ThisEscapedInObjectConstruction
            this.configuration = DenaliContextEngineConfiguration.this;
        }

        // This method does not call DenaliContextEngineConfiguration.ProcessPlugins(), it just
        // sends a MESSAGE_PROCESS_PLUGINS to the _taskProcessor in order to process on the
        // Denali thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("onReceive() called.");

            // A receiver registered without a scheduler Handler runs onReceive on the main thread.
            // Posting to _taskProcessor moves the work onto the thread whose looper that Handler
            // was created on.
            configuration._taskProcessor.sendEmptyMessage(MESSAGE_PROCESS_PLUGINS);
        }
    }

    /**
     * Instance of {@link DenaliDBAdapter}.  All database-related manipulation is performed
     * through this interface.
     */
    public DenaliDBAdapter _dbAdapter;

    /**
     * A reference to the {@code DenaliContextEngineService}
     */
    private  final DenaliContextEngineService service;

    /**
     * A reference to an Android application {@link android.content.Context Context}
     */
    private final Context context;

    /**
     * Single {@link com.qualcomm.denali.contextEngineService.DenaliContextEngineConfiguration.DenaliContextEngineAlarmReceiver DenaliContextEngineAlarmReceiver}
     * instance.
     */
    private final DenaliContextEngineAlarmReceiver alarmReceiver;

    /**
     * Saved {@link com.qualcomm.denali.cxsinterface.ContextEngineSignalInterface
     * ContextEngineSignalInterface} that is signalled when the database changes.
     */
    public ContextEngineSignalInterface _signalEmitter;

    // TaskProcessor Messages and content

    /**
     * Message value for the Handler to indicate it wants to Process the
     * installed Plugins.
     */
    private final static int MESSAGE_PROCESS_PLUGINS = 1;

    /**
     * Message value for the Handler to indicate it wants to Reconfigure the
     * installed Plugins.
     */
    private final static int MESSAGE_RECONFIGURE = 2;

    /**
     * Message value for the Handler to ReConfigure the installed Plugins and
     * Drop the Database.
     */
    private final static int MESSAGE_RECONFIGURE_AND_DROP_DATABASE = 3;

    /**
     * Vector of Plugins.  Maintains both Plugin names and reference to running
     * Plugin if running.
     */
    private Vector<PluginEntry> plugins;

    /**
     * Posted rather than called, so the reconfiguration runs on the Denali thread after the
     * current message finishes.
     */
    private void requestReconfigure() {
        _taskProcessor.sendEmptyMessage(MESSAGE_RECONFIGURE);
    }

    /**
     * This {@link android.os.Handler} is used to distribute messages between different threads,
     * but must be guaranteed to run on the Denali thread.  Calls are scheduled using this
     * thread using {@link android.os.Handler#sendMessage(android.os.Message Message)} or
     * {@link android.os.Handler#sendEmptyMessage(int) sendEmptyMessage(int)}.
     * <p>
     * Currently the only messages are:
     * <ul>
     * <li>{@link com.qualcomm.denali.contextEngineService.DenaliContextEngineConfiguration#MESSAGE_PROCESS_PLUGINS MESSAGE_PROCESS_PLUGINS}</li>
     * <li>{@link com.qualcomm.denali.contextEngineService.DenaliContextEngineConfiguration#MESSAGE_RECONFIGURE MESSAGE_RECONFIGURE}</li>
     * <li>{@link com.qualcomm.denali.contextEngineService.DenaliContextEngineConfiguration#MESSAGE_RECONFIGURE_AND_DROP_DATABASE MESSAGE_RECONFIGURE_AND_DROP_DATABASE}</li>
     * </ul>
     */
    public Handler _taskProcessor = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            LOG.debug("_taskProcessor called.");

            // _taskProcessor is created in a field initializer, so it binds to the looper of the
            // thread that constructs this object. DenaliContextEngineTask.Start builds this object
            // on the Denali thread, so every case below runs there. Unknown codes are ignored.
            switch(msg.what) {
                case MESSAGE_PROCESS_PLUGINS:
                    ProcessPlugins();
                    return;

                case MESSAGE_RECONFIGURE:
                    Reconfigure();
                    return;

                case MESSAGE_RECONFIGURE_AND_DROP_DATABASE:
                    ReconfigureAndDropDatabase();
                    return;

                default:
                    return;
            }
        }
    };

    /**
     * Instance of {@link PreferencePersistance} (backed by {@link PreferencePersistanceAndroidImpl}).
     * <p>
     * These classes handle the storing and retrieval of user-defined preferences.
     */
    private final PreferencePersistance preferences;

    /**
     * Constructor for {@code DenaliContextEngineConfiguration}.
     * @param service A reference to the {@code DenaliContextEngineService}.
     * @param context An Android application {@link android.content.Context}
     */
    public DenaliContextEngineConfiguration(final DenaliContextEngineService service,
                                            final Context context) {
        LOG.info("DenaliContextEngineConfiguration()");

        this.service = service;
        this.context = context;

        plugins = new Vector<>();

        // Must follow the context assignment, because the reflected factory is created with that
        // context.
        createLocationFixFactory();

        WifiManagerAndroidImpl.createNewManager(this.context);

        BluetoothManagerAndroidImpl.createNewManager(this.context);

        preferences = new PreferencePersistanceAndroidImpl(this.context);

        // Constructing the inner receiver needs this instance, so it must happen inside the
        // constructor.
        alarmReceiver = new DenaliContextEngineAlarmReceiver();

        // ProcessPlugins schedules an alarm with this same action, so a fired alarm reaches this
        // receiver.
        IntentFilter filter = new IntentFilter(getProcessAction());
        this.context.registerReceiver(alarmReceiver, filter);

        // _dbAdapter must exist before StartPlugins hands it to each plugin's init().
        openDatabase();
    }

    /**
     * Open the Denali Database with a {@code DenaliDBNotifier} that signals
     * {@link #_signalEmitter} whenever the database changes.
     */
    private void openDatabase() {
        _dbAdapter = new DenaliDBAdapter(context, new DenaliDBNotifier() {
            @Override
            public final void DatabaseChanged(final String componentName) {
                LOG.debug("DenaliDBNotifier(" + componentName + ")");
                // If there is an outstanding CXS hook emit signal.
                if (null != _signalEmitter) {
                    _signalEmitter.ContextEngineUpdate();
                } else {
                    LOG.trace("Database changed but signal emitter is not available!");
                }
            }
        });

        // The adapter must be open before the version below is recorded.
        _dbAdapter.open();

        // Record this version for the ContextEngine.
        _dbAdapter.recordComponentVersion(this.getClass().toString(), "1.0.0a1");
    }

    /**
     * Plugins require a {@link LocationFactory LocationFactory} from which to
     * get {@link android.location.Location Location} fixes.  This method
     * creates the Faar factory by reflection if it is available.
     */
    public void createLocationFixFactory() {
        // Loaded by reflection, so this class builds and runs without that implementation. Any
        // failure (missing class, missing method, invocation error) is only logged, and no
        // location factory is set up.
        try {
            // If this is FAAR version we will be able to do this.
            Class<?> clazz = Class.forName(
                    "com.zalsavo.gojira.denali.location.LocationFactoryFaarImpl");
            Method method = clazz.getDeclaredMethod("createNewFactory", Context.class);
            // The null receiver means createNewFactory must be static and take a single Context.
            method.invoke(null, new Object[]{context});
        } catch(Exception e) {
            // Non-FAAR version - no location fixes.
            LOG.error("Can't setup LocationFactoryFarImpl - no fixes will be going into Denali");
        }
    }

    /**
     * Unregister the alarm receiver, cancel the pending alarm, close the database and shutdown the
     * {@link com.qualcomm.denali.contextEngineService.dataAbstraction Data Abstraction} objects.
     */
    public void Shutdown() {
        LOG.info("Shutdown()");

        // No later alarm reaches ProcessPlugins: the receiver goes, and the PendingIntent that
        // ProcessPlugins scheduled (same action, package and request code) is cancelled.
        context.unregisterReceiver(alarmReceiver);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
                PendingIntent.getBroadcast(context, 0, new Intent(getProcessAction())
                        .setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));

        // Plugins are not stopped here; StopPlugins is a separate call.
        _dbAdapter.close();
        LocationFactory.close();
        WifiManager.close();
        BluetoothManager.close();
    }

    /**
     * Read the {@code denalicontextengine.cfg} file from the application's assets (or, failing
     * that, from the class's resources) and add every enabled plugin to {@code plugins}.
     *
     * @see DenaliContextEngineConfiguration
     *
     * @return Always {@code true}.
     */
    public Boolean ReadConfigurationFile() {
        LOG.debug("ReadConfiguration()");

        // The packaged asset is tried first, and the class resource is used only if it can't be
        // opened.
        InputStream inStream = openConfigStream();

        // Fall back to the configuration shipped with the package.
        if (null == inStream) {
            // A relative name is resolved against this class's package path.
            inStream = this.getClass().getResourceAsStream("denalicontextengine.cfg");
        }

        if (null != inStream) {
            // DataInputStream.readLine splits on \n, \r or \r\n and turns each byte into one char,
            // so the file is read as single-byte text.
            final DataInputStream ds = new DataInputStream(
                    new BufferedInputStream(inStream));

            try {
                try {
                    LOG.debug("Reading configuration file.");

                    try {
                        String configurationItem;

                        // Loop through while we are receiving (no null input) configuration items.
                        while (null != (configurationItem = ds.readLine())) {
                            // Ignore empty lines.
                            if (configurationItem.length() > 0) {
                                // Ignore those lines that have a leading comment marker.
                                if (!configurationItem.startsWith(";")) {
                                    LOG.debug(configurationItem);

                                    // A line without an enabled field is skipped.
                                    final PluginEntry plugin;
                                    try {
                                        plugin = new PluginEntry(configurationItem);
                                    } catch(ArrayIndexOutOfBoundsException e) {
                                        LOG.error("Malformed configuration line skipped.");
                                        continue;
                                    }

                                    // The stored preference overrides the configured enabled state.
                                    if (preferences.getBoolean(plugin.name, plugin.enabled)) {
                                        // Add this plugin to our collection.
                                        plugins.add(plugin);
                                    }
                                }
                            }
                        }

                        LOG.debug("Read last config item.");
                    } catch(IOException e) {
                        LOG.error("Error reading configuration item.", e);
                    }
                } finally {
                    ds.close();
                }
            } catch(EOFException e) {
                LOG.debug("End of configuration file reached.");
            } catch(IOException e) {
                LOG.error("Error reading configuration.", e);
            }
        } else {
            LOG.error("No configuration found.");
        }

        // Returns true even when no file was found or a read failed part way. plugins then holds
        // whatever entries were read.
        return true;
    }

    /**
     * Returns null when the asset can't be opened; the caller then falls back to the class
     * resource.
     */
    private InputStream openConfigStream() {
        InputStream inStream = null;

        try {
            inStream = context.getAssets().open("properties/denalicontextengine.cfg");
        } catch(IOException e) {
            LOG.trace("Error reading configuration file.");
        }

        return inStream;
    }

    /**
     * Reconciles the current configuration file with the currently running plugins,
     * stops plugins that are no longer configured and starts any new plugins.
     * @return {@code true}
     */
    public Boolean Reconfigure() {
        LOG.info("ReConfigure()");

        // Keep the previously running plugins to reconcile them with the new configuration.
        final Vector<PluginEntry> oldPlugins = plugins;
        // A fresh vector lets ReadConfigurationFile append into an empty list while oldPlugins
        // keeps the running instances.
        plugins = new Vector<>();

        if (ReadConfigurationFile()) {
            // Must run after the read and before StartPlugins, so kept entries carry their running
            // instance and StartPlugins only updates their config instead of creating a second
            // one.
            reconcilePlugins(oldPlugins);

            StartPlugins();
        } else {
            LOG.error("Configuration file could not be read!  Reconfiguration aborted.");
            plugins = oldPlugins;
        }

        return true;
    }

    /**
     * Reconciles the current configuration file with the currently running plugins,
     * drops the database, re-reads the configuration and starts the plugins.
     * @return {@code true}
     */
    public boolean ReconfigureAndDropDatabase() {
        LOG.info("ReConfigure()");

        final Vector<PluginEntry> oldPlugins = plugins;
        plugins = new Vector<>();

        if (ReadConfigurationFile()) {
            // Plugins no longer enabled are stopped while the old database is still open.
            reconcilePlugins(oldPlugins);
            // The kept ones hold the adapter closed below, so they are stopped too and the list
            // is refilled by the second read.
            StopPlugins();
            plugins = new Vector<>();

            // Closed before it is dropped.
            _dbAdapter.close();
            _dbAdapter.drop();

            // Replaces _dbAdapter with a new adapter instance.
            openDatabase();
            ReadConfigurationFile();

            StartPlugins();
        } else {
            LOG.error("Configuration file could not be read!  Reconfiguration aborted.");
            plugins = oldPlugins;
        }

        return true;
    }

    /**
     * Names match case-insensitively. Every matching new entry receives the same running instance,
     * and an entry disabled through preferences is absent from plugins, so it is stopped here
     * and unregistered from the service.
     */
    private void reconcilePlugins(final Vector<PluginEntry> oldPlugins) {
        LOG.debug("Re-read configuration file.");

        // Iterate through all the previously-running plugins.
        for (final PluginEntry oldPlugin : oldPlugins) {
            LOG.debug("Analyzing " + oldPlugin.name + ".");

            boolean stop = true;

            // Test to see if this one is still configured.
            for (final PluginEntry plugin : plugins) {
                // If this matches, we don't have to restart
                if (plugin.name.equalsIgnoreCase(oldPlugin.name)) {
                    LOG.debug("Keeping this plugin.");

                    stop = false;
                    // Since we're keeping this plugin, copy the reference
                    // from oldPlugin to here.
                    plugin.plugin = oldPlugin.plugin;
                }
            }
            // Otherwise, we should shut down this Plugin.
            if (stop && oldPlugin.plugin != null) {
                LOG.debug("Stopping this plugin.");
                oldPlugin.plugin.stop();
                service.unregisterPlugin(oldPlugin.name);
            }
        }
    }

    /**
     * Instantiate each of the {@code DenaliContextEnginePlugins} in the {@code plugins} Vector.
     */
    public void StartPlugins() {
        LOG.debug("StartPlugins()");

        // For each of the {@code DenaliContextEnginePlugins} listed in plugins.
        for (final PluginEntry p : plugins) {
            try {

                // Non-null only for instances carried over by reconcilePlugins.
                if (p.plugin != null) {
                    LOG.trace(p.name + " is already running.");

                    // Update the config of the running plugin.
                    p.plugin.setConfig(p.config);
                } else {
                    // This plugin needs to be started.
                    LOG.debug("Starting " + p.name);

                    // Needs the exact class name from the file and an accessible no-arg
                    // constructor. A class that is not a DenaliContextEnginePlugin throws
                    // ClassCastException, which these catches don't handle.
                    p.plugin = (DenaliContextEnginePlugin) Class.forName(p.name).newInstance();
                    // Order matters: init with context and adapter, then config, then start.
                    p.plugin.init(context, _dbAdapter);
                    p.plugin.setConfig(p.config);
                    p.plugin.start();

                    // Now that plugin has started and not thrown exception, we can register it
                    // with the service.
                    service.registerPlugin(p.name, p.plugin);
                    LOG.debug("Registering plugin with service:" + p.name);
                }
            } catch(final ClassNotFoundException e) {
                // p.plugin stays null, so ProcessPlugins hits a NullPointerException for this
                // entry and its catch-all logs it.
                LOG.error("ClassNotFoundException!");
            } catch(final IllegalAccessException e) {
                LOG.error("IllegalAccessException!", e);
            } catch(final InstantiationException e) {
                LOG.error("InstantiationException!", e);
            }
        }

        // Kick off processing.
        _taskProcessor.sendEmptyMessage(MESSAGE_PROCESS_PLUGINS);
    }

    /**
     * Runs {@link DenaliContextEnginePlugin#process()} in every Plugin inside of the
     * {@code plugins} data structure Vector.
     * <p>
     * Also schedules this method to run again at the earliest time requested by the plugins,
     * but no earlier than 30 minutes (1800000 milliseconds) from now.
     */
    public void ProcessPlugins() {
        LOG.info("ProcessPlugins()");

        // Start with an invalid value which indicates that no plugin has run or selected a time.
        long nextScheduledRunTimeInMs = -1;

        for (final PluginEntry p : plugins) {
            LOG.debug("Processing " + p.name);
            try {
                final long plugInRequestedTime;
                // Times are absolute unix milliseconds; a negative return means the plugin has no
                // preference.
                if ((plugInRequestedTime = p.plugin.process()) >= 0) {
                    // -1 is the sentinel for "no request yet". With returns of -1, T+3600000 and
                    // T+600000, the result is T+600000.
                    if (-1 == nextScheduledRunTimeInMs) {
                        nextScheduledRunTimeInMs = plugInRequestedTime;
                    } else {
                        // Take the earliest requested run time.
                        nextScheduledRunTimeInMs = Math.min(nextScheduledRunTimeInMs,
                                plugInRequestedTime);
                    }
                }
            } catch(final Exception e) {
                // Catch exception and keep going.
                LOG.error("Plugin Failed: {} - error: {}", p.name, e.getMessage());
            }
        }

        // The next pass is at least 30 minutes away.
        final long minScheduledRunTimeInMs = System.currentTimeMillis() + 1800000;
        // We need to satisfy both the plugins and 30 minute limit.
        nextScheduledRunTimeInMs = Math.max(nextScheduledRunTimeInMs, minScheduledRunTimeInMs);

        // Get an intent that RE-runs the Denali ProcessPlugins() method.
        final Intent intent = new Intent(getProcessAction());
        // Intent can ONLY be processed by THIS package.
        intent.setPackage(context.getPackageName());

        // The same action, request code 0 and FLAG_UPDATE_CURRENT always yield the same
        // PendingIntent, so each call replaces the previously scheduled alarm and only one round
        // is ever pending.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // RTC_WAKEUP fires even if the device is asleep. On newer API levels set() may deliver
        // late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextScheduledRunTimeInMs, pendingIntent);
        final Date date = new Date(nextScheduledRunTimeInMs);
        LOG.info("Scheduling next processing round " + date.toGMTString() + " (" +
                nextScheduledRunTimeInMs + "MS unix time)");

        return;
    }

    /**
     * Returns the action to be broadcast when it elapses to trigger a {@code ProcessPlugins} call.
     *
     * @return Full-qualified action name used in an {@link android.content.Intent Intent}.
     *
     * @see DenaliContextEngineConfiguration#ProcessPlugins()
     */
    private String getProcessAction() {
        // The package name prefix keeps the action distinct per app, e.g. package "a.b" gives
        // "a.b.com.qualcomm.denali.ContextEngineService.ProcessPlugins".
        final StringBuilder sb = new StringBuilder();

        sb.append(context.getPackageName());
        sb.append(".");
        sb.append("com.qualcomm.denali.ContextEngineService.ProcessPlugins");

        return sb.toString();
    }

    /**
     * Stop each {@code DenaliContextEnginePlugin} and unregister it from the service.
     */
    public void StopPlugins() {
        LOG.debug("StopPlugins()");

        // Entries stay in plugins with their references set; the vector is not cleared.
        for (final PluginEntry p : plugins) {
            // Null when the class failed to load.
            if (p.plugin == null) {
                continue;
            }
            p.plugin.stop();

            service.unregisterPlugin(p.name);
        }
    }
    
    /**
     * Enable and kick off processing of the Plugins.
     * 
     * @param plugins
     *          A List of String containing the Plugins to enable.
     */
    public void enablePlugins(final List<String> plugins) {
        // Each name must match the first field of a config line as written, because
        // ReadConfigurationFile looks the preference up by that string.
        for(final String plugin : plugins) {
            preferences.setBoolean(plugin, true);
        }

        // Only posts a message; the plugin set changes after this returns, on the Denali thread.
        requestReconfigure();
    }

    /**
     * Disable and kick off processing of the Plugins.
     * 
     * @param plugins
     *          A List of String containing the Plugins to disable.
     */
    public void disablePlugins(final List<String> plugins) {
        for(final String plugin : plugins) {
            preferences.setBoolean(plugin, false);
        }

        requestReconfigure();
    }

    /**
     * Disable and kick off processing of the Plugins and drop the Database. The stored
     * preferences are cleared first, so only these disables override the file's enabled flags.
     * 
     * @param plugins
     *          A List of String containing the Plugins to disable.
     */
    public void disablePluginsAndDropDatabase(final List<String> plugins) {
        preferences.clear();
        for(final String plugin : plugins) {
            preferences.setBoolean(plugin, false);
        }

        // Posts the drop-and-reconfigure message instead of a plain reconfigure.
        _taskProcessor.sendEmptyMessage(MESSAGE_RECONFIGURE_AND_DROP_DATABASE);
    }
}
