/*
 * Counts distinct requesters and calls turnOn on the change from zero to one and turnOff on the
 * change from one to zero. All public methods are synchronized, so the hooks run under the
 * counter's lock.
 */
package com.zalsavo.faar.service.privateapi;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple class that counts the number consumers that have requested that the
 * service is enabled.
 */
public abstract class EnableCounter {

    protected List<Object> consumers = new ArrayList<Object>();

    protected abstract void turnOn();

    protected abstract void turnOff();

    public synchronized void requestOn(final Object requester) {
        // Repeat requests from an equal requester are ignored, so a single requestOff releases it.
        if (this.consumers.contains(requester)) {
            return;
        }

        this.consumers.add(requester);
        if (this.consumers.size() == 1) {
            this.turnOn();
        }
    }

    public synchronized void requestOff(final Object requester) {
        final boolean removed = this.consumers.remove(requester);

        if (removed && this.consumers.size() == 0) {
            this.turnOff();
        }
    }

    public synchronized boolean isOn() {
        if (this.consumers.size() > 0) {
            return true;
        }
        return false;
    }

}
