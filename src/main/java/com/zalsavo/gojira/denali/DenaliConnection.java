/*
 * Holds one Denali context engine service for the whole process and lets callers block until it
 * exists. The service is set either by startService, which creates and starts it in-process, or by
 * the serviceConnection callback when a bound service connects. Both paths hold this object's
 * monitor while they clear the pending listener queue and call notifyAll, which wakes threads
 * waiting in getService. unbind undoes whichever path set the service up.
 */
package com.zalsavo.gojira.denali;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qualcomm.denali.contextEngineService.DenaliContextEngineService;
import com.dorrizo.usercontext.internal.ContextListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenaliConnection {
    public static final Logger logger = LoggerFactory.getLogger(DenaliConnection.class);
    private Context context;
    private boolean bound;
    /**
     * Static, so every DenaliConnection reads and writes the same service, and getService on one
     * instance returns a service set through another.
     */
    private static DenaliContextEngineService service;

    private List<ContextListener> pendingListeners = new ArrayList<ContextListener>();


    public DenaliConnection(Context context){
        this.context = context;
    }


    public final synchronized void startService(Context context) {

        // Only the first call creates an engine; while a service is set, later calls do nothing.
        if (service == null) {
            service = new DenaliContextEngineService();
            service.startWithoutService(context);
            flushPendingListeners();
            notifyAll();
        }
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                                    IBinder localBinder) {

            DenaliContextEngineService.LocalBinder binder = (DenaliContextEngineService.LocalBinder) localBinder;
            service = binder.getService();
            bound = true;

            logger.debug("Connected to Denali Service");

            // The callback does not hold the monitor, and notifyAll without it throws
            // IllegalMonitorStateException.
            synchronized (DenaliConnection.this) {
                flushPendingListeners();
                DenaliConnection.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            service = null;
            bound = false;

            logger.debug("Disconnected from Denali Service");
        }
    };


    /** Drops the listeners that were queued before the service was available. */
    protected final void flushPendingListeners() {
        if (pendingListeners != null) {
            for (ContextListener listener : pendingListeners) {
            }
            pendingListeners = null;
        }
    }


    /**
     * Blocks for up to five seconds until the Denali service is available.
     *
     * @throws RuntimeException if the service is still not available after that
     */
    public final synchronized DenaliContextEngineService getService() throws InterruptedException {
        long expiration = System.currentTimeMillis() + 5000;

        while (service == null && System.currentTimeMillis() < expiration) {
            // At least 1 ms, because wait(0) would block with no timeout; with 0 ms left, for
            // example, it waits 1 ms and the loop then ends on the deadline check.
            long waitTime = Math.max(1, expiration - System.currentTimeMillis());
            logger.warn("Waiting for DenaliService: {}", waitTime);

            // wait releases the monitor, which lets startService or the connection callback take
            // it and set the service.
            wait(waitTime);
        }

        if (service == null) {
            throw new RuntimeException("Failed to get DenaliService in time");
        }

        return service;
    }


    /**
     * Unbind from the application service, or stop the engine that startService runs in-process.
     *
     * This will do nothing if called more than once.
     */
    public final void unbind() {
        // bound is only set by the connection callback, so a service started in-process leaves it
        // false and takes the else branch, which stops its looper.
        if (bound) {
            logger.debug("unbinding from ProfileService");
            context.unbindService(serviceConnection);
            bound = false;
        } else if (service != null) {
            service.stopLooper();
            service = null;
        }
    }
}
