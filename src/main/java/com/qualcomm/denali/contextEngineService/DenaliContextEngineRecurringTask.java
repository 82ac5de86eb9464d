package com.qualcomm.denali.contextEngineService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code DenaliContextEngineRecurringTask} schedules a task to run once per interval,
 * starting at a configured time of day.  Subclasses override {@link #Run()}.
 */
public class DenaliContextEngineRecurringTask {

    /**
     * Slf4J {@link org.slf4j.Logger logger}.
     */
    public static final Logger LOG = LoggerFactory.getLogger(DenaliContextEngineRecurringTask.class);

    /**
     * Offset in milliseconds from midnight of the first run, or {@code -1} to run immediately.
     */
    @SuppressWarnings("WeakerAccess")
    public long _taskRunTimeParam = 0;

    /**
     * Interval between successful runs in milliseconds; one day by default.
     *
     * @see System#currentTimeMillis()
     */
    public long _taskRunIntervalMS = 24*60*60*1000; // day

    /**
     * An amount to wait until the next retry, if attempted and returned False.  Set by default to
     * 2 hours in milliseconds.
     *
     */
    @SuppressWarnings("WeakerAccess")
    public long _taskRetryDelayMS = 2*60*60*1000; // 2h retry by default

    /**
     * The next scheduled run time in unix milliseconds.  A number less than zero
     * means the task is not running.
     */
    private long nextRunTime = -1;

    /**
     * Schedule the first run based on the {@link #_taskRunTimeParam} configuration
     * value and the {@link #_taskRunIntervalMS}.  If the task is already running
     * it will log a warning and return without taking any additional action.
     */
    public void Start() {
        // Test to see if we've already been requested to run.
        if (isRunning()) {
            LOG.warn("Start() called on already running task.");
        } else {
            LOG.debug("Start()");

            // Special case of an unspecified time.
            if (-1 == _taskRunTimeParam) {
                // 0 counts as running and is always in the past, so the first ProcessTask call
                // runs the task.
                nextRunTime = 0;
                LOG.debug("First scheduled run: immediately");
            } else {
                final long currentTime = System.currentTimeMillis();

                // Use a Date() to ultimately get the raw unix time.
                final Date adjustedToMidnight = new Date(currentTime);

                // Adjust to midnight.
                adjustedToMidnight.setHours(0);
                // The Date setters use the default time zone. Milliseconds are not cleared, so
                // "midnight" keeps the current 0-999 ms.
                adjustedToMidnight.setMinutes(0);
                adjustedToMidnight.setSeconds(0);

                long scheduledNextRun = adjustedToMidnight.getTime();

                // Now based that on the configured time offset.
                scheduledNextRun += _taskRunTimeParam;

                // Ensure that we are set such that the next run is in the future.
                while (scheduledNextRun < currentTime) {
                    // At 14:00 with an offset of 21600000 (06:00): a day interval gives 06:00
                    // tomorrow, and a one-hour interval gives 15:00 today. The interval must be
                    // positive when the offset is in the past, or this loop does not end.
                    scheduledNextRun += _taskRunIntervalMS;
                }

                nextRunTime = scheduledNextRun;

                final Date debugDate = new Date(nextRunTime);
                LOG.debug("First scheduled run: " + debugDate.toGMTString() +
                        " (" + nextRunTime + "ms unix time)");
            }
        }
    }

    /**
     * Calls {@link #Run()} if the {@link #nextRunTime} has passed.  If successful, the next
     * run is scheduled at the current time plus {@link #_taskRunIntervalMS}; otherwise at the
     * current time plus {@link #_taskRetryDelayMS}.
     *
     * @return The time (in unix epoch milliseconds) of the next scheduled run.
     */
    public long ProcessTask() {
        final long currentTime = System.currentTimeMillis();
        final Date debugDate;

        // Ensure the timer is expired.
        if (currentTime > nextRunTime) {
            // A stopped task has nextRunTime -1, which is always passed, so calling this on a
            // stopped task runs it and marks it running again.
            if (true == Run()) {
                LOG.debug("Run successful.");
                // If Run was successful we are done for this interval.
                nextRunTime = System.currentTimeMillis() + _taskRunIntervalMS;
            } else {
                // If Run returned False retry after the configured delay.
                LOG.warn("Run did not complete.  Retry!");
                nextRunTime = System.currentTimeMillis() + _taskRetryDelayMS;
            }
        }

        debugDate = new Date(nextRunTime);
        LOG.debug("Next scheduled run: " + debugDate.toGMTString() +
                " (" + nextRunTime + "MS unix time)");

        // Never negative after a run, so it fits the plugin process() convention of returning a
        // requested run time.
        return nextRunTime;
    }

    /**
     * Indicate to the scheduling entity that the task is no longer valid.
     * <p>
     * The {@link #nextRunTime} value is set to be -1 after this method, which represents
     * a non-scheduled or non-running status.
     * @see #Start()
     */
    @SuppressWarnings("WeakerAccess")
    public void Stop() {
        if (isRunning()) {
            LOG.debug("Stop()");
            // This value represents a nonrunning status.
            nextRunTime = -1;
        } else {
            LOG.warn("Stop() called on already stopped task.");
        }
    }

    /**
     * Convenience method tests to see if nextRunTime indicates an already-scheduled task.
     *
     * @return {@code true} iff {@link #nextRunTime} >= 0
     * @see #Start() see here for when {@link #nextRunTime} is used to set running status
     * @see #Stop() see here for when {@link #nextRunTime} is used to set stopped status
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isRunning() {
        // 0 counts as running; see the immediate-start case in Start().
        if (0 <= nextRunTime) {
            return true;
        }

        return false;
    }

    /**
     * Called by ProcessTask when determined that it is time to actually run.  This method
     * should be overridden by the class inheriting from this object.  Returns {@code True}
     * on successful completion of {@code Run()} and {@code False} otherwise.
     * For example, if some needed resource is missing or currently unreachable.
     *
     * @return True if successful, else False on some error.
     */
    @SuppressWarnings({"UnusedDeclaration", "SameReturnValue"})
    public boolean Run() {
        LOG.error("Generic Run() called.  Did you forget to override Run() in your " +
                "implementation?");

        // Returning true applies _taskRunIntervalMS, not the retry delay.
        return true;
    }
}
