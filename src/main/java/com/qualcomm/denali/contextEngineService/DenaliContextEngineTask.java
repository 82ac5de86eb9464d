package com.qualcomm.denali.contextEngineService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task of the DenaliContextEngine that creates the {@link DenaliContextEngineConfiguration},
 * reads the configuration file and starts the configured plugins.
 * 
 * @see android.app.Service
 */
public class DenaliContextEngineTask {

    /**
     * Slf4J {@link org.slf4j.Logger logger}.
     */
    public static final Logger LOG = LoggerFactory.getLogger(DenaliContextEngineTask.class);

    /**
     * Reference representing the current {@link DenaliContextEngineConfiguration}.
     */
    private DenaliContextEngineConfiguration configuration;

    /**
     * A reference to the current {@link Context}.
     */
    private Context context;

    /**
     * Construct a {@code DenaliContextEngineTask} with no arguments.
     */
    public DenaliContextEngineTask() {
    }

    /**
     * Create the configuration, read the configuration file and start the plugins.
     * 
     * @param service DenaliContextEngineService instance
     * @param context Application_Context instance
     */
    public void Start(final DenaliContextEngineService service, final Context context) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Start() called.");
        }

        // Kept for StartHeartbeat, which needs a context for the alarm.
        this.context = context;

        LOG.info("Starting without AllJoyn daemon ...");

        if (DeviceReady()) {
            // Locks the same monitor that waitForConfiguration waits on.
            synchronized (this) {
                // Runs on the caller's thread; the service calls this on the Denali thread, so the
                // configuration's Handler uses that looper.
                configuration = new DenaliContextEngineConfiguration(service, this.context);

                // Read configuration file
                if (true == configuration.ReadConfigurationFile()) {
                    configuration.StartPlugins();

                    LOG.debug("Started without Alljoyn");
                }

                // Notify any threads blocked waiting for the configuration
                // to be created.
                notifyAll();
            }
        }
    }

    /**
     * Logs that {@code Stop()} was called, including the current
     * {@link Date#toString() time and day}.
     */
    public void Stop() {
        LOG.debug("Stop() called." + new Date().toString());
    }

    /**
     * Handle the case of "device has low memory" by logging a warning that includes the
     * current {@link Date#toString() time and day}.
     */
    public void OnLowMemory(){
        LOG.warn("OnLowMemory() called." + new Date().toString());
    }

    /**
     * Determine whether the device is ready for Denali to start.
     *
     * @return {@code true}.
     */
    public boolean DeviceReady() {
        LOG.debug("DeviceReady() called.");

        return true;
    }

    /**
     * Schedule an inexact repeating {@link android.app.AlarmManager AlarmManager} alarm that
     * broadcasts to {@code AlarmReceiver} every 15 minutes, starting 15 minutes from now.
     */
    public void StartHeartbeat(){
        LOG.info("StartHeartbeat() called.");

        Intent intent = new Intent(this.context, AlarmReceiver.class);

        // Special PendingIntent to allow wake from sleep upon expiration.
        PendingIntent pendIntent = PendingIntent.getBroadcast(this.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The first broadcast is 900000 ms (15 minutes) from now, then roughly every 900000 ms,
        // since inexact alarms may be batched.
        AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        // Use an Inexact repeating alarm to avoid much impacting performance.
        long heartBeatPeriodEveryFifteenMinutes = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + heartBeatPeriodEveryFifteenMinutes, heartBeatPeriodEveryFifteenMinutes, 
                pendIntent);
    }

    /**
     * Wait for {@link DenaliContextEngineConfiguration} to be initialized, then enable the
     * Plugins.
     *
     * @param listOfPluginNames is the list of plugin Strings that we are going to ask our
     * {@link DenaliContextEngineConfiguration} to enable.
     */
    public void enablePlugins(final List<String> listOfPluginNames) {
        // configuration is assigned only in Start; calling this on the thread that runs Start,
        // before Start has finished, would block that thread for good.
        waitForConfiguration();

        configuration.enablePlugins(listOfPluginNames);
    }

    /**
     * Wait for the {@link DenaliContextEngineConfiguration} to be initialized, then disable the
     * Plugins.
     *
     * @param listOfPluginNames is the list of plugin Strings that we are going to ask our
     * {@link DenaliContextEngineConfiguration} to disable.
     */
    public void disablePlugins(final List<String> listOfPluginNames) {
        waitForConfiguration();

        configuration.disablePlugins(listOfPluginNames);
    }

    /**
     * Wait for the {@link DenaliContextEngineConfiguration} to be initialized, then disable the
     * Plugins and drop the Database.
     *
     * @param listOfPluginNames is the list of plugin Strings that we are going to ask our
     * {@link DenaliContextEngineConfiguration} to disable.
     */
    public void disablePluginsAndDropDatabase(final List<String> listOfPluginNames) {
        waitForConfiguration();

        configuration.disablePluginsAndDropDatabase(listOfPluginNames);
    }

    /**
     * Wait for {@link #configuration} to be initialized when started so we avoid
     * a null pointer exception.
     */
    private void waitForConfiguration() {
        // Wait for the DenaliContextEngineConfiguration to be loaded
        // and initialized when started so we avoid a null pointer
        // exception
        try {
            synchronized (this) {
                // The loop guards against spurious wakeups. On interrupt it returns with
                // configuration possibly still null.
                while (configuration == null) {
                    this.wait();
                }
            }
        } catch(InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }
}
