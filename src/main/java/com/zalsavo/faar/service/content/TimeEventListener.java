/*
 * A source of time events that also accepts them through onTimeEvent.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.service.ContentSource;

public interface TimeEventListener extends ContentSource<TimeEvent> {

    void onTimeEvent(TimeEvent event);
}
