package com.qualcomm.denali.contextEngineService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Target of the heartbeat alarm set by {@link DenaliContextEngineTask#StartHeartbeat()}.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final Logger LOG = LoggerFactory.getLogger(AlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("Heartbeat.");
    }
}
