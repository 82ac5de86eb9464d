package com.qualcomm.denali.contextEngineService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code DenaliContextEngineService} {@link android.app.Service Service} implementation class.
 * <p>
 * Also implements Runnable since this class runs the Denali thread started by
 * {@link DenaliContextEngineService#startLooper() startLooper}, which starts the
 * {@link DenaliContextEngineTask} and then calls
 * {@link DenaliContextEngineService#markReady() markReady}.
 * 
 * @see android.app.Service
 * @see DenaliContextEngineTask
 */
@SuppressWarnings("StandardVariableNames")
public class DenaliContextEngineService extends Service implements Runnable {

    /**
     * Slf4J {@link org.slf4j.Logger logger}.
     */
    public static final Logger LOG = LoggerFactory.getLogger(DenaliContextEngineService.class);

    /**
     * Store the running {@link DenaliContextEnginePlugin Plugin}s in a
     * collection controlled by this {@code DenaliContextEngineService}.
     * <p>
     * Keyed by fully-qualified class name from the configuration file.
     */
    private final HashMap<String, DenaliContextEnginePlugin> plugins;

    /**
     * Reference to the task that is currently running.
     */
    DenaliContextEngineTask task;

    /**
     * The service itself when created as a service, or the application
     * {@link android.content.Context Context} when started by
     * {@link #startWithoutService(Context)}.
     */
    Context context;

    /**
     * Looper of the Denali thread.
     */
    private Looper looper;

    /**
     * The {@link android.os.Handler Handler} to process the messages.
     * <p>
     * Also ensures that caller code gets run on the Denali thread (e.g.
     * {@code startLooper()} thread).
     */
    private Handler handler;

    /**
     * True once the {@link DenaliContextEngineTask} has been started on the Denali thread.
     */
    private boolean ready;

    /**
     * Returned by onBind() to allow binding to this service.
     * 
     * @see #onBind(Intent)
     */
    private final LocalBinder binder = new LocalBinder();

    public void registerPlugin(final String name,final DenaliContextEnginePlugin plugin) {
        // A second registration under the same name replaces the earlier instance.
        plugins.put(name, plugin);
    }

    public void unregisterPlugin(final String name) {
        // An unknown name leaves the map unchanged.
        plugins.remove(name);
    }

    /**
     * Get the {@link DenaliContextEnginePlugin Plugin} instance associated with the fully qualified
     * String that describes it.
     *
     * @param name Fully qualified name of the {@code DenaliContextEnginePlugin} that we are
     *             retrieving from our collection.
     *
     * @return Specified {@link DenaliContextEnginePlugin}, or {@code null} if there is no match.
     *
     */
    public DenaliContextEnginePlugin getPlugin(final String name) {
        return plugins.get(name);
    }

    /**
     * Construct a {@code DenaliContextEngineService} with an empty plugin map.
     *
     * @see com.qualcomm.denali.contextEngineService.DenaliContextEngineService.LocalBinder
     * @see android.app.Service
     */
    public DenaliContextEngineService() {
        plugins = new HashMap<>();
    }

    @Override
    public void onCreate() {
        // Must be set before startLooper, because the Denali thread hands context to task.Start.
        context = this;

        if (LOG.isInfoEnabled()) {
            LOG.info("Service Denali starting.");
        }

        startForeground(0, null);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Started as foreground service.");
        }

        startLooper();
    }

    /**
     * Sets {@link #context} to the application {@link android.content.Context Context} of
     * a client module running the DenaliContextEngineService directly.  The returned
     * {@code LocalBinder}, as a {@code Binder}, provides a reference to the service
     * to the client. This method is an alternative to
     * {@link #onBind(android.content.Intent)}.
     *
     * @param context An {@link android.content.Context Android Application Context object} of
     *                whoever starts this Denali Service.
     * @return {@link #binder}, the
     * {@link com.qualcomm.denali.contextEngineService.DenaliContextEngineService.LocalBinder
     * LocalBinder} of this particular {@code DenaliContextEngineService} instance.
     */
    public LocalBinder startWithoutService(final Context context) {
        // This should be application context of this DenaliContextEngineService
        this.context = context.getApplicationContext();

        // context holds the application context, not the one passed in.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Started embedded.");
        }

        startLooper();

        return binder;
    }

    @Override
    public void onDestroy() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onDestroy() called");
        }

        // Looper.quit discards messages still queued, including pending plugin requests.
        stopLooper();

        if(task != null) {
            // task.Stop() only logs; the plugins themselves are not stopped here.
            task.Stop();
            stopForeground(false);
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (LOG.isWarnEnabled()) {
            LOG.warn("onLowMemory() called");
        }

        if(task != null) {
            task.OnLowMemory();
        }

        super.onLowMemory();
    }

    /**
     * {@inheritDoc}
     *
     * @param intent  An {@link android.content.Intent Intent} "used to start the service."
     *
     * @param startId Unique integer representing the particular request to start.
     *
     * @return {@code START_STICKY}.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Received start id " + startId + ": " + intent);
        }

        // After the process is killed, START_STICKY restarts the service, and the intent may then
        // be null; the log above handles that.
        return START_STICKY;
    }

    /**
     * A Binder object "for clients of that service to receive".
     * <p>
     * In essence, this class is a reference back to the {@code DenaliContextEngineService}.
     * It is returned by {@link #onBind(Intent)} and {@link #startWithoutService(Context)}.
     */
    public class LocalBinder extends Binder {

        /**
         * The {@code DenaliContextEngineService} referenced by this {@code LocalBinder}.
         */
        private DenaliContextEngineService service;

        /** Create the {@code DenaliContextEngineService} back-reference using {@link #service} */
        public LocalBinder() {
            super();

            this.service = DenaliContextEngineService.this;
        }

        /**
         * Used to get a handle to the enclosing {@code Service}, so a client can directly call
         * its {@code public} methods.
         * 
         * @return Working {@link com.qualcomm.denali.contextEngineService.DenaliContextEngineService
         *         DenaliContextEngineService}
         */
        public DenaliContextEngineService getService() {
            // Return this instance of DenaliService so clients can call public methods.
            if (LOG.isDebugEnabled()) {
                LOG.debug("LocalBinder.getService called.");
            }

            return service;
        }
    }


    @Override
    public IBinder onBind(final Intent intent) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onBind() called");
        }

        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onUnbind() called");
        }

        // false means onRebind is not called for later binds.
        return false;
    }

    /**
     * Starts up a {@code Thread} named <em>Denali</em> that runs the blocking
     * {@link android.os.Handler Handler} loop, unless it is already running.
     */
    public synchronized void startLooper(){
        // looper stays null until the new thread runs run(); this guard reads that field.
        if (looper == null){
            new Thread(this, "Denali").start();
        }
    }

    /**
     * Quits the looper and sets its associated {@code Handler} to {@code null}.
     */
    public synchronized void stopLooper(){
        if (looper != null){
            this.looper.quit();

            this.handler = null;
        }
    }

    @Override
    public void run() {
        // Must precede the Handler creation, so the Handler binds to this thread's looper.
        Looper.prepare();
        looper = Looper.myLooper();

        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch(msg.what) {
                case MESSAGE_STARTUP:
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Handler received MESSAGE_STARTUP.  Starting up.");
                    }

                    // Created on the Denali thread, so the configuration's _taskProcessor and its
                    // alarm handling bind to this looper.
                    task = new DenaliContextEngineTask();

                    task.Start(DenaliContextEngineService.this, context);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Started DenaliContextEngineTask.");
                    }

                    // Called only after task.Start returns, so callers released from
                    // waitUntilReady see a started task and a non-null handler.
                    markReady();
                    break;
                case MESSAGE_RUN:
                    ((Runnable)msg.obj).run();
                    break;

                default:
                    super.handleMessage(msg);
                }
            }
        };

        // Queued before the loop starts and handled as soon as Looper.loop() runs.
        handler.sendEmptyMessage(MESSAGE_STARTUP);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sent MESSAGE_STARTUP message.");
        }

        // Blocks this thread until stopLooper quits the looper.
        Looper.loop();
    }

    /**
     * Blocks the calling thread until {@link #markReady()} has been called.  If interrupted,
     * the thread's interrupted status is restored and the method returns.
     */
    private synchronized void waitUntilReady(){
        try {
            // The loop guards against spurious wakeups. On interrupt it returns with ready still
            // false, and callers carry on.
            while(!ready) {
                this.wait();
            }
        } catch(InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Set the {@code ready} field to {@code true} and wake up the threads waiting in
     * {@link #waitUntilReady()}.
     */
    final synchronized void markReady(){
        ready=true;

        // Wake up the waiting threads in waitUntilReady();
        notifyAll();
    }
    
    /**
     * Enable and kick off processing of the Plugins.
     * 
     * @param plugins
     *          A List of String containing the Plugins to enable.
     */
    public void enablePlugins(final List<String> plugins) {
        // Blocks the caller until startup is done. It must not be called on the Denali thread
        // before markReady, because that thread is the one that would set it.
        waitUntilReady();
        runOnDenaliThread(new Runnable() {
            @Override
            public void run() {
                // By the time this runs, task.Start has finished on this same thread, so the
                // configuration wait inside returns at once whenever it was created.
                task.enablePlugins(plugins);
            }
        });
    }

    /**
     * Disable and kick off processing of the Plugins.
     * 
     * @param plugins
     *          A List of String containing the Plugins to disable.
     */
    public void disablePlugins(final List<String> plugins) {
        waitUntilReady();
        runOnDenaliThread(new Runnable() {
            @Override
            public void run() {
                task.disablePlugins(plugins);
            }
        });
    }

    /**
     * Disable and kick off processing of the Plugins and drop the Database.
     * 
     * @param plugins
     *          A List of String containing the Plugins to disable.
     */
    public void disablePluginsAndDropDatabase(final List<String> plugins) {
        waitUntilReady();
        runOnDenaliThread(new Runnable() {
            @Override
            public void run() {
                task.disablePluginsAndDropDatabase(plugins);
            }
        });
    }

    /**
     * Gets the {@link android.content.Context} of this {@code DenaliContextEngineService}.
     *
     * @return The service itself, or the application context passed to
     *         {@link #startWithoutService(Context)}.
     *
     * @see android.content.Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * {@link android.os.Handler Handler} message that starts the task.
     */
    private final static int MESSAGE_STARTUP=1;

    /**
     * {@link android.os.Handler Handler} message that runs the attached {@code Runnable}.
     */
    private final static int MESSAGE_RUN=2;

    /**
     * Used to guarantee that a method will run on the Denali thread.
     * 
     * @param r
     *          The Runnable code to run on the Denali thread.
     */
    public void runOnDenaliThread(final Runnable r){
        waitUntilReady();

        // handler is assigned before MESSAGE_STARTUP is sent, so it is non-null once ready is
        // true.
        Message msg = handler.obtainMessage(MESSAGE_RUN);
        msg.obj = r;

        handler.sendMessage(msg);
    }
}
