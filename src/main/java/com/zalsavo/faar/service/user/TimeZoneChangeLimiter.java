/*
 * Throttles time zone updates with a sliding six-hour window whose timestamps persist in the
 * preference store. Each request is recorded, then the window is trimmed, saved and checked.
 */
package com.zalsavo.faar.service.user;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.zalsavo.faar.service.util.Placeholder;
import com.dorrizo.usercontext.internal.PreferenceStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeZoneChangeLimiter {
    private static final Logger logger = LoggerFactory.getLogger(TimeZoneChangeLimiter.class);
    private PreferenceStore timeZoneStore;
    private List<Long> changeTimes;
    private static long windowMillis = MILLISECONDS.convert(6, HOURS);

    public TimeZoneChangeLimiter(PreferenceStore timeZoneStore, Placeholder holder) {
        this.timeZoneStore = timeZoneStore;
        changeTimes = timeZoneStore.getTimeZoneChangeTimes();
    }

    /**
     * New times are appended, so index 0 is the oldest. Example, all within one hour: calls one to
     * three leave 1, 2 and 3 entries and are allowed; a fourth leaves 4 and is refused; a fifth
     * makes 5, the oldest is dropped, and it is refused too.
     */
    public final boolean allowTimeZoneChange() {

        changeTimes.add(System.currentTimeMillis());

        while (changeTimes.size() > 4 || (changeTimes.size() > 0
                && changeTimes.get(0) < System.currentTimeMillis() - windowMillis)) {
            changeTimes.remove(0);
        }

        timeZoneStore.setTimeZoneChangeTimes(changeTimes);

        if (changeTimes.size() <= 3) {
            return true;
        }

        logger.debug("Too many timezone changes: {}", changeTimes);
        return false;
    }
}
