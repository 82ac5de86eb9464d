package com.qlabs.gps.rate;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Rolling rate of GPS use: the seconds GPS requests took during the last hour.
 */
public class GpsRateCalculator {
    private static final long WINDOW_MS = 60 * 60 * 1000L;

    /** Pairs of {time in ms, seconds}, oldest first. */
    private final Deque<double[]> requests = new ArrayDeque<double[]>();

    public synchronized void addRequestTime(double seconds) {
        requests.addLast(new double[] {System.currentTimeMillis(), seconds});
    }

    /** GPS seconds per hour. */
    public synchronized double getRate() {
        long now = System.currentTimeMillis();
        while (!requests.isEmpty() && now - requests.peekFirst()[0] > WINDOW_MS) {
            requests.removeFirst();
        }
        double total = 0;
        for (double[] request : requests) {
            total += request[1];
        }
        return total;
    }
}
